// Stand-in for the host platform (kd.bos): a field's control.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private boolean mustInput;

	public FieldEdit(String key, IFormView view) {
		super(key, view);
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public boolean isMustInput() {
		return mustInput;
	}
}
