// Stand-in for the host platform (kd.bos): one row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {
	private final RowMeta meta;
	private final Object[] values;

	Row(RowMeta meta, Object[] values) {
		this.meta = meta;
		this.values = values;
	}

	public Object get(String field) {
		int index = meta.indexOf(field);
		if (index < 0) {
			throw new IllegalArgumentException("No field " + field);
		}
		return values[index];
	}

	public String getString(String field) {
		Object value = get(field);
		return value == null ? null : value.toString();
	}

	public Long getLong(String field) {
		Object value = get(field);
		return value == null ? null : new BigDecimal(value.toString()).longValue();
	}

	public Boolean getBoolean(String field) {
		Object value = get(field);
		return value != null && Boolean.parseBoolean(value.toString());
	}

	public Date getDate(String field) {
		return (Date) get(field);
	}

	public BigDecimal getBigDecimal(String field) {
		Object value = get(field);
		return value == null ? null : new BigDecimal(value.toString());
	}
}
