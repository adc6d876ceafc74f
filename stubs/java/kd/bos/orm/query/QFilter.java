// Stand-in for the host platform (kd.bos): a filter of conditions joined by "and", evaluated in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class QFilter {
	private final List<Object[]> conditions = new ArrayList<>();

	public QFilter(String field, String cp, Object value) {
		and(field, cp, value);
	}

	public QFilter and(String field, String cp, Object value) {
		conditions.add(new Object[] { field, cp, value });
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	public List<String> getFields() {
		List<String> fields = new ArrayList<>();
		for (Object[] condition : conditions) {
			fields.add((String) condition[0]);
		}
		return fields;
	}

	/** Whether the values that valueOf gives for the fields meet every condition. */
	public boolean test(Function<String, Object> valueOf) {
		for (Object[] condition : conditions) {
			Object actual = valueOf.apply((String) condition[0]);
			String cp = ((String) condition[1]).trim().toLowerCase();
			Object expected = condition[2];
			boolean ok;
			if ("in".equals(cp)) {
				Collection<?> values = expected instanceof Collection ? (Collection<?>) expected
						: Collections.singleton(expected);
				ok = values.stream().anyMatch(v -> compare(actual, v) == 0);
			} else if (actual == null || expected == null) {
				ok = "=".equals(cp) ? actual == expected : "!=".equals(cp) && actual != expected;
			} else {
				int c = compare(actual, expected);
				// Any operator other than =, !=, <>, >, >=, <, <= and in, such as like, makes the
				// condition fail in this stub, while the host's filter supports like.
				ok = "=".equals(cp) ? c == 0 : "!=".equals(cp) || "<>".equals(cp) ? c != 0 : ">".equals(cp) ? c > 0
						: ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : "<=".equals(cp) && c <= 0;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** Numbers compare by value whatever their type; other values by their own order or their text. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : -1;
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().equals(b.toString()) ? 0 : a.toString().compareTo(b.toString());
	}
}
