// Stand-in for the host platform (kd.bos): a reference field's control; opening its list fires beforeF7Select.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

	public BasedataEdit(String key, IFormView view) {
		super(key, view);
	}

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		listeners.add(listener);
	}

	/** Opens the list of the referenced objects: the listeners may narrow it first. */
	public ListShowParameter showF7() {
		ListShowParameter parameter = new ListShowParameter();
		BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, getView().getModel().getProperty(getKey()), parameter);
		listeners.forEach(listener -> listener.beforeF7Select(event));
		return parameter;
	}
}
