// Stand-in for the host platform (kd.bos): the field names of a data set.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
	private final String[] fieldNames;

	RowMeta(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String[] getFieldNames() {
		return fieldNames.clone();
	}

	int indexOf(String field) {
		return Arrays.asList(fieldNames).indexOf(field);
	}
}
