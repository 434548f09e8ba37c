package com.dravania.backup.main;

import com.dravania.backup.db.BackupCntl;
import com.dravania.backup.ui.ConfigFrame;
import com.dravania.backup.util.AppConstants;
import com.dravania.backup.util.DBConfigRecord;
import com.dravania.backup.util.Logger;
import com.dravania.backup.util.PrefDbUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.FontUIResource;

import org.jvnet.substance.SubstanceLookAndFeel;

public class Backup
{
	public static final String VERSION = "1.06";
	public static final String BACKUP_FOLDER_NAME = "POSIMBackup";
	public static final String BACKUP_LOG_FOLDER_NAME = "Logs";

	public static boolean isSilent = false;
	public static boolean isMacOS = true;
	public static SubstanceLookAndFeel substanceLAF = null;
	public static ConfigFrame mainFrame = null;

	public static ArrayList<String> localDatabaseSchemas = new ArrayList<String>();

	public static String location = null;
	public static String backupLocation = null;

	/**
	 * Begin POSIM Backup!  Follow the steps to backup your database
	 * @param args
	 */

	public static void main(String[] args)
	{
		try
		{
			//get the OS
			String os = System.getProperty("os.name").toLowerCase();

			//if it is Darwin, it is actually Mac OS X
			isMacOS = os.startsWith("mac os x") || os.startsWith("darwin");

			//get the location that the class is being run from
			location = Backup.class.getProtectionDomain().getCodeSource().getLocation().toString();

			//replace the %20 characters with a space
			location = location.replaceAll("%20", " ");

			//check for .app, which is only necessary for Mac OS X
			if (location.toLowerCase().indexOf(".app") >= 0)
			{
				// A bundle path such as file:/Applications/Tool.app/Contents/Java/x.jar is cut to
				// file:/Applications/Tool, so the next step yields /Applications/.
				location = location.substring(0, location.toLowerCase().indexOf(".app"));
			}

			//if it is Mac OS X, make the directory one level up
			//if it is Windows, remove the file:/ portion of the path
			if (isMacOS == true)
			{
				location = location.substring(location.indexOf("/"), location.lastIndexOf("/") + 1);
			}
			else
			{
				// Drops the scheme and its slash: file:/C:/Apps/Backup/backup.jar gives
				// C:/Apps/Backup/. The Mac branch keeps the leading slash.
				location = location.substring(location.indexOf("/") + 1, location.lastIndexOf("/") + 1);
			}

			//set the backup location, including the backup folder name
			backupLocation = location + BACKUP_FOLDER_NAME + "/";

			//set the logging path
			Logger.setLogPath(backupLocation + BACKUP_LOG_FOLDER_NAME + "/");

			//output the results to the debug log
			Logger.debug("location: " + location);
			Logger.debug("backupLocation: " + backupLocation);
			Logger.debug("logLocation: " + Logger.getLogPath());
		}
		catch (Exception ex)
		{
			// Failures are only logged; location and backupLocation may stay null for the steps
			// that follow.
			Logger.error(ex);
		}

		//if -silent is passed in as a parameter, do not build the UI and run silently
		//otherwise, not in silent mode
		if (args.length > 0 && args[0].equalsIgnoreCase("-silent"))
		{
			isSilent = true;
		}

		//initialize the backup
		Backup.init();
	}

	/**
	 * Backup Initialization - first initialize the look and feel, then load the
	 * database list and look for the default database among the local databases.
	 * Finally, if it isn't in silent mode then initialize the UI.  If it is in silent
	 * mode, initialize the silent mode.
	 */

