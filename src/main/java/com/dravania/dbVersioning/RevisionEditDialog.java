/*
 * Dialog that lists the SQL statements of one revision in a table so they can be added and edited.
 * The Add button appends a new empty SQLNode to the revision and then opens an SQLNodeEditDialog
 * on it, while a double-click on a row opens the same editor on that row's statement.
 * fireTableChanged refreshes this table and then the parent RevisionsFrame's table.
 */
package com.dravania.dbVersioning;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class RevisionEditDialog extends JDialog implements ActionListener, MouseListener {
	private static final long serialVersionUID = 1L;
	private RevisionsFrame parentFrame = null;
	private RevisionNode rNode = null;
	private JButton addButton = new JButton("Add SQL node");
	private JButton closeButton = new JButton("Close");
	private JTable myTable = null;
	private SQLNodeTableModel myModel = null; 
	
	public RevisionEditDialog(RevisionsFrame frame, RevisionNode node) {
		super(frame);
		parentFrame = frame;
		rNode = node;
		
		myModel = new SQLNodeTableModel(rNode);
		myTable = new JTable(myModel);
		// Column titles and widths come from the model, not from JTable's defaults.
		myTable.setColumnModel(myModel.getTableColumnModel());
		
		JPanel bP = new JPanel();
		bP.setLayout(new FlowLayout());
		bP.add(addButton);
		bP.add(closeButton);
		
		Container pain = getContentPane();
		pain.setLayout(new BorderLayout());
		pain.add(bP, BorderLayout.SOUTH);
		pain.add(new JScrollPane(myTable), BorderLayout.CENTER);
		
		myTable.addMouseListener(this);
		addButton.addActionListener(this);
		closeButton.addActionListener(this);
		
		setTitle("Editing revision: " + node.getVersionNumber());
	}

	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if(o == addButton){
			SQLNode sn = new SQLNode();
			// Added before the editor opens, so the new statement is already part of the revision
			// while it is edited.
			rNode.getChildren().add(sn);
			SQLNodeEditDialog sdlg = new SQLNodeEditDialog(this, rNode, sn);
			sdlg.pack();
			sdlg.setLocationRelativeTo(this);
			sdlg.setVisible(true);
		}else if(o == closeButton){
			dispose();
		}
	}

	public void mouseClicked(MouseEvent e) {
		if(e.getSource() == myTable){
			if(e.getClickCount() >= 2) {
				int row = myTable.getSelectedRow();
				// getSelectedRow returns -1 when nothing is selected, which this range check
				// skips.
				if(row >= 0 && row < myTable.getRowCount()){
					SQLNode sn = rNode.getChildren().get(row);
					SQLNodeEditDialog sdlg = new SQLNodeEditDialog(this, rNode, sn);
					sdlg.pack();
					sdlg.setLocationRelativeTo(this);
					sdlg.setVisible(true);
				}
			}
		}
	}

	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	/**
	 * Refreshes this dialog's table first, then asks the parent frame to refresh its own.
	 */
	public void fireTableChanged() {
		myModel.fireTableDataChanged();
		parentFrame.fireTableChanged();
	}
}
