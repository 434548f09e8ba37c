/*
 * A Swing window for building and editing an ordered list of database revisions, each holding SQL
 * lines, kept in memory as a tree under rootNode. The table is backed by a RevisionTableModel
 * built with this frame, and getRootNode exposes the tree. Add appends a numbered RevisionNode and
 * opens RevisionEditDialog on it; double-clicking a row opens the same dialog for that revision.
 * Browse replaces rootNode with a tree read from an XML file. Save writes the tree to the path in
 * fileEdit as indented UTF-8 XML and closes the window only if the write succeeds.
 */
package com.dravania.dbVersioning;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class RevisionsFrame extends JFrame implements ActionListener,
		MouseListener {

	public static final long serialVersionUID = 0;

	/** Control Fields */
	private JLabel fileLabel = new JLabel("File:");
	/**
	 * Holds the current file path and is read-only, so only the file dialogs set it; an empty
	 * string means no file has been chosen yet.
	 */
	private JTextField fileEdit = new JTextField();
	private JButton addButton = new JButton("Add new version");
	private JButton browseButton = new JButton("Browse");
	private JButton saveButton = new JButton("Save and Close");
	private JButton cancelButton = new JButton("Cancel");
	private boolean saveFlag = false;

	/** Main table to display our revisions */
	private JTable myTable = null;
	private RevisionTableModel myModel = null;

	/**
	 * Root of the whole tree... this is what we'll organize in code and save to
	 * XML on request...
	 */
	private AllRevisionsNode rootNode = new AllRevisionsNode();

	public RevisionsFrame() {
		setTitle("Database Revisions");

		// GUI Layout Fields
		GridBagLayout gbl = new GridBagLayout();
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		// Big-ass table
		myModel = new RevisionTableModel(this);
		myTable = new JTable(myModel);
		// Replaces the columns JTable created from the model with the model's own column setup.
		myTable.setColumnModel(myModel.getTableColumnModel());
		JScrollPane tableScroller = new JScrollPane(myTable);
		contentPane.add(tableScroller, BorderLayout.CENTER);

		// Panel for the row of buttons
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(gbl);
		// Row 0 has the add button in column 2. Row 1 has the label, the path field and browse.
		// Row 2 has save and cancel. Only the path field has horizontal weight, so it takes any
		// extra width.
		gbl.setConstraints(addButton, new GridBagConstraints(2, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(fileLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(fileEdit, new GridBagConstraints(1, 1, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(browseButton, new GridBagConstraints(2, 1, 1, 1, 0,
				0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(saveButton, new GridBagConstraints(1, 2, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3,
						3, 3, 3), 0, 0));
		gbl.setConstraints(cancelButton, new GridBagConstraints(2, 2, 1, 1, 0,
				0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(3, 3, 3, 3), 0, 0));
		buttonPanel.add(addButton);
		buttonPanel.add(fileLabel);
		buttonPanel.add(fileEdit);
		buttonPanel.add(browseButton);
		buttonPanel.add(saveButton);
		buttonPanel.add(cancelButton);
		addButton.addActionListener(this);
		browseButton.addActionListener(this);
		saveButton.addActionListener(this);
		cancelButton.addActionListener(this);
		fileEdit.setEditable(false);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		// Add row edit capability to the table, too.
		myTable.addMouseListener(this);
	}

	public static void main(String[] args) {
		initGUI();

		RevisionsFrame frm = new RevisionsFrame();

		frm.pack();

		// Center the thing on the screen and set the 'close button'
		// to dispose of the frame.
		frm.setLocationRelativeTo(null);
		// Closing the window disposes this frame only and does not call System.exit.
		frm.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		frm.setVisible(true);
	}

	/**
	 * Some janky code to get the look and feel to a more native setting...
	 */
	private static void initGUI() {
		// Mac detection compares against lowercase prefixes, so the property value is lowercased
		// first.
		String os = System.getProperty("os.name").toLowerCase();
		boolean ON_MAC_OS_X = os.startsWith("mac os x")
				|| os.startsWith("darwin");

		try {
			// If the system look and feel cannot be set, the stack trace is printed and Swing
			// keeps its default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			if (ON_MAC_OS_X) {
				System.setProperty("apple.laf.useScreenMenuBar", "true");
				System.setProperty("apple.awt.antialiasing", "true");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent event) {
		Object o = event.getSource();

		if (o == addButton) {
			// Get next version number, then create a new revision node...
			RevisionNode rn = new RevisionNode();
			// The first revision gets number 1; otherwise the last child's number plus one, so if
			// the last revision is 4 the new one is 5. This assumes the last child holds the
			// highest number.
			if (rootNode.getChildCount() == 0)
				rn.setVersionNumber(1);
			else
				rn.setVersionNumber(rootNode.getChildren().lastElement()
						.getVersionNumber() + 1);
			// The node is added to the tree before the dialog opens, and the dialog edits this
			// same instance.
			rootNode.addChild(rn);

			// Now run this puppy...
			RevisionEditDialog rdlg = new RevisionEditDialog(this, rn);
			rdlg.pack();
			rdlg.setLocationRelativeTo(this);
			rdlg.setVisible(true);

			// Handle refreshes, yo...
			myModel.fireTableDataChanged();
		} else if (o == saveButton) {
			// Do we have a filename? If not, get one from the user.
			if (fileEdit.getText().equals("")) {
				// The user is asked for a path only when none is set; cancelling returns without
				// saving and leaves the frame open.
				FileDialog fd = new FileDialog(this,
						"Save this new .XML file to:", FileDialog.SAVE);
				fd.setLocationRelativeTo(this);
				fd.setVisible(true);
				if (fd.getFile() == null)
					return;
				fileEdit.setText(fd.getDirectory() + fd.getFile());
			}

			// On a failed write, saveFile has already shown the error, and the frame stays open
			// with the path kept.
			if (saveFile() == true)
				dispose();
		} else if (o == cancelButton) {
			dispose();
		} else if (o == browseButton) {
			// The user is offered a save before loading another file. Answering no still continues
			// to the load, but a failed save stops it.
			if (fileEdit.getText().equals("") == false) {
				// Do we need to save the existing file?
				int option = JOptionPane
						.showConfirmDialog(this,
								"Do you want to save the current file: "
										+ fileEdit.getText() + "?",
								"Save Changes", JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
				if (option == JOptionPane.YES_OPTION) {
					if (saveFile() == false)
						return;
				}
			}

			FileDialog fd = new FileDialog(this,
					"Select a database .XML file to load:", FileDialog.LOAD);

			// Next filter will force us to only look at XML files.
			fd.setFilenameFilter(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// Uppercasing the name first makes the ".xml" check case-insensitive.
					return (name.toUpperCase().endsWith(".XML"));
				}
			});
			fd.setLocationRelativeTo(this);
			fd.setVisible(true);
			if (fd.getFile() == null)
				return;
			String s = fd.getDirectory() + fd.getFile();

			// Attempt to read this file into the rootNode. If the read fails
			// or yields nothing, keep the current rootNode.
			AllRevisionsNode oldNode = rootNode;
			try {
				rootNode = AllRevisionsNode.buildNodeHierarchyFromFile(s);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(this,
						"There was an error reading from filename: " + s + " (Detailed message: "
								+ e.getMessage() + ")");
				return;
			} catch (DocumentException e) {
				JOptionPane.showMessageDialog(this,
						"There was an error reading the XML document in file: "
								+ s + " (Detailed message: " + e.getMessage() + ")");
				return;
			}

			// The path and table are updated only after a tree was actually loaded, so a later
			// save targets the file it came from.
			if (rootNode != null) {
				fileEdit.setText(s);
				myModel.fireTableDataChanged();
			} else
				rootNode = oldNode;
		}

	}

	/**
	 * Builds an allRevs root with one rev element per revision, carrying a version attribute. Each
	 * rev holds one sql element per SQL node with that node's text. Returns false only after
	 * reporting an I/O error.
	 */
	private boolean saveFile() {
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("allRevs");

		for (int i = 0; i < rootNode.getChildren().size(); i++) {
			RevisionNode revNode = rootNode.getChildren().get(i);
			Element rev = root.addElement("rev");
			rev.addAttribute("version", revNode.getVersionNumber() + "");

			for (int x = 0; x < revNode.getChildren().size(); x++) {
				SQLNode sqlNode = revNode.getChildren().get(x);
				Element sql = rev.addElement("sql");
				// Line numbers are the 1-based position within the revision, recomputed on each
				// save, so the third SQL node gets line="3".
				sql.addAttribute("line", Integer.toString(x + 1));
				sql.addText(sqlNode.getSQL());
			}
		}

		OutputFormat outputFormat = new OutputFormat();
		outputFormat.setNewlines(true);
		outputFormat.setIndent(true);

		// Try-with-resources closes the file stream even when writing fails. The writer encodes as
		// UTF-8 regardless of the platform default.
		try (FileOutputStream fos = new FileOutputStream(fileEdit.getText())) {
			OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
			XMLWriter writer = new XMLWriter(osw, outputFormat);

			writer.write(document);
			// Closing the XMLWriter flushes buffered output to the stream before the outer stream
			// is closed.
			writer.close();

		} catch (IOException e1) {
			e1.printStackTrace();
			JOptionPane.showMessageDialog(this, "Cannot write to XML file: "
					+ fileEdit.getText() + " General I/O error: "
					+ e1.getMessage());
			return false;
		}

		return true;
	}

	public void mouseClicked(MouseEvent event) {
		Object o = event.getSource();

		if (o == myTable) {
			if (event.getClickCount() >= 2) {
				int row = myTable.getSelectedRow();
				// getSelectedRow returns -1 when nothing is selected, so this check skips such
				// clicks. Row numbers are taken as positions in rootNode's children.
				if (row >= 0 && row < myTable.getRowCount()) {
					RevisionNode rn = rootNode.getChildAt(row);
					RevisionEditDialog rdlg = new RevisionEditDialog(this, rn);
					rdlg.pack();
					rdlg.setLocationRelativeTo(this);
					rdlg.setVisible(true);
				}
			}
		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	public void mousePressed(MouseEvent event) {
	}

	public void mouseReleased(MouseEvent event) {
	}

	/**
	 * Pushes the bullshit down towards the model.
	 */
	public void fireTableChanged() {
		// Lets other windows ask for a table refresh after they change the tree.
		myModel.fireTableDataChanged();
	}

	public void setSaveState(boolean state) {
		saveFlag = state;
	}

	public AllRevisionsNode getRootNode()
	{
		// Returns the live tree, not a copy. Loading a file replaces this field, so a reference
		// kept from before a load no longer matches the table.
		return rootNode;
	}
}
