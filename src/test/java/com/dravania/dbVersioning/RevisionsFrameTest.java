/*
 * Drives the revisions editor window through the Windows helpers. Clicks, typed keys and double
 * clicks go through the event queue, and answers to dialogs are set on the event thread. Each test
 * starts a fresh frame, and @After disposes every open window so a window left over from one test
 * cannot satisfy the next waitFor. The tests cover the table layout, the splitting of typed SQL,
 * opening revisions and statements, saving to and loading from XML, and bad or missing files.
 */
package com.dravania.dbVersioning;

import static com.dravania.Windows.choose;
import static com.dravania.Windows.click;
import static com.dravania.Windows.find;
import static com.dravania.Windows.onEdt;
import static com.dravania.Windows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dravania.Windows;

public class RevisionsFrameTest {

	private static final String LOAD_TITLE = "Select a database .XML file to load:";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Window frame;
	private JTable revisions;

	@Before
	public void start() throws Exception {
		RevisionsFrame.main(new String[0]);
		frame = waitFor("Database Revisions");
		revisions = find(frame, JTable.class);
	}

	@After
	public void closeWindows() throws Exception {
		// Disposing on the event thread closes the frame and any dialogs the test left open.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
	}

	@Test
	public void startShowsTheRevisionsTableAndButtons() throws Exception {
		assertEquals("Version", revisions.getColumnModel().getColumn(0).getHeaderValue());
		assertEquals("Statements", revisions.getColumnModel().getColumn(1).getHeaderValue());
		assertEquals("Date", revisions.getColumnModel().getColumn(2).getHeaderValue());
		assertEquals(0, revisions.getRowCount());
		for (String button : new String[] { "Add new version", "Browse", "Save and Close", "Cancel" }) {
			assertTrue(button, find(frame, JButton.class, b -> button.equals(b.getText())).isShowing());
		}
	}

	@Test
	public void typedSqlIsSplitIntoStatementsOutsideQuotesAndParentheses() throws Exception {
		click(frame, "Add new version");
		Window revision = waitFor("Editing revision: 1");
		click(revision, "Add SQL node");
		Window editor = waitFor("Editing sql node 1 of 1");
		// The statement count is the only label whose text is all digits.
		JLabel count = find(editor, JLabel.class, l -> l.getText().matches("\\d+"));

		// Semicolons inside parentheses, single quotes or double quotes do not split the text. It
		// therefore makes four statements: A (1;2), B 'x;y', C "p;q" and D.
		type(find(editor, JTextArea.class), "A (1;2); B 'x;y'; C \"p;q\"; D");
		assertEquals("4", count.getText());
		// a cleared delimiter leaves the text one statement
		JTextField delimiter = find(editor, JTextField.class);
		onEdt(() -> delimiter.setText(""));
		// The field is cleared directly, and the typed backspace only supplies the key release
		// that makes the editor recount.
		type(delimiter, "\b");
		assertEquals("1", count.getText());
		type(delimiter, ";");
		assertEquals("4", count.getText());
		click(editor, "Submit SQL");

		JTable statements = find(revision, JTable.class);
		assertEquals(4, statements.getRowCount());
		assertEquals("A (1;2)", statements.getValueAt(0, 0));
		// Each statement keeps the space that followed the delimiter.
		assertEquals(" B 'x;y'", statements.getValueAt(1, 0));
		assertEquals(" C \"p;q\"", statements.getValueAt(2, 0));
		assertEquals(" D", statements.getValueAt(3, 0));
		assertEquals(4, revisions.getValueAt(0, 1));

		// SQL that holds every delimiter opens, after a warning, with the default one
		click(revision, "Add SQL node");
		Window fifth = waitFor("Editing sql node 5 of 5");
		// The text contains ;, //, ## and ~~, so no delimiter is free.
		type(find(fifth, JTextArea.class), "SELECT ';' // ## ~~");
		click(fifth, "Submit SQL");
		doubleClick(statements, 4);
		Windows.closeMessage("The SQL in this line contains all of our possible delimiters.");
		assertEquals(";", find(waitFor("Editing sql node 5 of 5"), JTextField.class).getText());

		// the next version is numbered after the last, and empty SQL removes its node
		click(frame, "Add new version");
		Window next = waitFor("Editing revision: 2");
		click(next, "Add SQL node");
		click(waitFor("Editing sql node 1 of 1"), "Submit SQL");
		// The revisions table still has two rows, so a version left with no statements stays
		// listed.
		assertEquals(0, find(next, JTable.class).getRowCount());
		assertEquals(2, revisions.getRowCount());
	}

	@Test
	public void doubleClicksOpenTheRevisionAndTheStatement() throws Exception {
		browse(fixture());

		doubleClick(revisions, 1);
		Window revision = waitFor("Editing revision: 2");
		doubleClick(find(revision, JTable.class), 1);
		Window editor = waitFor("Editing sql node 2 of 2");

		// The statement contains ; but not //, so the editor picks // as its delimiter and the
		// count shows one statement.
		assertEquals("UPDATE t SET a = 2; -- done", find(editor, JTextArea.class).getText());
		assertEquals("//", find(editor, JTextField.class).getText());
		assertEquals("1", find(editor, JLabel.class, l -> l.getText().matches("\\d+")).getText());
	}

