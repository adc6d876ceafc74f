// Stand-in for the host platform (kd.bos): the grid of an entry, keeping its column properties and selection.
package kd.bos.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class EntryGrid extends Control {
	private final Map<String, Object> columnProperties = new HashMap<>();
	private int[] selectRows;

	public EntryGrid(String key, IFormView view) {
		super(key, view);
	}

	public void setColumnProperty(String column, String property, Object value) {
		columnProperties.put(column + "." + property, value);
	}

	public Object getColumnProperty(String column, String property) {
		return columnProperties.get(column + "." + property);
	}

	public void updateColFmt(String column) {
	}

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int... rows) {
		this.selectRows = rows;
	}
}
