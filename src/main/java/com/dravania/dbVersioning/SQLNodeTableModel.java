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

/**
 * A table model to allow the display of the SQL nodes of a RevisionNode...
 */
public class SQLNodeTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	/** Basic column titles for the SQL JTable */
	public static String[] colTitles = { "SQL" };
	
	/** Initial widths for the table columns */
	public static int[] colWidths = { 500 };
	
	/** The RevisionNode whose SQL nodes are displayed */
	private RevisionNode rNode = null;

	public SQLNodeTableModel(RevisionNode node)
	{
		rNode = node;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() {
		return 1;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() {
		// Read live from the node, so a table refresh shows inserted or removed SQL nodes.
		return rNode.getChildCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int row, int col) {
		// Out-of-range rows and any column but 0 show as empty text.
		if (row >= 0 && row < rNode.getChildCount())
		{
			SQLNode sNode = rNode.getChildren().get(row);
			
			switch(col)
			{
			case 0:
				return sNode.getSQL();
			}
		}
		return "";
	}

	/**
	 * Add some cell renderers.
	 * 
	 * @return TableColumnModel
	 */
	public TableColumnModel getTableColumnModel() {
		TableColumnModel tcm = new DefaultTableColumnModel();

		for (int i = 0; i < colTitles.length; i++) {
			// Columns without a listed width fall back to 75.
			int width = i < colWidths.length ? colWidths[i] : 75;
			TableCellRenderer rend = new DefaultTableCellRenderer();
			// Each column gets its own text field editor.
			JTextField editField = new JTextField("");
			TableCellEditor editor = new DefaultCellEditor(editField);
			TableColumn tc = new TableColumn(i, width, rend, editor);

			if (i < colTitles.length)
				tc.setHeaderValue(colTitles[i]);
			else
				tc.setHeaderValue("ERR");
			tcm.addColumn(tc);
		}
		return tcm;
	}



}
