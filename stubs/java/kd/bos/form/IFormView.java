// Stand-in for the host platform (kd.bos): the view of a form (a class here, an interface in the host).
// It gives one control per key, typed by the metadata, and keeps what the plugin sets on it.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;

public class IFormView {
	private final IDataModel model;
	private final AbstractBillPlugIn plugin;
	private final Map<String, Control> controls = new HashMap<>();
	private final Set<String> clickKeys = new HashSet<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	/** The keys updated, in order; "" for the whole view. */
	public final List<String> updated = new ArrayList<>();
	/** The dialogs shown, in order. */
	public final List<FormShowParameter> shown = new ArrayList<>();

	public IFormView(String formId, AbstractBillPlugIn plugin) {
		this.plugin = plugin;
		this.model = new IDataModel(EntityMetadataCache.getDataEntityType(formId), plugin);
		plugin.setView(this);
	}

	public IDataModel getModel() {
		return model;
	}

	@SuppressWarnings("unchecked")
	public <T extends Control> T getControl(String key) {
		return (T) controls.computeIfAbsent(key, k -> {
			IDataEntityProperty prop = model.getProperty(k);
			String type = prop == null ? "" : ((FieldProp) prop).getType();
			switch (type) {
			case "entry":
				return new EntryGrid(k, this);
			case "combo":
				return new ComboEdit(k, this);
			case "ref":
				return new BasedataEdit(k, this);
			case "text":
			case "localetext":
				return new TextEdit(k, this);
			default:
				return new Control(k, this);
			}
		});
	}

	public void addClickListeners(String... keys) {
		clickKeys.addAll(List.of(keys));
	}

	/** The user clicks the control of this key. */
	public void click(String key) {
		if (clickKeys.contains(key)) {
			plugin.click(new EventObject(getControl(key)));
		}
	}

	public void setVisible(Boolean visible, String... keys) {
		for (String key : keys) {
			this.visible.put(key, visible);
		}
	}

	public Boolean isVisible(String key) {
		return visible.get(key);
	}

	public void updateView() {
		updated.add("");
	}

	public void updateView(String key) {
		updated.add(key);
	}

	public void showForm(FormShowParameter parameter) {
		shown.add(parameter);
	}
}
