// Stand-in for the host platform (kd.bos): a bill or entry type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
	String getName();

	String getDisplayName();

	IDataEntityType getParent();
}
