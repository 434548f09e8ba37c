/*
 * Runs the packaged jar as a separate process from the filesystem root and checks, through the
 * backupLog table and the printed output, where silent backups go and how a bad database list or
 * an unreachable server stops them. One test drives the window inside this JVM instead. Before
 * each test the database list is copied beside the jar, the backup log is emptied and the main
 * schema is set to keep 5 backups.
 */
package com.dravania.backup.main;

import static com.dravania.Windows.choose;
import static com.dravania.Windows.click;
import static com.dravania.Windows.closeMessage;
import static com.dravania.Windows.find;
import static com.dravania.Windows.onEdt;
import static com.dravania.Windows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.FileDialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dravania.TestDb;
import com.dravania.backup.db.BackupCntl;
import com.dravania.backup.ui.ConfigFrame;
import com.dravania.backup.util.PrefDbUtil;

/**
 * Runs the packaged program from /, with DatabaseList.xml beside the jar, as the README starts it.
 */
public class BackupIT {

	/**
	 * basedir names the project folder; the jar and DatabaseList.xml sit in its target folder.
	 */
	private static final File HOME = new File(System.getProperty("basedir"), "target");
	private static final File LIST = new File(HOME, "DatabaseList.xml");
	private static final String LAST_BACKUP = "SELECT file_path FROM POSIM_Main.backupLog ORDER BY id DESC LIMIT 1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void standInDatabaseList() throws Exception {
		Files.copy(new File(System.getProperty("basedir"), "stubs/DatabaseList.xml").toPath(), LIST.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		TestDb.run("DELETE FROM POSIM_Main.backupLog", "REPLACE INTO POSIM_Main.preferences VALUES ('MAX_BACKUPS_TO_KEEP', '5')");
	}

	@Test
	public void silentBackupGoesBesideTheProgramThenWhereTheLastOneWent() throws Exception {
		String out = run("-silent");
		assertTrue(out, out.contains("Found default database: POSIM_Main"));
		File first = new File(TestDb.query(LAST_BACKUP));
		// With no earlier backup logged, the first backup goes into a POSIMBackup folder beside
		// the jar. Its name holds the day, a three-letter month, the year and a four-digit time.
		assertEquals(new File(HOME, "POSIMBackup").getCanonicalFile(), first.getParentFile());
		assertTrue(first.getName(), first.getName().matches("POSIMBackup-POSIM_MAIN-\\d\\d\\w{3}\\d{4}-\\d{4}\\.zip"));
		assertTrue(first.length() > 0);
		assertTrue(new File(HOME, "POSIMBackup/Logs/Backup.log").exists());

		File folder = tmp.newFolder("backups");
		TestDb.run("INSERT INTO POSIM_Main.backupLog (file_path) VALUES ('" + folder + "/earlier.zip')");
		// The name carries the time to the minute. Waiting out the last ten seconds of a minute
		// keeps the name computed here equal to the one the program picks.
		while (LocalTime.now().getSecond() > 50) {
			Thread.sleep(1000);
		}
		String taken = BackupCntl.getDefaultBackupFileName("POSIM_Main");
		// Taking that name makes the program fall back to the same name with (1) appended, in the
		// folder of the last logged backup.
		new File(folder, taken + ".zip").createNewFile();
		run("-silent");
		assertEquals(new File(folder, taken + "(1).zip").getPath(), TestDb.query(LAST_BACKUP));
		assertTrue(new File(folder, taken + "(1).zip").length() > 0);
	}

	@Test
	public void silentModeWritesNoBackupWhenTheDatabaseListIsWrong() throws Exception {
		String list = new String(Files.readAllBytes(LIST.toPath()));
		// Each case pairs a broken list with the message expected: two defaults, a default naming
		// an absent database, an empty database entry, and text that is not XML.
		String[][] cases = {
				{ list.replace("isDefault=\"false\"", "isDefault=\"true\""), "Multiple default databases found in DatabaseList.xml" },
				{ list.replace(">POSIM_Main<", ">posim_closed<"), "Unable to find default database \"posim_closed\" on this machine" },
				{ list.replace("</databases>", "<database/></databases>"), "Unable to load default database from DatabaseList.xml" },
				{ "not a database list", "Unable to read saved database connection information" } };
		for (String[] c : cases) {
			Files.write(LIST.toPath(), c[0].getBytes());
			String out = run("-silent");
			assertTrue(out, out.contains(c[1]) && out.contains("Fatal Error"));
			assertNull(TestDb.query(LAST_BACKUP));
		}
	}

