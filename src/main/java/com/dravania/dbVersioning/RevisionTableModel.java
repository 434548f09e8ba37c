/*
 * Table model over the revisions held by the RevisionsFrame root node, read fresh from the frame
 * on every call: one row per RevisionNode, showing its version number and statement count.
 * getTableColumnModel builds the matching columns, taking titles and widths from the static
 * arrays.
 */
package com.dravania.dbVersioning;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RevisionTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	public static String colTitles[] = {"Version", "Statements", "Date"};
	public static int[] colWidths = {50, 50, 100};
	private RevisionsFrame rf = null;
	
	public RevisionTableModel(RevisionsFrame frame){
		rf = frame;
	}
	
	public int getColumnCount() {
		return 3;
	}

	public int getRowCount() {
		return rf.getRootNode().getChildCount();
	}

	public Object getValueAt(int row, int col) {
		// Rows outside the root's child range show an empty string, as do unknown columns.
		if(row >= 0 && row < rf.getRootNode().getChildCount()){
			RevisionNode rev = rf.getRootNode().getChildren().get(row);
			
			switch(col){
				case 0: return rev.getVersionNumber();
				case 1: return rev.getChildren().size();
				case 2: return "Coming Soon";
				default: return "";
			}
		}else{
			return "";
		}
	}
	
	public TableColumnModel getTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();
		for(int i = 0; i < colTitles.length; i ++){
			// Columns beyond colWidths fall back to 75; with the three titles and three widths
			// here, the widths used are 50, 50 and 100.
			int width = 75;
			if(i < colWidths.length) {
				width = colWidths[i];
			}
			
			TableCellRenderer rend = new DefaultTableCellRenderer();
			JTextField editField = new JTextField("");
			TableCellEditor editor = new DefaultCellEditor(editField);
			// The model index i ties each column to the column number getValueAt switches on.
			TableColumn tc = new TableColumn(i, width, rend, editor);
			if(i < colTitles.length){
				tc.setHeaderValue(colTitles[i]);
			}else{
				tc.setHeaderValue("ERR");
			}
			
			tcm.addColumn(tc);
		}
		
		return tcm;
	}
	
}
