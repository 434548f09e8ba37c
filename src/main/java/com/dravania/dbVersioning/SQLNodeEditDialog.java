package com.dravania.dbVersioning;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A dialog to edit the SQL in a SQLNode and handle spinning it off
 * if the user has multiple **SQL** statements in there.
 */
public class SQLNodeEditDialog extends JDialog implements ActionListener, KeyListener {
	/**
	 * The dialog is built around one SQLNode. On submit, the text is split on the delimiter, and
	 * the pieces replace that node in place.
	 */
	private static final long serialVersionUID = 1L;

	/** The node being edited, and its SQL split into statements. */
	private SQLNode sqlNode = null;
	private Vector<String> sqlStatements = new Vector<String>();
	
	/** Keep a pointer back to the parent revision node. */
	private RevisionNode revNode = null;
	private RevisionEditDialog parentDlg = null;
	
	private JButton okButton = new JButton("Submit SQL");
	
	private JTextField delimiterEdit = new JTextField(";");
	private JLabel delimiterLabel = new JLabel("Delimiter:");
	private JLabel sqlCountLabel = new JLabel("Statement count:");
	private JLabel sqlCountDisplay = new JLabel("1");
	private JTextArea sqlEdit = new JTextArea();
	
	private String[] possibleAlternateDelims = { "//", "##", "~", "~~" };
	
