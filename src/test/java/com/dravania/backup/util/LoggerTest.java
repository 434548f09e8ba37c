/*
 * Checks Logger's line format on the console and in Backup.log, the rollover of large logs into
 * five numbered files, and that clearing the log path closes the file. Logger keeps its path and
 * levels in static state, so each test sets its own path and puts back any level it changes.
 */
package com.dravania.backup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void messagesGoToConsoleAndFileWithLevelAndCaller() throws Exception {
		File dir = tmp.newFolder("Logs");
		Logger.setLogPath(dir + "/");
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(console, true));
		try {
			Logger.info("stock counted");
		} finally {
			System.setOut(out);
		}

		// Each line names the calling class and method, then the level, before the message.
		String line = "LoggerTest.messagesGoToConsoleAndFileWithLevelAndCaller - INFO]  stock counted";
		assertTrue(console.toString(), console.toString().contains(line));
		assertTrue(new String(Files.readAllBytes(new File(dir, "Backup.log").toPath())).contains(line));
	}

	@Test
	public void logsPastOneMegabyteRollOverToFiveOldFiles() throws Exception {
		File dir = tmp.newFolder("Logs");
		Logger.setLogPath(dir + "/");
		// Console output is switched off so the 9 MB of filler stays out of the test output.
		Logger.setConsoleLogLevel(Logger.LogLevel.NONE);
		char[] filler = new char[300000];
		Arrays.fill(filler, 'x');
		try {
			// 30 messages of 300,000 characters write about 9 MB, far past the 1 MB limit, so the
			// files roll many times and only Backup.log and Backup1 to Backup5 may remain. Backup1
			// holds message 27, among the newest messages rolled out.
			for (int i = 0; i < 30; i++) {
				Logger.debug(i + new String(filler));
			}
		} finally {
			Logger.setConsoleLogLevel(Logger.LogLevel.DEBUG);
		}

		for (String name : new String[] { "Backup.log", "Backup1.log", "Backup2.log", "Backup3.log", "Backup4.log", "Backup5.log" }) {
			assertTrue(name, new File(dir, name).exists());
		}
		assertFalse(new File(dir, "Backup6.log").exists());
		assertTrue(new String(Files.readAllBytes(new File(dir, "Backup1.log").toPath())).contains("]  27x"));
		assertEquals(6, dir.list().length);
	}

	@Test
	public void turningTheLogOffClosesTheOpenLogFile() throws Exception {
		File dir = tmp.newFolder("Logs");
		Logger.setLogPath(dir + "/");
		Logger.info("log opened");
		Logger.setLogPath(null);

		File log = new File(dir, "Backup.log").getCanonicalFile();
		// Scans this process's open descriptors on Linux; none may resolve to the log file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(log, fd.getCanonicalFile());
		}
	}
}
