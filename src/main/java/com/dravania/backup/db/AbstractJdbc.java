package com.dravania.backup.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Purpose: Super class for JDBC operations. Contains common methods and functionality.
 */
abstract class AbstractJdbc
{
	/**
	 * Unused while false; it only gates debug output.
	 */
	private static final boolean DEBUG = false;
	static Connection conn			= null;
	static DbUtil dbUtil			= new DbUtil();
	private static boolean autoConnect = false;
	static Thread connectionThread	= null;
	/**
	 * Database name appended to the JDBC URL on the next openConnection(); BackupCntl.setDbSchema
	 * replaces it.
	 */
	static String schema 	        = "information_schema";
	
	// reentrant lock that ignores repeated locks and unlocks from threads that don't hold it
	private static Lock connectionLock = new ReentrantLock(){
		
		private static final long serialVersionUID = 1L;

		@Override
		public void lock() {
			// A second lock() by the holder returns without raising the hold count, so one
			// unlock() fully releases it.
			if(super.isHeldByCurrentThread())
				return;
			super.lock();
		}

		@Override
		public void unlock() {
			// Unlike ReentrantLock, unlock() from a thread not holding the lock returns quietly
			// instead of throwing IllegalMonitorStateException.
			if(!super.isHeldByCurrentThread())
				return;
			super.unlock();
		}
		
	};

	/**
	 * Open a new connection to the database.
	 * @throws Exception 
	 */
	public static void openConnection() throws Exception 
	{
		connectionLock.lock();

		//open the connection
		Class.forName("com.mysql.jdbc.Driver").newInstance();
		// A connection attempt gives up after 5 seconds.
		DriverManager.setLoginTimeout(5);
		Properties p = new Properties();

		p.put("user", "root");
		p.put("password", "<db-password>");

		String url = "jdbc:mysql://127.0.0.1:13306/" + schema;
		conn = DriverManager.getConnection(url, p);
		// With auto-commit off, changes are kept only after commitChanges().
		conn.setAutoCommit(false);
	}

	
	static void autoConnect() throws Exception {
		connectionLock.lock();

		if (conn == null)
		{
			// Marks this connection as opened on demand, so autoCommit() and closeAutoConnect()
			// act only on it.
			autoConnect = true;
			openConnection();
		}

	}

	/**
	 * Close the current connection to the database, if there is one.
	 * @throws Exception 
	 */
	public static void closeConnection() throws Exception
	{
		connectionLock.lock();		
		autoConnect = false;
		if (conn != null)
		{
			try
			{
				conn.close();
			}
			catch (Exception e) { }
		}
		conn = null;
		connectionLock.unlock();
	}

	/**
	 * Commit changes to the database.
	 * @throws Exception 
	 */
	public static void commitChanges() throws Exception 
	{
		connectionLock.lock();
		
		conn.commit();
	}

	/**
	 * Rollback an uncommitted transaction.
	 * @throws Exception 
	 */
	public static void rollbackChanges() throws Exception 
	{
		connectionLock.lock();
		conn.rollback();
	}
	
	static void autoCommit() throws Exception {
		
		connectionLock.lock();

		if (conn != null) {
			if(autoConnect)
				commitChanges();
		}
		
	}
	
	
static boolean isAutoConnect() {
		
		return autoConnect; 
	}
	
	static boolean isConnected() {
		if( conn != null) {
			
			return true;
		} else {
			return false;
		}
	}

	static void closeAutoConnect() throws Exception {

		connectionLock.lock();
		
		if (conn != null) {
			
			if (autoConnect) {
				
				closeConnection();
				autoConnect = false;
			}
		}
		
	}
  
}
