package com.dravania;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Statements run on the stand-in database server that stubs/start-db.sh starts.
 */
public class TestDb {

	public static void run(String... statements) throws SQLException {
		// Each call opens and closes its own connection; the statements run in order and the first
		// failure stops the rest.
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		}
	}

	/** The first column of the first row, or null when there is no row. */
	public static String query(String sql) throws SQLException {
		try (Connection conn = connect(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	public static Connection connect() throws SQLException {
		// Connects to the mysql schema, so tests name other schemas in their SQL.
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:13306/mysql", "root", "<db-password>");
	}
}
