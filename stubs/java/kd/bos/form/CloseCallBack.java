// Stand-in for the host platform (kd.bos): the action id a closed dialog answers under.
package kd.bos.form;

public class CloseCallBack {
	private final String actionId;

	public CloseCallBack(Object plugin, String actionId) {
		this.actionId = actionId;
	}

	public String getActionId() {
		return actionId;
	}
}
