/*
 * Leaf TreeNode holding one SQL statement, its version number and its place within that version.
 * Every child query reports no children, and getParent returns the RevisionNode that added it.
 */
package com.dravania.dbVersioning;

import java.util.Collections;
import java.util.Enumeration;

import javax.swing.tree.TreeNode;

/**
 * One SQL statement of a revision. The version number and the number within
 * that version are stamped by AllRevisionsNode.getAllNewSQLStatements.
 */
public class SQLNode implements javax.swing.tree.TreeNode {
	/**
	 * Package-private so that RevisionNode.addChild and removeChild can set and clear it directly.
	 * It stays null until the node is added to a revision.
	 */
	RevisionNode parentNode = null;
	private String sql = "";
	private long versionNumber = 0;
	private int nodeNumberInVersion = 0;
	
	public String getSQL() {
		return sql;
	}
	
	public void setSQL(String sql) {
		this.sql = sql;
	}
	
	public long getVersionNumber() {
		return versionNumber;
	}
	
	public void setVersionNumber(long versionNumber) {
		this.versionNumber = versionNumber;
	}
	
	public int getNodeNumberInVersion() {
		return nodeNumberInVersion;
	}
	
	public void setNodeNumberInVersion(int nodeNumberInVersion) {
		this.nodeNumberInVersion = nodeNumberInVersion;
	}
	
	public Enumeration<TreeNode> children() {
		return Collections.emptyEnumeration();
	}

	public boolean getAllowsChildren() {
		return false;
	}

	/**
	 * Any index gives null instead of throwing, since a statement never has children.
	 */
	public TreeNode getChildAt(int index) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	public int getIndex(TreeNode node) {
		return -1;
	}

	public TreeNode getParent() {
		return parentNode;
	}

	public boolean isLeaf() {
		return true;
	}
}
