// Stand-in for the host platform (kd.bos): a node of a tree shown in a dialog.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String parentid;
	private String id;
	private String text;
	private List<TreeNode> children = new ArrayList<>();

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public void addChild(TreeNode child) {
		children.add(child);
	}
}
