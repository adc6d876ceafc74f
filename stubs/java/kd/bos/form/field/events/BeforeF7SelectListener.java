// Stand-in for the host platform (kd.bos): listens before a reference list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent event);
}