	public SQLNodeEditDialog(RevisionEditDialog dlg, RevisionNode rn, SQLNode sn)
	{
		super(dlg);
		
		parentDlg = dlg;
		sqlNode = sn;
		revNode = rn;
		
		// Set up our display and read the SQL into the jTextArea...
		sqlEdit.setWrapStyleWord(false);
		sqlEdit.setLineWrap(false);
		JScrollPane sqlScroller = new JScrollPane(sqlEdit);
		sqlEdit.setText(sn.getSQL());
		
		// See if we need a different delimiter, maybe?
		int altDelimIndex = 0;
		// Switches to the first alternate delimiter not found in the text, so splitting does not
		// cut the existing SQL. For example, text containing ";" but not "//" gets "//".
		while (sqlEdit.getText().contains(delimiterEdit.getText()))
		{
			if (altDelimIndex >= possibleAlternateDelims.length)
			{
				JOptionPane.showMessageDialog(this,
						"The SQL in this line contains all of our possible delimiters. The line will need to be edited manually.",
						"Cannot edit SQL", JOptionPane.ERROR_MESSAGE);
				// Every candidate occurs in the text, so the dialog is closed instead of guessing
				// a delimiter.
				dispose();
				break;
			}
			if (sqlEdit.getText().contains(possibleAlternateDelims[altDelimIndex]) == false)
				delimiterEdit.setText(possibleAlternateDelims[altDelimIndex]);
			else
				altDelimIndex++;
		}
		buildSQLVectorFromSQLTextAndCurrentDelimiter();
		
		// GUI LayOut stuff...
		GridBagLayout gbl = new GridBagLayout();
		this.setLayout(gbl);
		gbl.setConstraints(delimiterLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(delimiterEdit, new GridBagConstraints(1, 0, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(sqlCountLabel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(sqlCountDisplay, new GridBagConstraints(1, 1, 1, 1, 1, 0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(sqlScroller, new GridBagConstraints(0, 2, 2, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
		gbl.setConstraints(okButton, new GridBagConstraints(0, 3, 2, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
		this.add(delimiterLabel);
		this.add(delimiterEdit);
		this.add(sqlCountLabel);
		this.add(sqlCountDisplay);
		this.add(sqlScroller);
		this.add(okButton);
		
		// Enable the change of the delimiter to trigger a rebuild of the vector
		// of SQLStatements.
		delimiterEdit.addKeyListener(this);
		
		// Enable the change of the SQL text to trigger a rebuild of the vector
		// of SQLStatements.		
		sqlEdit.addKeyListener(this);

		// User will interact via clicking...
		okButton.addActionListener(this);
		
		// Handle window display stuff, yo...
		this.setPreferredSize(new Dimension(700, 500));
		// Position is shown 1-based: index 0 of 3 reads "1 of 3".
		this.setTitle("Editing sql node " + (revNode.getIndex(sqlNode) + 1) + " of " + revNode.getChildCount());
	}

	public void actionPerformed(ActionEvent e) {
		
		if (e.getSource() == okButton)
		{
			// Make sure that we've split the SQL up...
			buildSQLVectorFromSQLTextAndCurrentDelimiter();
			
			// The first statement overwrites the node. Each further one goes right after the
			// previous one, so [A,B,C] with B edited to "x;y;z" becomes [A,x,y,z,C]. No statements
			// removes the node.
			if (sqlStatements.size() != 0)
			{
				// Write out the first SQL statement...
				sqlNode.setSQL(sqlStatements.get(0));
				
				// And now insert each successive statement into the tree AFTER the current
				// sqlNode.
				SQLNode sn;
				for (int i=1; i<sqlStatements.size(); i++)
				{
					sn = new SQLNode();
					sn.setSQL(sqlStatements.get(i));
					Vector<SQLNode> sNodes = revNode.getChildren();
					if (sqlNode == sNodes.lastElement())
						sNodes.add(sn);
					else
						sNodes.insertElementAt(sn, sNodes.indexOf(sqlNode) + 1);
					sqlNode = sn;
				}
			}
			else
				revNode.removeChild(sqlNode);
			
			// Have the parent refresh itself.
			parentDlg.fireTableChanged();
			
			// And bail!
			dispose();
		}
		
	}
	
	/**
	 * Delimiters inside single or double quotes, or inside parentheses, do not split. So "VALUES
	 * ('a;b'); SELECT 1" gives two statements. The delimiter itself is dropped from the output. An
	 * empty delimiter gives one statement holding the whole text.
	 */
	private void buildSQLVectorFromSQLTextAndCurrentDelimiter()
	{
		sqlStatements.clear();
		
		String sql;
		boolean inQuotes = false;
		boolean inDBLQuotes = false;
		int parenthesisLevel = 0;
				
		String sqlText = sqlEdit.getText();
		StringBuffer sqlString = new StringBuffer();
		String delimiter = delimiterEdit.getText();
		int delimiterIndex = 0;
		
		for (int i=0; i<sqlText.length(); i++)
		{
			char c = sqlText.charAt(i);
			
			if (c == '(')
				parenthesisLevel++;
			if (c == ')')
				parenthesisLevel--;
			
			if (c == '\"')
				inDBLQuotes = !inDBLQuotes;

			if (c == '\'')
				inQuotes = !inQuotes;
			
			// Statement terminated found but only
			// when inQuotes, inDBLQuotes are both false and
			// parenthesisLevel is 0
			if (delimiter.length() > 0 && c == delimiter.charAt(delimiterIndex) && !inQuotes && !inDBLQuotes
					&& parenthesisLevel == 0)
			{
				delimiterIndex++;
				
				// A whitespace-only piece is not kept. Its text stays in the buffer and leads the
				// next statement.
				if (delimiterIndex == delimiter.length())
				{
					sql = sqlString.toString();
					if (sql.trim().length() > 0)
					{
						sqlStatements.add(sql);
						sqlString = new StringBuffer();
					}			
					delimiterIndex = 0;
				}
			}
			else
			{
				// We need to append the delimiter we were checking.
				if (delimiterIndex > 0)
					sqlString.append(delimiter.substring(0, delimiterIndex));
				delimiterIndex = 0;
				sqlString.append(c);
			}			
		}
		
		// Pick up the last one!
		sql = sqlString.toString();
		if (sql.trim().length() > 0)
		{
			sqlStatements.add(sql);
			sqlString = new StringBuffer();
		}

		sqlCountDisplay.setText(sqlStatements.size() + "");
	}

	public void keyPressed(KeyEvent event) {
		// Don't really care...
	}

	/**
	 * Re-splits after every key in either field, so the count label tracks the text.
	 */
	public void keyReleased(KeyEvent event) {
		// whenever ANY key is typed into the delimiter or SQL edit, we will
		// re-set the stored vector of sqlStatements once the text holds it...
		buildSQLVectorFromSQLTextAndCurrentDelimiter();
	}

	public void keyTyped(KeyEvent event) {
		// Don't really care...
	}
}
