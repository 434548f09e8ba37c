package com.dravania.backup.db;

import com.dravania.backup.main.Backup;
import com.dravania.backup.util.Logger;
import com.dravania.backup.util.TimerUtil;
import com.dravania.backup.util.Util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;

import resource.ResourceCntl;

/**
 * File: BackupCntl.java
 * Description: Controller for POSIM database backup functions
 */
public class BackupCntl 
{
	/**
	 * 1048576 bytes (1 MiB) are read from mysqldump per pass.
	 */
	private static final int DB_BUFFER_SIZE = 1048576;
	private static final String REGEX_DEFINER_REMOVE_CRITERIA =
        "definer *= *`?[^`* \\n\\r]*`?( *@ *`?[^`* \\n\\r]*[`]?)?";
	private static final String MYSQL_COMPATIBLE_VERSION = "5.1";
    private static Pattern pattern = null;
    /**
     * Tail held back from the previous buffer; lastBufferExtensionSize (1024) bytes long when set.
     */
    private static byte[] lastBufferExtension = null;
    private static String lastRegex = "";
    private static int lastBufferExtensionSize = 1024;

	/**
     * Retrieve list of available databases
     * 
     * @return list of available database names
     * @throws Exception
     */
    public static ArrayList<String> getAvailableDatabaseNames() throws Exception
    {
        return DbBackup.retrieveAvailableDatabaseNames();
    }

    public static void setDbSchema(String schemaName) {
    	
    	AbstractJdbc.schema = schemaName;
    }
    
    /**
     * Retrieves the current date of the database server
     * 
     * @return the current date, as a string
     * @throws Exception
     */
    public static String getCurrentDbDate() throws Exception
    {
        Timestamp ts = DbBackup.retrieveCurrentDate();
        return Util.getFormattedDate(ts);
    }

    /**
     * Determine if this is a Posim backup database
     * 
     * @return true if it is a Posim backup database, false otherwise
     * @throws Exception
     */
    public static boolean getIsPosimDb() throws Exception
    {
        return (DbBackup.isPosimDb());
    }
    
