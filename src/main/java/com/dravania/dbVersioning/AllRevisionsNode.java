/*
 * Root of a Swing tree of database revisions, loaded from an XML file whose root element holds one
 * element per revision with a version attribute, each holding one element per SQL statement.
 * buildNodeHierarchyFromFile makes sure the file exists, then parses it into RevisionNode children
 * and their SQLNode children. getAllNewSQLStatements walks those children in order to gather the
 * statements for a version range, stamping each with its version and position.
 */
package com.dravania.dbVersioning;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreeNode;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AllRevisionsNode implements javax.swing.tree.TreeNode {
	private Vector<RevisionNode> children = new Vector<RevisionNode>();
	
	public Vector<RevisionNode> getChildren() {
		return children;
	}
	
	/**
	 * Sets the child's parent link to this root; removeChild clears that link only when the node
	 * was really in the list.
	 */
	public void addChild(RevisionNode node) {
		children.add(node);
		node.setParentNode(this);
	}
	
	public void removeChild(RevisionNode node) {
		if(children.remove(node)){
			node.setParentNode(null);
		}
	}
	
	public Enumeration<RevisionNode> children() {
		return children.elements();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public RevisionNode getChildAt(int index) {
		return children.get(index);
	}

	public int getChildCount() {
		return children.size();
	}

	public int getIndex(TreeNode node) {
		return children.indexOf(node);
	}

	/**
	 * This node is the top of the tree, so it has no parent.
	 */
	public TreeNode getParent() {
		return null;
	}

	public boolean isLeaf() {
		if(children.size() == 0){
			return true;
		}
		return false;
	}
	
	public String toString(){
		return "All Revisions";
	}

	/**
	 * Takes revisions with fromMajorVersion < version <= toMajorVersion, in child order, and
	 * throws unless one of them equals toMajorVersion exactly. Example: children 3, 4, 5 with from
	 * 3 and to 5 give the statements of 4 and then 5, numbered 1, 2, ... afresh within each
	 * version.
	 */
	public Vector<SQLNode> getAllNewSQLStatements(long fromMajorVersion, long toMajorVersion) throws Exception {
		Vector<SQLNode> sqls = new Vector<SQLNode>();
		boolean reachedMajorVersion = false;
		
		for(int i = 0; i < children.size(); i ++){
			int nodeNumber = 0;
			// Starting at -1 forces the count reset on the first statement of each revision.
			long lastVersionNumber = -1;
			RevisionNode rNode = children.get(i);
			if(rNode.getVersionNumber() > fromMajorVersion && rNode.getVersionNumber() <= toMajorVersion){
				if(!reachedMajorVersion){
					reachedMajorVersion = rNode.getVersionNumber() == toMajorVersion;
				}
				
				for(int j = 0; j < rNode.getChildren().size(); j ++){
					if(lastVersionNumber != rNode.getVersionNumber()){
						nodeNumber = 0;
						lastVersionNumber = rNode.getVersionNumber();
					}

					SQLNode qNode = rNode.getChildren().get(j);
					qNode.setVersionNumber(rNode.getVersionNumber());
					qNode.setNodeNumberInVersion(++nodeNumber);
					sqls.add(qNode);
				}
			}
		}
		
		if(!reachedMajorVersion){
			throw new Exception("The database descriptor file does not contain information for POSIM database revision " + toMajorVersion);
		}
		
		return sqls;
	}
	
	public static AllRevisionsNode buildNodeHierarchyFromFile(String filename) throws IOException, DocumentException{
		SAXReader reader = new SAXReader();
		File f = new File(filename);
		// When the file can't be read it is created if absent and given an empty allRevs root, so
		// the read below yields a root with no children.
		if(!f.canRead()){
			// If the file doesn't exist then create
			// one with an empty root 'allRevs' element
			f.createNewFile();

			try(FileWriter writer = new FileWriter(f)){
				writer.append("<allRevs></allRevs>");
			}
		}
		
		Document doc = reader.read(filename);
		AllRevisionsNode rn = new AllRevisionsNode();
		
		Element rootElement = doc.getRootElement();
		List<Element> eList = rootElement.elements();
		for(int i = 0; i < eList.size(); i ++){
			Element e = eList.get(i);
			RevisionNode rNode = new RevisionNode();
			rn.addChild(rNode);
			// Each revision element needs a numeric version attribute; a missing one or a
			// non-number throws here.
			rNode.setVersionNumber(Long.parseLong(e.attribute("version").getValue()));
			
			List<Element> qList = e.elements();
			for(int x = 0; x < qList.size(); x ++){
				SQLNode qNode = new SQLNode();
				rNode.addChild(qNode);
				
				Element qe = qList.get(x);
				// The whole text of each child element becomes one statement; element names are
				// not checked.
				qNode.setSQL(qe.getText());
			}
		}
		
		return rn;
	}

	
}
