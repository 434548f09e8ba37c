/*
 * Builds a revision tree from a four-revision XML file. It checks getAllNewSQLStatements, its
 * error for an unknown target version, and the parent bookkeeping of removeChild.
 */
package com.dravania.dbVersioning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AllRevisionsNodeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void newStatementsAreThoseAfterFromUpToToStampedWithTheirPlace() throws Exception {
		AllRevisionsNode root = AllRevisionsNode.buildNodeHierarchyFromFile(revisions().getPath());

		// A range from 1 to 3 leaves out version 1 and includes 2 and 3. Each statement is stamped
		// with its version and place, so version 3's two statements become 3:1 and 3:2.
		Vector<SQLNode> sqls = root.getAllNewSQLStatements(1, 3);

		String[] expected = { "2:1:ALTER TABLE t ADD b int", "3:1:UPDATE t SET b = 0", "3:2:CREATE INDEX i ON t (b)" };
		assertEquals(expected.length, sqls.size());
		for (int i = 0; i < expected.length; i++) {
			SQLNode n = sqls.get(i);
			assertEquals(expected[i], n.getVersionNumber() + ":" + n.getNodeNumberInVersion() + ":" + n.getSQL());
		}
	}

	@Test
	public void aMissingToRevisionIsNamedInTheError() throws Exception {
		AllRevisionsNode root = AllRevisionsNode.buildNodeHierarchyFromFile(revisions().getPath());
		try {
			// No revision 7 exists, so the call must throw with a message ending in the missing
			// number.
			root.getAllNewSQLStatements(1, 7);
			fail("no revision 7 in the file");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("revision 7"));
		}
	}

	@Test
	public void removingANodeThatIsNotAChildChangesNothingAndARemovedNodeHasNoParent() throws Exception {
		AllRevisionsNode root = AllRevisionsNode.buildNodeHierarchyFromFile(revisions().getPath());
		// Child 2 is version 3, which holds two statements.
		RevisionNode revision = root.getChildAt(2);
		SQLNode sql = revision.getChildAt(0);

		// Fresh nodes that are not children leave both counts unchanged: 4 revisions and 2
		// statements.
		root.removeChild(new RevisionNode());
		revision.removeChild(new SQLNode());
		assertEquals(4, root.getChildCount());
		assertEquals(2, revision.getChildCount());

		root.removeChild(revision);
		revision.removeChild(sql);
		assertNull(revision.getParent());
		assertNull(sql.getParent());
		// Removing the first statement shifts the second to index 0.
		assertEquals("CREATE INDEX i ON t (b)", revision.getChildAt(0).getSQL());
	}

	private File revisions() throws Exception {
		File file = tmp.newFile("revisions.xml");
		// Versions 1 to 4, with version 3 holding two statements; the line attribute numbers the
		// statements.
		Files.write(file.toPath(), ("<allRevs>"
				+ "<rev version=\"1\"><sql line=\"1\">CREATE TABLE t (a int)</sql></rev>"
				+ "<rev version=\"2\"><sql line=\"1\">ALTER TABLE t ADD b int</sql></rev>"
				+ "<rev version=\"3\"><sql line=\"1\">UPDATE t SET b = 0</sql><sql line=\"2\">CREATE INDEX i ON t (b)</sql></rev>"
				+ "<rev version=\"4\"><sql line=\"1\">DROP INDEX i ON t</sql></rev>"
				+ "</allRevs>").getBytes("UTF-8"));
		return file;
	}
}