	/**
	 * Backup the current POSIM database to a zipped text file, including the schema structure and the data
	 * 
	 * @param zipFile the file to write the backup to
	 * @param schema the name of the database to back up
	 * @return true if successfully backed up, false otherwise
	 */
	public synchronized static boolean backupDatabaseToFile(File zipFile, String schema)
	{
		// The schema is shared static state used by every later connection. synchronized keeps the
		// static search state below to one backup at a time.
		setDbSchema(schema);
		Date startTime = null;
		Process backupProcess = null;
		FileOutputStream fileOutputStream = null;
		
		if (zipFile == null)
		{
			Logger.error("Fatal Error: Backup file is null");
			return (false);
		}

		try
		{
			/****** Variable and constant initializations ******/
			//get the database version, so that we can store it in the dump file
			int posimDbVersion = DbBackup.retrievePosimDbVersion();

			//store the flag that indicates that a backup is in progress
			DbBackup.createBackupIncompleteFlag();
			
			//determine the dump file name, get a copy of the dump file, and make it executable.
			String fileName = "mysqldump" + (Backup.isMacOS ? "" : ".exe");
			
			File dumpFile = ResourceCntl.getFileCopy(fileName);
			
			dumpFile.setExecutable(true);

            Logger.debug("dumpFile: " + dumpFile.getAbsolutePath());
            Logger.debug("exists: " + dumpFile.exists());
            Logger.debug("readable: " + dumpFile.canRead());
            Logger.debug("executable: " + dumpFile.canExecute());

            if (!dumpFile.exists())
			{
				Logger.error("Fatal Error: POSIM cannot find the MySQL program libraries");
				JOptionPane.showMessageDialog(Backup.mainFrame,
                        "POSIM Backup cannot find the MySQL program libraries.",
                        "Unable to Proceed",
                        JOptionPane.ERROR_MESSAGE);
				return (false);
			}

			if (!dumpFile.canRead() || !dumpFile.canExecute())
			{
				Logger.error("Fatal Error: POSIM does not have permission to use the MySQL program libraries");

				JOptionPane.showMessageDialog(Backup.mainFrame,
                        "POSIM Backup does not have permission to use the MySQL program libraries.",
                        "Unable to Proceed",
                        JOptionPane.ERROR_MESSAGE);
				return (false);
			}
			
			Logger.debug("dump file: " + dumpFile);
			
			// The two ignored tables are not dumped; --routines adds stored procedures and
			// functions to the dump.
			String[] backupCommand = {dumpFile.toString(),
                "-h127.0.0.1",
                "-uroot",
                "-p<db-password>",
                "--port=13306",
                "--ignore-table=" + schema + ".upgradefiles",
                "--ignore-table=" + schema + ".database_incomplete_flag",
				"--routines",
                schema};
			
			// Elapsed time is measured from just before mysqldump starts.
			startTime = new Date(System.currentTimeMillis());
			
			/******* Database Export *********/
			
			Logger.info("Starting " + (Backup.isSilent ? "AUTOMATIC" : "MANUAL") + 
			     " backup of database \"" + schema + "\"");

			backupProcess = Runtime.getRuntime().exec(backupCommand);
			fileOutputStream = new FileOutputStream(zipFile);
			ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
			
			// Level 1 is the fastest, least compressed deflate setting.
			zipOutputStream.setLevel(1);

			DataInputStream reader = new DataInputStream(backupProcess.getInputStream());

			//remove the file extension and replace it with ".sql"
			String zippedFileName = zipFile.getName();
            // "x.zip" gives "x.sql". A name without a dot makes substring(0, -1) throw, which the
            // outer catch reports as a file error.
            zippedFileName = zippedFileName.substring(0, zippedFileName.lastIndexOf(".")) +
                    ".sql";

            //create zipped entry
			zipOutputStream.putNextEntry(new ZipEntry(zippedFileName));

            //store the database version, so that we know what type of database dump it is
            zipOutputStream.write(
                    ("-- POSIM SQL DUMP - Database Version " + posimDbVersion + "\r\n").getBytes()
            );

            //create a table to signal if the database was completely and successfully backed up
            //(e.g., to determine if mysqldump exited abnormally)
            zipOutputStream.write(
                    "CREATE TABLE IF NOT EXISTS `database_incomplete_flag` (`id` tinyint);\r\n".getBytes()
            );

			//drop the 'tracking' user if it already exists
            zipOutputStream.write( ("DROP PROCEDURE IF EXISTS `drop_user_if_exists` ;\n" +
            		" DELIMITER $$\n" +
            		" CREATE PROCEDURE `drop_user_if_exists`()\n" +
            		" BEGIN\n" +
            		"   DECLARE counter BIGINT DEFAULT 0 ;\n" +
            		"   SELECT COUNT(*)\n" +
            		"   INTO counter\n" +
            		"     FROM `mysql`.`user`\n" +
            		"       WHERE `User` = 'tracking' ;\n" +
            		"   IF counter > 0 THEN \n" +
            		"          DROP USER 'tracking' ;\n" +
            		"   END IF;\n" +
            		" END ;$$\n" +
            		" DELIMITER ;\n" +
            		" CALL `drop_user_if_exists`() ;").getBytes()
            );
            
            //drop the helper procedure again
            zipOutputStream.write("DROP PROCEDURE IF EXISTS `drop_user_if_exists` ;".getBytes());

            //buffer input from STDOUT; put a " " in each byte of the buffer
            byte[] bytes = new byte[DB_BUFFER_SIZE];
            byte[] lastBytes = null;

            // At EOF readFully leaves the unread tail of the buffer as it was, so it must hold
            // spaces, which are harmless in SQL.
            for (int i = 0; i < bytes.length; i++)
			{
				bytes[i] = 32;
			}

            TimerUtil timer = null;

            //loop through the database file as generated by mysqldump, one buffer at a time
			try
			{
                int count = 0;
                String lastTable = "";

                Logger.debug("Backing up '" + schema + "'");
                Logger.debug("Complete: 1%");

                while (true)
				{
					// Blocks until the whole buffer is filled; end of stream throws EOFException,
					// the only normal way out of this loop.
					reader.readFully(bytes);

					//search and remove "definer" text if it exists
					bytes = searchAndReplace(bytes, REGEX_DEFINER_REMOVE_CRITERIA, false);

                    // null comes back only after searchAndReplace has logged an exception.
                    if (bytes == null)
					{
                        continue;
					}

					zipOutputStream.write(bytes);

					if (count % 2 == 0)
					{
						//pickout what table is being backed up
						String line = new String(bytes);
						String tablePrePart = "";
						
						if (line.contains("INSERT INTO `"))
						{
							tablePrePart = "INSERT INTO `";
						}
						else if (line.contains("CREATE TABLE `"))
						{
							tablePrePart = "CREATE TABLE `";
						}
						
						if (tablePrePart.length() > 0)
						{
                            String tablePart = line.substring(line.indexOf(
                                    tablePrePart) + tablePrePart.length());

                            if (tablePart.contains("`"))
							{
								String table = tablePart.substring(0, tablePart.indexOf("`"));

                                if (!table.equals(lastTable))
								{
									if (timer != null)
									{
                                        timer.stop(60, '.');
									}

                                    timer = TimerUtil.start("Backing up section that includes " +
                                            table);

									if (table.length() > 0)
									{
										// Rough progress from the table's first letter: 'a' gives
										// 0%, 'm' gives round(12 / 25 * 100) = 48%, 'z' gives
										// 100%. Names not starting with a letter give values
										// outside 0–100.
										Logger.debug("Complete: " +
                                            Math.round(((table.toLowerCase().charAt(0) - 97) / 25f)
                                                * 100) + "%");
									}
									else
									{
										Logger.debug("Backing up " + table + "...");
									}
								}
								
								lastTable = table;
							}
						}
						
					}

					// A fresh space-filled buffer is needed because searchAndReplace may have
					// returned a shorter array.
					bytes = new byte[DB_BUFFER_SIZE];
					
					for (int i = 0; i < bytes.length; i++)
					{
						bytes[i] = 32;
					}
					
					lastBytes = bytes;
				}
			}
			catch (Exception ex)
			{
                if (ex instanceof EOFException)
				{
					// The last pass keeps the held-back tail attached, so the final 1024 bytes
					// carried over are written ahead of the partial buffer.
					bytes = searchAndReplace(bytes, REGEX_DEFINER_REMOVE_CRITERIA, true);
					zipOutputStream.write(bytes);

                    //remove the database incomplete flag, which we only placed because
					//if the database dump fails, an exception is thrown and this table is not dropped
                    zipOutputStream.write("\r\nDROP TABLE `database_incomplete_flag`;".getBytes());
				}
				else
				{
					//stop reading, so that the dump ends instead of waiting for its output to be read
					reader.close();

					// A message containing "pipe" comes from the stream to or from the mysqldump
					// process breaking.
					if (String.valueOf(ex.getMessage()).toLowerCase().contains("pipe"))
					{
						String msg =
                                "Error in communicating with MySQL libraries: possible " +
                                        "incompatibility. Make sure this system has MySQL " + MYSQL_COMPATIBLE_VERSION +
                                        " installed in " + dumpFile;
                        Logger.error("Fatal Error: " + msg);
						Logger.error(ex);

						if (!Backup.isSilent)
						{
							JOptionPane.showMessageDialog(Backup.mainFrame,
                                    msg,
                                    "MySQL Version Incompatibility",
                                    JOptionPane.ERROR_MESSAGE);
						}
					}
					else
					{
						Logger.error(ex);
					}
				}

                if (timer != null)
				{
                    timer.stop(60, '.');
				}

                // stderr is read only after stdout has ended, and is read to its end.
                InputStream in = backupProcess.getErrorStream();
                StringBuilder errors = new StringBuilder();
                int c;

                while ((c = in.read()) != -1)
                {
                    errors.append((char) c);
                }

                if (errors.length() > 0)
                {
                    Logger.error("Errors from backup process: " + errors.toString());
                }

                // The exit code decides both the old-file cleanup and the return value below.
                int result = backupProcess.waitFor();

                Logger.debug("Complete: 100%");
                Logger.info("Return value from mysqldump was " + result + (result == 0 ?
                        ", meaning that it exited normally."
                        : ". For a definition of this number, do an Internet search for " +
                        "'windows error codes'."));

                if (lastBytes == null)
				{
					lastBytes = bytes;
				}

                if (lastBytes == null)
				{
					Logger.info("No data was returned from mysqldump.");
				}

                reader.close();
				// The zip is closed and kept on disk whatever the exit code.
				zipOutputStream.closeEntry();
				zipOutputStream.flush();
				zipOutputStream.close();

                try
				{
					// The flag is removed even when mysqldump failed, since the zip holds its own
					// flag table.
					DbBackup.removeBackupIncompleteFlag();

					//only make room for a backup that mysqldump completed
					if (result == 0)
					{
						// Old backups are deleted only after a dump with exit code 0.
						BackupCntl.deleteOldBackupFiles();
					}
				}
				catch (Exception ex0)
				{
					Logger.error(ex0);

					try
					{
						// Second attempt after the first removal threw.
						DbBackup.removeBackupIncompleteFlag();
					}
					catch (Exception ignored)
					{
						ignored.printStackTrace();
					}

					if (String.valueOf(ex0.getMessage()).toLowerCase().contains("pipe"))
					{
						String msg = "Error in communicating with MySQL libraries: possible " +
                                "incompatibility. Make sure this system has MySQL " + MYSQL_COMPATIBLE_VERSION +
                                " installed in " + dumpFile;
                        Logger.error(msg);

						if (!Backup.isSilent)
						{
							JOptionPane.showMessageDialog(Backup.mainFrame,
                                    msg,
                                    "MySQL Version Incompatibility",
                                    JOptionPane.ERROR_MESSAGE);
						}
					}
				}

                if (result != 0)
				{
                    String msg = "Unable to complete database dump. Error code from database: " +
                            result + (errors.length() > 0 ? ". Error returned from process: " +
                            errors.toString() : "");
					
					Logger.error(msg);
					
					if (!Backup.isSilent)
					{
						JOptionPane.showMessageDialog(Backup.mainFrame,
                                msg,
                                "Database Error",
                                JOptionPane.ERROR_MESSAGE);
					}

					return (false);
				}
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);

			//end a dump that was started and release its file
			if (backupProcess != null)
			{
				backupProcess.destroy();
			}

			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch (Exception ignored)
				{
					ignored.printStackTrace();
				}
			}

            try
			{
				DbBackup.removeBackupIncompleteFlag();
			}
			catch (Exception ex2)
			{
				Logger.error(ex2);

                try
				{
					DbBackup.removeBackupIncompleteFlag();
				}
				catch (Exception ignored)
				{
					ignored.printStackTrace();
				}
			}

            // Runtime.exec reports an executable that cannot be started with an IOException
            // starting "Cannot run program".
            if (String.valueOf(ex.getMessage()).startsWith("Cannot run program"))
			{
                String msg =
                        "Error in communicating with MySQL libraries: cannot run program. Make sure " +
                                "this system has MySQL " + MYSQL_COMPATIBLE_VERSION + " installed";
                Logger.error(msg);

				if (!Backup.isSilent)
				{
					JOptionPane.showMessageDialog(Backup.mainFrame,
                            msg,
                            "MySQL Error",
                            JOptionPane.ERROR_MESSAGE);
				}
			}
			else
			{
				Logger.error("File error: " + ex.getMessage());

				if (!Backup.isSilent)
				{
					JOptionPane.showMessageDialog(Backup.mainFrame,
                            "File error: " + ex.getMessage(),
                            "File Error",
                            JOptionPane.ERROR_MESSAGE);
				}
			}

			// Checked separately from the branch above, so a "pipe" message can show both dialogs.
			if (String.valueOf(ex.getMessage()).toLowerCase().contains("pipe"))
			{
				String msg = "Error in communicating with MySQL libraries: possible " +
                        "incompatibility. Make sure this system has MySQL " + MYSQL_COMPATIBLE_VERSION +
                        " installed";
                Logger.error(msg);

				if (!Backup.isSilent)
				{
					JOptionPane.showMessageDialog(Backup.mainFrame,
                            msg,
                            "MySQL Version Incompatibility",
                            JOptionPane.ERROR_MESSAGE);
				}
			}

            return (false);
		}

