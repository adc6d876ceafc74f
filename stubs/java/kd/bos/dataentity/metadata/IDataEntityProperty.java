// Stand-in for the host platform (kd.bos): a field of a bill or entry type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
	String getName();

	String getDisplayName();

	IDataEntityType getParent();
}
