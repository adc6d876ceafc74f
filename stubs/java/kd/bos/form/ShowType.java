// Stand-in for the host platform (kd.bos): the ways a dialog is shown.
package kd.bos.form;

public enum ShowType {
	Modal
}