	private static void init()
	{
		Logger.info("Initializing POSIM Backup");

		//set the look and feel before any dialog is built
		try
		{
			// Blocks until the event thread has applied the look and feel, so the error dialog
			// further down also uses it.
			SwingUtilities.invokeAndWait(
				new Runnable()
				{
					public void run()
					{
						initSystemLookAndFeel();
					}
				});
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}

		boolean loaded = PrefDbUtil.readFromXMLFile();

		// A missing or unreadable list stops only silent mode; the interactive window still opens.
		if (!loaded && isSilent)
		{
			Logger.error("Fatal Error: Unable to load default database from DatabaseList.xml");
			return;
		}

		if (isSilent && PrefDbUtil.multipleDefaultsFound)
		{
			Logger.error("Fatal Error: Multiple default databases found in DatabaseList.xml");
			return;
		}

		try
		{
			localDatabaseSchemas = BackupCntl.getAvailableDatabaseNames();
			boolean found = matchDb(PrefDbUtil.defaultDatabase);

			if (found)
			{
				Logger.debug("Found default database: " + PrefDbUtil.defaultDatabase.schemaName);

				// matchDb has already replaced the name with the local spelling, so remove finds
				// it. Re-adding at index 0 lists the default first and only once.
				localDatabaseSchemas.remove(PrefDbUtil.defaultDatabase.schemaName);
				localDatabaseSchemas.add(0, PrefDbUtil.defaultDatabase.schemaName);
			}
			else if (isSilent)
			{
				Logger.error("Fatal Error: Unable to find default database \"" + PrefDbUtil.defaultDatabase.schemaName + "\" on this machine");
				return;
			}
		}
		catch (Exception ex)
		{
			// Any failure while listing databases ends startup in both modes.
			Logger.error("Fatal Error: Unable to connect to MySQL database - " + ex.getMessage());
			Logger.error(ex);

			if (!isSilent)
			{
				JOptionPane.showMessageDialog(null, "Unable to connect to MySQL database", "DB Connect Error", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}

		if (isSilent)
		{
			Backup.silentInit();
		}
		else
		{
			Backup.interactiveInit();
		}
	}

	/**
	 * Tries to match the schema name of the given config record to an actual
	 * database that exists, ignoring case; on a match the record takes the
	 * local database's spelling
	 *
	 * @return true if the schema name was found in the list of available databases
	 */

	private static boolean matchDb(DBConfigRecord configRecord)
	{
		String schemaName = configRecord.schemaName;

		for (String localDb: localDatabaseSchemas)
		{
			// The first case-insensitive match wins.
			if (schemaName.equalsIgnoreCase(localDb))
			{
				configRecord.schemaName = localDb;
				return true;
			}
		}

		return false;
	}

	/**
	 * Initializes the silent mode of the POSIM Backup
	 */

	private static void silentInit()
	{
		String schema = PrefDbUtil.defaultDatabase.schemaName;
		String fileName = BackupCntl.getDefaultBackupFileName(schema);

		BackupCntl.setDbSchema(schema);

		String lastBackupPath = BackupCntl.getLastBackupPath();

		File dir = null;

		if (lastBackupPath != null) // don't overwrite backupLocation if there isn't a different location
		{
			dir = new File(lastBackupPath);

			if (!dir.exists())
			{
				Logger.warn("Last backup path no longer exists: " + lastBackupPath);
				// Cleared so the default location branch below is used instead.
				lastBackupPath = null;
			}
			else
			{
				Logger.info("Last backup path found: " + lastBackupPath);
				backupLocation = lastBackupPath;
			}
		}
		else
		{
			Logger.info("No previous backup found in backupLog table");
		}

		if (lastBackupPath == null)
		{
			dir = new File(backupLocation);

			try { Logger.info("Using default backup location: " + dir.getCanonicalPath()); }
			catch (Exception ex) { Logger.error(ex); return; }
		}

		if (!dir.exists())
		{
			try
			{
				// Creates only the final folder, not missing parents.
				dir.mkdir();
			}
			catch (Exception ex)
			{
				Logger.error("Fatal Error: Unable to create backup folder: " + ex.getMessage());
				Logger.error(ex);
				return;
			}
		}

		File backupFile = new File(backupLocation + fileName + ".zip");
		int count = 0;

		// Tries name.zip, then name(1).zip, name(2).zip, and so on until an unused name is found.
		while (backupFile.exists())
		{
			Logger.debug(backupFile.getName() + " already exists");
			backupFile = new File(backupLocation + File.separator + fileName + "(" + ++count + ").zip");
		}

		try
		{
			Logger.debug("Trying to create file: " + backupFile.getCanonicalFile());

			// The file is created and checked for write access before the backup begins, so an
			// unwritable target stops here.
			backupFile.createNewFile();

			if (!backupFile.canWrite())
			{
				Logger.error("Fatal Error: Unable to write to file " + backupFile.getCanonicalFile());
				return;
			}

			BackupCntl.backupDatabaseToFile(backupFile, schema);
		}
		catch (Exception ex)
		{
			Logger.error("Fatal Error: An unexpected error occurred: " + ex.getMessage());
			Logger.error(ex);
		}
	}

	private static void interactiveInit()
	{
		Logger.debug("called");

		mainFrame = new ConfigFrame();

		mainFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		mainFrame.setVisible(true);
		mainFrame.setResizable(false);
	}

	/**
	 * Initalizes the system look and feel used for the fonts and the color in the POSIM Backup
	 */

	private static void initSystemLookAndFeel()
	{
		try
		{
			if (isMacOS == true)
			{
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
				System.setProperty("apple.laf.useScreenMenuBar","true");
				System.setProperty("apple.awt.graphics.UseQuartz","true");
				System.out.println("Default popup was: " + JPopupMenu.getDefaultLightWeightPopupEnabled());
				// Inverts whatever the current default is instead of setting a fixed value.
				JPopupMenu.setDefaultLightWeightPopupEnabled(!JPopupMenu.getDefaultLightWeightPopupEnabled());
			}
			else
			{
				substanceLAF = new SubstanceLookAndFeel();
				// Takes the 18th theme in the map's key order; this throws if fewer themes exist.
				SubstanceLookAndFeel.setCurrentTheme(SubstanceLookAndFeel.getAllThemes().get(SubstanceLookAndFeel.getAllThemes().keySet().toArray()[17]));
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			}

			FontUIResource defaultFont = AppConstants.DEFAULT_FONT_UI_RESOURCE;

			Enumeration keys = UIManager.getDefaults().keys();

			// Only defaults that are already FontUIResource are replaced, so every such component
			// shares the application font.
			while (keys.hasMoreElements())
			{
				Object key = keys.nextElement();
				Object value = UIManager.get(key);

				if (value instanceof FontUIResource)
				{
					UIManager.put(key, defaultFont);
				}
			}

			UIManager.getLookAndFeelDefaults().put("defaultFont", new Font("Tahoma", Font.PLAIN, 11));
			UIManager.getLookAndFeelDefaults().put("defaultFontColor", AppConstants.COLOR_FONT);
			UIManager.put("Table.selectionBackground", new Color(0, 0, 255));
		}
		catch (Exception e)
		{
			Logger.error(e);
		}
	}
}
