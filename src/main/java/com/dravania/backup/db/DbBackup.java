/*
 * Runs the backup's SQL on the JDBC connection held by AbstractJdbc. queryFirstColumn and update
 * wrap each call in autoConnect and closeAutoConnect, and prepare binds the parameters in order.
 * The package methods read facts about the server and the current schema, create and drop the
 * database_incomplete_flag table, log finished backups in backupLog and keep the number of backups
 * to keep in the preferences table.
 */
package com.dravania.backup.db;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Purpose: JDBC operations of the POSIM backup, run against the schema set by BackupCntl.setDbSchema.
 */
class DbBackup extends AbstractJdbc
{
	private static final String MAX_BACKUPS_PREF_KEY = "MAX_BACKUPS_TO_KEEP";

	/**
	 * Prepare a statement on the open connection, with its parameters set in order.
	 * @throws Exception 
	 */
	private static PreparedStatement prepare(String sql, Object... params) throws Exception
	{
		PreparedStatement statement = conn.prepareStatement(sql);

		for (int i = 0; i < params.length; i++)
		{
			// JDBC parameter indexes start at 1, so params[0] fills the first ?.
			statement.setObject(i + 1, params[i]);
		}
		return statement;
	}

	/**
	 * Run a query and return the first column of every row.
	 * @throws Exception 
	 */
	private static ArrayList<Object> queryFirstColumn(String sql, Object... params) throws Exception
	{
		try
		{
			autoConnect();

			ArrayList<Object> values = new ArrayList<Object>();
			ResultSet rs = prepare(sql, params).executeQuery();

			while (rs.next())
			{
				values.add(rs.getObject(1));
			}
			return values;
		}
		finally
		{
			// Runs even when the query throws, so each autoConnect is matched by a
			// closeAutoConnect.
			closeAutoConnect();
		}
	}

	/**
	 * Run a statement that changes the database and commit it.
	 * @return the number of rows changed
	 * @throws Exception 
	 */
	private static int update(String sql, Object... params) throws Exception
	{
		try
		{
			autoConnect();

			int rows = prepare(sql, params).executeUpdate();
			// Commits straight after the change. The finally block then runs closeAutoConnect
			// whether or not either step throws.
			autoCommit();
			return rows;
		}
		finally
		{
			closeAutoConnect();
		}
	}

	static ArrayList<String> retrieveAvailableDatabaseNames() throws Exception
	{
		ArrayList<String> names = new ArrayList<String>();

		for (Object name : queryFirstColumn("SHOW DATABASES"))
		{
			names.add((String) name);
		}
		return names;
	}

	static Timestamp retrieveCurrentDate() throws Exception
	{
		// NOW() always yields one row, so get(0) holds the database server's clock rather than
		// this machine's.
		return (Timestamp) queryFirstColumn("SELECT NOW()").get(0);
	}

	static boolean isPosimDb() throws Exception
	{
		// Only the schema name is bound. The result is true when the current schema has a table
		// named dbversion, which marks it as a program database.
		return !queryFirstColumn("SELECT table_name FROM information_schema.tables WHERE table_schema = ?" +
				" AND table_name = 'dbversion'", schema).isEmpty();
	}

	static int retrievePosimDbVersion() throws Exception
	{
		// Reads the first row of dbversion. An empty table makes get(0) throw
		// IndexOutOfBoundsException.
		return ((Number) queryFirstColumn("SELECT version FROM dbversion").get(0)).intValue();
	}

	static void createBackupIncompleteFlag() throws Exception
	{
		// IF NOT EXISTS lets the call pass without error when the flag table is already there.
		update("CREATE TABLE IF NOT EXISTS database_incomplete_flag (id tinyint)");
	}

	static void removeBackupIncompleteFlag() throws Exception
	{
		update("DROP TABLE IF EXISTS database_incomplete_flag");
	}

	static void insertBackupLogEntry(java.sql.Date start, java.sql.Date end, File zipFile) throws Exception
	{
		// setObject binds a java.sql.Date as SQL DATE, which would drop the time of day, so both
		// dates are turned into Timestamps first.
		update("INSERT INTO backupLog (start_time, end_time, file_path) VALUES (?, ?, ?)",
				new Timestamp(start.getTime()), new Timestamp(end.getTime()), zipFile.getAbsolutePath());
	}

	static String retrieveLastBackupPath() throws Exception
	{
		ArrayList<Object> paths = queryFirstColumn("SELECT file_path FROM backupLog ORDER BY id DESC LIMIT 1");
		// The highest id is the latest entry. An empty log gives null.
		return paths.isEmpty() ? null : (String) paths.get(0);
	}

	static int setMaxBackupsToKeep(int maxBackups) throws Exception
	{
		// maxBackups is an int, so only digits and a minus sign reach the SQL text. When pref_key
		// is a unique key, REPLACE overwrites an existing row, and the returned count then
		// includes the deleted row as well as the inserted one.
		return update("REPLACE INTO preferences (pref_key, pref_value) VALUES ('" + MAX_BACKUPS_PREF_KEY +
				"', '" + maxBackups + "')");
	}

	static Integer retrieveMaxBackupsToKeep() throws Exception
	{
		ArrayList<Object> values = queryFirstColumn("SELECT pref_value FROM preferences WHERE pref_key = '" +
				MAX_BACKUPS_PREF_KEY + "'");
		// The value is stored as text. null means the key is absent, and text that is not an
		// integer makes Integer.valueOf throw NumberFormatException.
		return values.isEmpty() ? null : Integer.valueOf((String) values.get(0));
	}
}
