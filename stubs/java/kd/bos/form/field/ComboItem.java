// Stand-in for the host platform (kd.bos): an item a combo control offers.
package kd.bos.form.field;

public class ComboItem {
	private final String value;

	public ComboItem(String caption, String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
