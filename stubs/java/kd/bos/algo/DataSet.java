// Stand-in for the host platform (kd.bos): a set of rows with field names, readable more than once.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
	private final RowMeta rowMeta;
	private final List<Object[]> rows;

	public DataSet(String[] fieldNames, List<Object[]> rows) {
		this.rowMeta = new RowMeta(fieldNames);
		this.rows = rows;
	}

	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public DataSet copy() {
		return new DataSet(rowMeta.getFieldNames(), new ArrayList<>(rows));
	}

	public JoinDataSet join(DataSet right, JoinType type) {
		return new JoinDataSet(this, right);
	}

	@Override
	public Iterator<Row> iterator() {
		return rows.stream().map(values -> new Row(rowMeta, values)).iterator();
	}

	@Override
	public void close() {
	}
}