		Date endTime = new Date(System.currentTimeMillis());
        // The elapsed milliseconds are formatted as a UTC time of day: 90000 ms prints
        // "00h:01m:30s". Durations of 24 hours or more wrap around.
        Date d = new Date(endTime.getTime() - startTime.getTime());

        SimpleDateFormat sdf = new SimpleDateFormat("HH'h':mm'm':ss's'");

        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Logger.info("Backup completed in: " + sdf.format(d));

        //insert the backup entry in the database log
        try
		{
			DbBackup.insertBackupLogEntry(startTime, endTime, zipFile);
		}
		catch (Exception e)
		{
			Logger.warn("Unable to insert entry into backup log table: " + e.getMessage());

            // A missing log table is only warned about; other failures are also logged as errors.
            if (String.valueOf(e.getMessage()).indexOf("doesn't exist") < 0)
			{
				Logger.error(e);
			}
		}

		return (true);
	}

    /**
     * This function approaches searchAndReplace the buffer in an organized manner to make sure
     * the buffer size never has to be increased. Since we're using a buffer, this is necessary
     * If there's the last part
     * of an array at which the search criteria may start and finish, it's remembered until the next
     * time this function executes.
     *
     * @param bytes                    the buffer to search in
     * @param regexCriteria            the regular expression criteria to search for
     * @param leaveLastPartAttached    whether or not to leave the last, possible matching part of
     *                                 the buffer attached
     *                                 (e.g., if the regexCriteria is at the end of
     *                                 "bytes", and is cut off, this method will fail next time it is
     *                                 called unless the last part is attached again next time)
     * @return the buffer, with the criteria replaced
     */
    private static byte[] searchAndReplace(byte[] bytes, String regexCriteria, boolean leaveLastPartAttached)
    {
        // The compiled pattern is cached; a different regex also drops any carried tail, since it
        // belonged to the old search.
        if (pattern == null || !regexCriteria.equals(lastRegex))
        {
            pattern = Pattern.compile(regexCriteria, Pattern.CASE_INSENSITIVE);
            lastRegex = regexCriteria;
            lastBufferExtension = null;
        }

        if (lastBufferExtension != null)
        {
            // Prepending the held-back tail lets a match split across two reads be found whole.
            bytes = joinArrays(lastBufferExtension, bytes);
        }

        int startPos;
        int matchLength;
        String text;
        Matcher matcher;
        boolean containsCriteria = true;

        try
        {
            // Each blanked match turns to spaces and cannot match again, so the loop ends; every
            // match costs a full re-decode of the buffer.
            while (containsCriteria)
            {
                // ISO-8859-1 maps each byte to exactly one char, so match offsets in text are byte
                // offsets in bytes.
                text = new String(bytes, "ISO-8859-1").toLowerCase();
                matcher = pattern.matcher(text);
                containsCriteria = matcher.find();

                if (containsCriteria)
                {
                    matchLength = matcher.end() - matcher.start();
                    startPos = matcher.start();

                    for (int i = 0; i < matchLength; i++)
                    {
                        // Spaces keep the buffer length, so offsets and the carried tail size stay
                        // fixed.
                        bytes[startPos + i] = 32;
                    }
                }
            }

            if (!leaveLastPartAttached)
            {
                lastBufferExtension = new byte[lastBufferExtensionSize];

                // Needs at least 1024 input bytes; a shorter buffer makes this size negative, and
                // the exception is caught and returns null.
                byte[] newBytes = new byte[bytes.length - lastBufferExtension.length];

                for (int i = 0; i < bytes.length - lastBufferExtension.length; i++)
                {
                    newBytes[i] = bytes[i];
                }

                for (int i = 0; i < lastBufferExtension.length; i++)
                {
                    lastBufferExtension[i] = bytes[newBytes.length + i];
                }

                bytes = newBytes;
            }
            else
            {
                // On the final pass nothing is held back, so a later backup starts with no tail.
                lastBufferExtension = null;
            }

            return (bytes);
        }
        catch (Exception ex)
        {
            Logger.error(ex);
            return (null);
        }
    }

    /**
     * Concatenate two byte buffers into one
     *
     * @param array1 first array (will be before the joined array)
     * @param array2 second array (will be after the joined array)
     * @return the newly joined array
     */
    private static byte[] joinArrays(byte[] array1, byte[] array2)
    {
        byte[] newBytes = new byte[array1.length + array2.length];

        for (int i = 0; i < array1.length; i++)
        {
            newBytes[i] = array1[i];
        }

        int array2Iterator = 0;

        for (int i = array1.length; i < array1.length + array2.length; i++)
        {
            newBytes[i] = array2[array2Iterator++];
        }

        return (newBytes);
    }

    /**
     * Retrieve the full path of where the last POSIM database backup was performed
     *
     * @return the full path of the last POSIM database backup
     */
    public static String getLastBackupPath()
    {
        String path = null;

        try
        {
            path = DbBackup.retrieveLastBackupPath();

            Logger.debug("Last backup: " + path);

            if (path != null)
            {
                // Keeps the path up to and including the last separator: "/b/x.zip" gives "/b/". A
                // path with no separator gives "".
                path = path.substring(0, path.lastIndexOf(File.separator) + 1);
                Logger.debug("Last backup path: " + path);
            }
        }
        catch (Exception e)
        {
            Logger.warn("Unable to retrieve path of last backup: " + e.getMessage());

            if (String.valueOf(e.getMessage()).indexOf("doesn't exist") < 0) //mask exception if table doesn't exist
            {
                Logger.error(e);
            }

            path = null;
        }

        return (path);
    }

    /**
     * Deletes old backup files, when the maximum allowed threshold (per preferences) has been exceeded.
     *
     * @throws Exception
     */
    public static void deleteOldBackupFiles() throws Exception
    {
        Integer max = null;

        try
        {
            max = BackupCntl.getMaxBackups();

            if (max == null)
            {
                // With no configured maximum, nothing is deleted.
                Logger.warn("Max backup preference is not configured: Old backups will not be deleted");
                return;
            }
        }
        catch (Exception e)
        {
            Logger.error(e);
        }

        File dir = new File(Backup.backupLocation);

        if (!dir.exists() || !dir.isDirectory())
        {
            return;
        }

        ArrayList<File> files = new ArrayList<File>();

        try
        {
            for (String s : dir.list())
            {
                // Names are appended directly, so backupLocation must end with a separator.
                File f = new File(Backup.backupLocation + s);

                String name = f.getName().toLowerCase();

                // Names must contain both "posimbackup" and the current schema, ignoring case, as
                // getDefaultBackupFileName produces.
                if (!name.contains("posimbackup") || !name.contains(DbBackup.schema.toLowerCase()))
                {
                    //only delete files that appear to be POSIM zipped backup files
                    continue;
                }

                files.add(f);
            }

            class FileCompare implements Comparator<File>
            {
                public int compare(File f1, File f2)
                {
                    // Newest first. Never returns 0, so files with equal timestamps end up in no
                    // fixed order.
                    return(f1.lastModified() < f2.lastModified() ? 1 : -1);
                }
            }

            Collections.sort(files, new FileCompare());

            if (files.size() <= max)
            {
                return;
            }

            Logger.warn("Max backup files of " +  max + " has been exceeded");

            File toDel;

            // Deletes from the oldest end and keeps the first max files: with 7 files and max 5,
            // indexes 6 and 5 are deleted.
            for (int i = files.size() - 1; i >= max; i--)
            {
                toDel = files.get(i);
                Logger.warn("Deleting old backup file: " + toDel.getName());
                Logger.debug(toDel.delete());
            }
        }
        catch (Exception e)
        {
            Logger.error(e);
            return;
        }
    }

    /**
     * Set the maximum number of backups to keep
     *
     * @param maxBackups maximum number of backups to keep
     * @return true if successful, false otherwise
     * @throws Exception
     */
    public static boolean setMaxBackups(int maxBackups) throws Exception
    {
        // Only a positive result from setMaxBackupsToKeep counts as success.
        if(DbBackup.setMaxBackupsToKeep(maxBackups) > 0)
        {
            return(true);
        }
        else
        {
            return(false);
        }
    }

    /**
     * Retrieve the maximum number of backups to keep
     *
     * @return the maximum number of backups to keep
     * @throws Exception
     */
    public static Integer getMaxBackups() throws Exception
    {
        return(DbBackup.retrieveMaxBackupsToKeep());
    }

    /**
     * Retrieve a default POSIM backup file name with the name and date and time of the backup
     *
     * @param schema name of the database
     * @return the file name, as a string
     */
    public static String getDefaultBackupFileName(String schema)
    {
        // kk gives hours 1–24, so midnight prints as 24, and MMM follows the default locale. The
        // name has no extension.
        SimpleDateFormat dtsf = new SimpleDateFormat("ddMMMyyyy-kkmm");
        return("POSIMBackup-" + schema.toUpperCase() + "-" +
                dtsf.format(new Date(System.currentTimeMillis())));
    }
}
