// Stand-in for the host platform (kd.bos): turns a filter into its script, its description and its QFilter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
	private final MainEntityType entityType;
	private final FilterCondition filterCondition;

	public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
		this.entityType = entityType;
		this.filterCondition = filterCondition;
	}

	/** Element 0 is the script over full field paths, element 1 the description over the fields' captions. */
	public String[] buildFilterScript() {
		List<String> script = new ArrayList<>();
		List<String> desc = new ArrayList<>();
		for (SimpleFilterRow row : filterCondition.getFilterRow()) {
			IDataEntityProperty prop = entityType.findProperty(row.getFieldName());
			script.add(path(row) + " " + row.getCompareType() + " " + row.getValue());
			desc.add((prop == null ? row.getFieldName() : prop.getDisplayName()) + " " + row.getCompareType() + " " + row.getValue());
		}
		return new String[] { String.join(" and ", script), String.join(" 且 ", desc) };
	}

	/** The QFilter the script means, or null for a filter with no rows. */
	public QFilter getQFilter() {
		QFilter filter = null;
		for (SimpleFilterRow row : filterCondition.getFilterRow()) {
			filter = filter == null ? new QFilter(path(row), row.getCompareType(), row.getValue())
					: filter.and(path(row), row.getCompareType(), row.getValue());
		}
		return filter;
	}

	private String path(SimpleFilterRow row) {
		IDataEntityProperty prop = entityType.findProperty(row.getFieldName());
		String path = row.getFieldName();
		for (IDataEntityType t = prop == null ? null : prop.getParent(); t instanceof EntryType; t = t.getParent()) {
			path = t.getName() + "." + path;
		}
		return path;
	}
}
