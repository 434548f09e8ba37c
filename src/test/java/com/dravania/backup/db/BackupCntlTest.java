/*
 * Integration tests of BackupCntl against a live database server that holds the schemas the tests
 * name. They cover a full backup with zip, log entry, pruning and restore; a dump that fails; a
 * dump written to a full disk; the max-backups preference; and the detection of program databases.
 * The @Before method sets static Backup flags and the log path, and several tests put back the
 * data they change in a finally block.
 */
package com.dravania.backup.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dravania.TestDb;
import com.dravania.backup.main.Backup;
import com.dravania.backup.util.Logger;

public class BackupCntlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File logs;

	/**
	 * Backup keeps these settings in static fields. Each test therefore starts from a non-macOS
	 * silent run, with logs and backups under its own temporary folder.
	 */
	@Before
	public void unattendedLinuxBackup() throws Exception {
		Backup.isMacOS = false;
		Backup.isSilent = true;
		logs = tmp.newFolder("Logs");
		Logger.setLogPath(logs + "/");
		Backup.backupLocation = tmp.getRoot() + "/";
	}

	@Test
	public void backupZipsTheDumpLogsItAndPrunesTheOldestBackups() throws Exception {
		// On Linux the backslashes are ordinary name characters, so the backup path carries them
		// into the backupLog row that is checked at the end.
		File dir = tmp.newFolder("C:\\POSIM\\backups");
		Backup.backupLocation = dir + "/";
		long now = System.currentTimeMillis();
		// The old backups are 3, 2 and 1 minutes old (old0 oldest, old2 newest). With 2 to keep,
		// the new backup and old2 stay while old0 and old1 are pruned. The BRANCH zip has another
		// database's prefix and is left alone.
		for (int i = 0; i < 3; i++) {
			new File(dir, "POSIMBackup-POSIM_MAIN-old" + i + ".zip").createNewFile();
			new File(dir, "POSIMBackup-POSIM_MAIN-old" + i + ".zip").setLastModified(now - (3 - i) * 60000);
		}
		new File(dir, "POSIMBackup-POSIM_BRANCH-old.zip").createNewFile();
		File zip = new File(dir, "POSIMBackup-POSIM_MAIN-new.zip");
		BackupCntl.setDbSchema("POSIM_Main");
		BackupCntl.setMaxBackups(2);
		try {
			assertTrue(BackupCntl.backupDatabaseToFile(zip, "POSIM_Main"));
		} finally {
			// Puts the shared preference back to 5 whether or not the backup succeeded.
			TestDb.run("REPLACE INTO POSIM_Main.preferences VALUES ('MAX_BACKUPS_TO_KEEP', '5')");
		}

		assertEquals(new HashSet<String>(Arrays.asList(zip.getName(), "POSIMBackup-POSIM_MAIN-old2.zip", "POSIMBackup-POSIM_BRANCH-old.zip")),
				new HashSet<String>(Arrays.asList(dir.list())));
		String sql;
		try (ZipFile z = new ZipFile(zip)) {
			sql = new String(z.getInputStream(z.getEntry("POSIMBackup-POSIM_MAIN-new.sql")).readAllBytes(), "UTF-8");
		}
		// The dump creates the incomplete flag first and drops it last. A restore that stops
		// partway therefore leaves the flag table behind.
		assertTrue(sql.startsWith("-- POSIM SQL DUMP - Database Version 57\r\nCREATE TABLE IF NOT EXISTS `database_incomplete_flag`"));
		assertTrue(sql.contains("VIEW `sales_total`"));
		// The dump carries no DEFINER clauses, so its views do not name the account that created
		// them.
		assertFalse(sql.toUpperCase().contains("DEFINER="));
		assertTrue(sql.endsWith("\r\nDROP TABLE `database_incomplete_flag`;"));
		// Once the backup ends, the flag table is gone from the live schema.
		assertNull(TestDb.query("SELECT table_name FROM information_schema.tables WHERE table_schema = 'POSIM_Main'"
				+ " AND table_name = 'database_incomplete_flag'"));
		assertEquals(zip.getAbsolutePath(), TestDb.query("SELECT file_path FROM POSIM_Main.backupLog ORDER BY id DESC LIMIT 1"));

		// the dump loads into an empty database with the mariadb client
		File dump = tmp.newFile("restore.sql");
		Files.write(dump.toPath(), sql.getBytes("UTF-8"));
		TestDb.run("DROP DATABASE IF EXISTS posim_restored", "CREATE DATABASE posim_restored");
		try {
			// Output and errors are merged and read before waitFor. The apostrophe text and the
			// view's computed total show that both data and views came back.
			Process p = new ProcessBuilder("mariadb", "-h127.0.0.1", "-P13306", "-uroot", "-p<db-password>", "posim_restored")
					.redirectInput(dump).redirectErrorStream(true).start();
			String output = new String(p.getInputStream().readAllBytes());
			assertEquals(output, 0, p.waitFor());
			assertEquals("Owner's gift card", TestDb.query("SELECT description FROM posim_restored.products WHERE id = 3"));
			assertEquals("15.00", TestDb.query("SELECT total FROM posim_restored.sales_total WHERE sku = 'MUG-01'"));
		} finally {
			TestDb.run("DROP DATABASE posim_restored");
		}
	}

	@Test
	public void aFailingDumpReturnsFalseAndLogsTheProcessError() throws Exception {
		// The view refers to a dropped table, so dumping it makes mysqldump fail with error 1356.
		// The schema keeps 1 backup, so any pruning would remove the older zip.
		TestDb.run("CREATE DATABASE posim_broken", "CREATE TABLE posim_broken.dbversion (version int)",
				"INSERT INTO posim_broken.dbversion VALUES (57)", "CREATE TABLE posim_broken.gone (id int)",
				"CREATE VIEW posim_broken.broken AS SELECT id FROM posim_broken.gone", "DROP TABLE posim_broken.gone",
				"CREATE TABLE posim_broken.preferences (pref_key varchar(64), pref_value varchar(255))",
				"INSERT INTO posim_broken.preferences VALUES ('MAX_BACKUPS_TO_KEEP', '1')");
		File older = tmp.newFile("POSIMBackup-POSIM_BROKEN-old.zip");
		older.setLastModified(System.currentTimeMillis() - 60000);
		try {
			assertFalse(BackupCntl.backupDatabaseToFile(tmp.newFile("POSIMBackup-POSIM_BROKEN-x.zip"), "posim_broken"));
		} finally {
			TestDb.run("DROP DATABASE posim_broken");
		}
		String log = new String(Files.readAllBytes(new File(logs, "Backup.log").toPath()));
		assertTrue(log, log.contains("Error returned from process: mysqldump: Got error: 1356"));
		assertTrue("a failed dump prunes no good backup", older.exists());
	}

	@Test
	public void aLargeDumpIsTimedBySectionAndAFullDiskEndsTheDumpAndFreesTheFile() throws Exception {
		// 3000 rows of 1000 characters make about 3 MB, enough for the dump to be reported section
		// by section. seq_1_to_3000 is the server's sequence table of the numbers 1 to 3000.
		TestDb.run("CREATE DATABASE posim_large", "CREATE TABLE posim_large.dbversion (version int)",
				"INSERT INTO posim_large.dbversion VALUES (57)",
				"CREATE TABLE posim_large.notes SELECT REPEAT('x', 1000) AS note FROM seq_1_to_3000");
		File full = new File(tmp.getRoot(), "POSIMBackup-POSIM_LARGE-full.zip");
		// Every write to /dev/full fails with no space left, so the second backup runs out of disk
		// at its first write.
		Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		try {
			assertTrue(BackupCntl.backupDatabaseToFile(tmp.newFile("POSIMBackup-POSIM_LARGE-x.zip"), "posim_large"));
			assertFalse(BackupCntl.backupDatabaseToFile(full, "posim_large"));
			// Waits up to ten seconds for each child process, the dumps the backups started, to
			// end.
			for (ProcessHandle dump : ProcessHandle.current().children().toArray(ProcessHandle[]::new)) {
				dump.onExit().get(10, TimeUnit.SECONDS);
			}
		} finally {
			System.setOut(out);
			// a dump left running would hold its lock on the database
			ProcessHandle.current().children().forEach(ProcessHandle::destroy);
			TestDb.run("DROP DATABASE posim_large");
		}

		assertTrue(console.toString(), console.toString().contains("Backing up section that includes notes..."));
		// /proc/self/fd lists this JVM's open descriptors. None may still resolve to /dev/full
		// once the failed backup has returned.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(new File("/dev/full"), fd.getCanonicalFile());
		}
	}

	@Test
	public void maxBackupsPreferenceIsSavedWhetherOrNotItWasThere() throws Exception {
		BackupCntl.setDbSchema("posim_branch");
		try {
			// posim_branch starts with no preference row, so the getter gives null. The second set
			// replaces the row written by the first, and both must report success.
			assertNull(BackupCntl.getMaxBackups());
			assertTrue(BackupCntl.setMaxBackups(7));
			assertTrue(BackupCntl.setMaxBackups(7));
			assertEquals(Integer.valueOf(7), BackupCntl.getMaxBackups());
		} finally {
			// Empties the schema's preferences so the first assertion holds on the next run.
			TestDb.run("DELETE FROM posim_branch.preferences");
		}
	}

	@Test
	public void posimDatabasesAndTheirLastBackupFolderAreFound() throws Exception {
		assertTrue(BackupCntl.getAvailableDatabaseNames().containsAll(Arrays.asList("POSIM_Main", "posim_branch", "inventory_archive")));
		BackupCntl.setDbSchema("posim_branch");
		// posim_branch has a dbversion table, while inventory_archive and mysql do not, and no
		// last backup path is found for either of those two.
		assertTrue(BackupCntl.getIsPosimDb());
		assertNull(BackupCntl.getLastBackupPath());
		for (String other : new String[] { "inventory_archive", "mysql" }) {
			BackupCntl.setDbSchema(other);
			assertFalse(other, BackupCntl.getIsPosimDb());
			assertNull(other, BackupCntl.getLastBackupPath());
		}
		// Of the two rows the later id wins. getLastBackupPath returns its folder with the
		// trailing slash.
		TestDb.run("INSERT INTO POSIM_Main.backupLog (file_path) VALUES ('/srv/backups/a.zip'), ('/srv/pos/b.zip')");
		BackupCntl.setDbSchema("POSIM_Main");
		assertEquals("/srv/pos/", BackupCntl.getLastBackupPath());
	}
}
