/*
 * Swing TreeNode for one revision: it owns an ordered Vector of SQLNode children and a parent that
 * is set from outside through setParentNode. addChild and removeChild keep each child's parentNode
 * field in step with the vector.
 */
package com.dravania.dbVersioning;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * One database revision: a version number and its SQL statements, in order.
 */
public class RevisionNode implements javax.swing.tree.TreeNode {
	private Vector<SQLNode> children = new Vector<SQLNode>();
	private AllRevisionsNode parentNode = null;
	private long versionNumber = 0;
	
	public long getVersionNumber() {
		return versionNumber;
	}
	
	public void setVersionNumber(long versionNumber) {
		this.versionNumber = versionNumber;
	}
	
	public void setParentNode(AllRevisionsNode node) {
		parentNode = node;
	}
	
	/**
	 * Returns the node's own vector, so changes made through it skip the parent bookkeeping of
	 * addChild and removeChild.
	 */
	public Vector<SQLNode> getChildren() {
		return children;
	}
	
	public void addChild(SQLNode node) {
		children.add(node);
		node.parentNode = this;
	}
	
	public void removeChild(SQLNode node) {
		// Vector.remove compares by equals, which SQLNode leaves as identity. The parent is
		// cleared only when the node really was a child.
		if(children.remove(node)){
			node.parentNode = null;
		}
	}
	
	public Enumeration<SQLNode> children() {
		return children.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public SQLNode getChildAt(int index) {
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	public TreeNode getParent() {
		return parentNode;
	}

	/**
	 * An empty revision reports itself as a leaf even though getAllowsChildren is true.
	 */
	public boolean isLeaf() {
		if(children.size() == 0){
			return true;
		}
		return false;
	}
}
