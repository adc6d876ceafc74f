// Stand-in for the host platform (kd.bos): the base of a bill form's plugin; the host calls its events.
package kd.bos.bill;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractBillPlugIn {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public void addClickListeners(String... keys) {
		view.addClickListeners(keys);
	}

	public void registerListener(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {
	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void click(EventObject evt) {
	}

	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	}
}
