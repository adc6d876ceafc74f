// Stand-in for the host platform (kd.bos): a locale text, here one text for every locale.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
	private final String value;

	public OrmLocaleValue(String value) {
		this.value = value;
	}

	public String getLocaleValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}
}