	@Test
	public void saveAndCloseWritesTheRevisionsAndCancelWritesNothing() throws Exception {
		File file = new File(tmp.getRoot(), "revisions.xml");
		click(frame, "Add new version");
		click(waitFor("Editing revision: 1"), "Add SQL node");
		Window editor = waitFor("Editing sql node 1 of 1");
		type(find(editor, JTextArea.class), "CREATE TABLE t (a int); INSERT INTO t VALUES (1)");
		click(editor, "Submit SQL");

		click(frame, "Save and Close");
		choose((FileDialog) waitFor("Save this new .XML file to:"), file);
		assertFalse(frame.isDisplayable());
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// Whitespace between tags is removed before comparing, since the file may be indented. The
		// second statement keeps its leading space.
		assertTrue(xml, xml.replaceAll(">\\s+<", "><").contains("<allRevs><rev version=\"1\">"
				+ "<sql line=\"1\">CREATE TABLE t (a int)</sql><sql line=\"2\"> INSERT INTO t VALUES (1)</sql></rev></allRevs>"));

		AllRevisionsNode loaded = AllRevisionsNode.buildNodeHierarchyFromFile(file.getPath());
		assertEquals(" INSERT INTO t VALUES (1)", loaded.getChildAt(0).getChildAt(1).getSQL());

		// A new frame reads the saved file back. Add new version followed by Cancel closes the
		// frame without writing the file.
		start();
		browse(file);
		assertEquals(2, revisions.getValueAt(0, 1));
		click(frame, "Add new version");
		click(frame, "Cancel");
		assertFalse(frame.isDisplayable());
		assertEquals(xml, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void browseLoadsTheChosenFileCreatesAMissingOneAndKeepsRevisionsOnBadXml() throws Exception {
		browse(fixture());
		assertEquals(2, revisions.getRowCount());
		assertEquals(2, revisions.getValueAt(1, 1));

		File notXml = tmp.newFile("notes.xml");
		Files.write(notXml.toPath(), "not xml at all".getBytes());
		click(frame, "Browse");
		// A file is already loaded, so Browse first offers to save it; answering No goes on to the
		// open dialog.
		answerNo();
		choose((FileDialog) waitFor(LOAD_TITLE), notXml);
		// The error for the bad file leaves the two loaded revisions in the table.
		Windows.closeMessage("There was an error reading the XML document in file: " + notXml);
		assertEquals(2, revisions.getRowCount());

		File missing = new File(tmp.getRoot(), "new.xml");
		click(frame, "Browse");
		answerNo();
		choose((FileDialog) waitFor(LOAD_TITLE), missing);
		assertEquals(0, revisions.getRowCount());
		// A file name that does not exist yet is created as an empty revision list and loaded.
		assertEquals("<allRevs></allRevs>", new String(Files.readAllBytes(missing.toPath())));
	}

	private File fixture() throws Exception {
		File file = tmp.newFile("fixture.xml");
		Files.write(file.toPath(), ("<allRevs><rev version=\"1\"><sql line=\"1\">CREATE TABLE t (a int)</sql></rev>"
				+ "<rev version=\"2\"><sql line=\"1\">INSERT INTO t VALUES (1)</sql>"
				+ "<sql line=\"2\">UPDATE t SET a = 2; -- done</sql></rev></allRevs>").getBytes("UTF-8"));
		return file;
	}

	private void browse(File file) throws Exception {
		click(frame, "Browse");
		choose((FileDialog) waitFor(LOAD_TITLE), file);
	}

	/** Answers No to the offer to save the current file first. */
	private static void answerNo() throws Exception {
		JOptionPane pane = find(waitFor("Save Changes"), JOptionPane.class);
		// Setting the option pane's value closes its dialog just as pressing No would.
		onEdt(() -> pane.setValue(JOptionPane.NO_OPTION));
	}

	/** Types the text as a user does: each key is typed, then released. */
	private static void type(JTextComponent area, String text) throws Exception {
		onEdt(() -> {
			for (char c : text.toCharArray()) {
				long now = System.currentTimeMillis();
				// KEY_TYPED carries the character. KEY_RELEASED fires the listeners that recount
				// statements; VK_A only gives the release a key code.
				area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, c));
				area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_A, c));
			}
		});
	}

	private static void doubleClick(JTable table, int row) throws Exception {
		// invokeLater keeps the test thread free if the double click opens a modal dialog. The
		// empty onEdt call then waits until the event has been handled or the dialog has opened.
		EventQueue.invokeLater(() -> {
			table.setRowSelectionInterval(row, row);
			// The event carries a click count of 2, which makes it a double click on the row just
			// selected.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false));
		});
		onEdt(() -> { });
	}
}
