// Stand-in for the host platform (kd.bos): one filter row: field name, compare operator (=, !=, >, >=, <, <=), value.
package kd.bos.entity.filter;

public class SimpleFilterRow {
	private String fieldName;
	private String compareType;
	private Object value;

	public SimpleFilterRow() {
	}

	public SimpleFilterRow(String fieldName, String compareType, Object value) {
		this.fieldName = fieldName;
		this.compareType = compareType;
		this.value = value;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getCompareType() {
		return compareType;
	}

	public Object getValue() {
		return value;
	}
}
