// Stand-in for the host platform (kd.bos): the kinds of join.
package kd.bos.algo;

public enum JoinType {
	INNER
}
