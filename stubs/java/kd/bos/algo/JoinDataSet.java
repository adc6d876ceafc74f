// Stand-in for the host platform (kd.bos): an inner join of two data sets on equal values.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class JoinDataSet {
	private final DataSet left;
	private final DataSet right;
	private String leftField;
	private String rightField;
	private String[] leftSelect;
	private String[] rightSelect;

	JoinDataSet(DataSet left, DataSet right) {
		this.left = left;
		this.right = right;
	}

	public JoinDataSet on(String leftField, String rightField) {
		this.leftField = leftField;
		this.rightField = rightField;
		return this;
	}

	public JoinDataSet select(String[] leftSelect, String[] rightSelect) {
		this.leftSelect = leftSelect;
		this.rightSelect = rightSelect;
		return this;
	}

	/**
	 * Each left row is checked against every right row, and only pairs whose keys are equal and
	 * not null are kept. The result is therefore always an inner join: the join type passed to
	 * DataSet.join is not used here. In the platform, that type chooses the kind of join.
	 */
	public DataSet finish() {
		List<String> names = new ArrayList<>(List.of(leftSelect));
		names.addAll(List.of(rightSelect));
		List<Object[]> rows = new ArrayList<>();
		for (Row l : left) {
			for (Row r : right) {
				Object key = l.get(leftField);
				if (key != null && QFilter.compare(key, r.get(rightField)) == 0) {
					List<Object> values = new ArrayList<>();
					for (String name : leftSelect) {
						values.add(l.get(name));
					}
					for (String name : rightSelect) {
						values.add(r.get(name));
					}
					rows.add(values.toArray());
				}
			}
		}
		return new DataSet(names.toArray(new String[0]), rows);
	}
}