	@Test
	public void withoutADatabaseServerSilentModeLogsTheFatalErrorAndEnds() throws Exception {
		String out = run("unshare", "-n", "-silent");
		assertTrue(out, out.contains("Fatal Error: Unable to connect to MySQL database"));
		assertNull(TestDb.query(LAST_BACKUP));
	}

	@Test
	public void windowStartsFromTheChosenListAndBacksUpTheSelectedDatabase() throws Exception {
		File last = tmp.newFolder("last.week");
		TestDb.run("INSERT INTO POSIM_Main.backupLog (file_path) VALUES ('" + last + "/earlier.zip')");
		File chosen = tmp.newFile("DatabaseList.xml");
		// Moving the list away makes the program report it missing and ask for it. The chosen path
		// is then kept in the user preferences.
		Files.move(LIST.toPath(), chosen.toPath(), StandardCopyOption.REPLACE_EXISTING);
		new Thread(() -> Backup.main(new String[0])).start();
		closeMessage("The file DatabaseList.xml was not found.");
		JFileChooser chooser = find(waitFor("Find DatabaseList.xml"), JFileChooser.class);
		onEdt(() -> {
			chooser.setSelectedFile(chosen);
			chooser.approveSelection();
		});
		ConfigFrame frame = (ConfigFrame) waitFor("POSIM Backup Utility");
		assertEquals(chosen.getPath(), Preferences.userNodeForPackage(PrefDbUtil.class).get("DB_LIST_FILE_PATH", null));
		JComboBox<?> databases = find(frame, JComboBox.class);
		JSpinner maxBackups = find(frame, JSpinner.class);
		assertEquals("POSIM_Main", databases.getItemAt(0));
		assertEquals(5, maxBackups.getValue());
		onEdt(() -> databases.setSelectedItem("posim_branch"));
		// The spinner follows the selected database's stored preference: 5 for the main schema and
		// 10 for posim_branch.
		assertEquals(10, maxBackups.getValue());
		onEdt(() -> databases.setSelectedItem("inventory_archive"));
		click(frame, "Backup");
		closeMessage("INVENTORY_ARCHIVE does not appear to be a POSIM database");

		onEdt(() -> {
			databases.setSelectedItem("POSIM_Main");
			maxBackups.setValue(3);
		});
		click(frame, "Backup");
		FileDialog save = (FileDialog) waitFor("Save Backup File");
		// Pressing Backup stores the spinner value before the save dialog opens. The dialog starts
		// in the folder of the last logged backup.
		assertEquals("3", TestDb.query("SELECT pref_value FROM POSIM_Main.preferences"));
		assertEquals(last, new File(save.getDirectory()));
		String name = save.getFile();
		assertTrue(name, name.startsWith("POSIMBackup-POSIM_MAIN-"));
		// a name typed without its extension gets .zip in the chosen folder, whose name has a dot
		choose(save, new File(last, "today"));
		closeMessage("Backup Successful");
		assertTrue(new File(last, "today.zip").length() > 0);
		click(frame, "Close");
		assertFalse(frame.isDisplayable());
	}

	/** Runs the packaged program from / with these arguments, prefixed by any command before them, and returns what it printed. */
	private static String run(String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(args));
		// Inserts java -jar and the jar path before the last argument. (unshare, -n, -silent)
		// becomes unshare -n java -jar <jar> -silent, and (-silent) becomes java -jar <jar>
		// -silent.
		command.addAll(command.size() - 1, Arrays.asList("java", "-jar", new File(HOME, "posim-backup.jar").getPath()));
		// Output and errors share one stream, which is read to the end before waitFor so a full
		// pipe cannot stall the process.
		Process p = new ProcessBuilder(command).directory(new File("/")).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		// Fatal errors in silent mode are still expected to exit with 0. A nonzero status fails
		// the test with the output as its message.
		assertEquals(out, 0, p.waitFor());
		return out;
	}
}
