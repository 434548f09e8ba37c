/*
 * Checks DbUtil against the live server. mapResultSetToCollection must pass each column to Item's
 * setter in the type that setter takes, and escape and likeEscape must keep quotes, backslashes
 * and wildcards literal.
 */
package com.dravania.backup.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

import com.dravania.TestDb;

public class DbUtilTest {

	public static class Item {
		Boolean active;
		Character grade;
		char size;
		Integer stock;
		BigInteger serial;
		byte[] code;

		public void setActive(Boolean value) { active = value; }
		public void setGrade(Character value) { grade = value; }
		public void setSize(char value) { size = value; }
		public void setStock(Integer value) { stock = value; }
		public void setSerial(BigInteger value) { serial = value; }
		public void setCode(byte[] value) { code = value; }
	}

	@Test
	public void columnsReachWrapperAndOtherSettersAndNullStaysNull() throws Exception {
		// Row one gives NULL to the Integer and BigInteger setters and a binary literal to byte[].
		// Row two gives NULL to Boolean and Character, plus 12345678901234567890, which is above
		// Long.MAX_VALUE (9223372036854775807) and arrives as a DECIMAL that must reach the
		// BigInteger setter.
		try (Connection conn = TestDb.connect(); ResultSet rs = conn.createStatement().executeQuery(
				"SELECT TRUE AS active, 'B' AS grade, 'M' AS size, NULL AS stock, NULL AS serial, x'0102' AS code"
				+ " UNION ALL SELECT NULL, NULL, 'S', 4, 12345678901234567890, NULL")) {
			Object[] items = new DbUtil().mapResultSetToCollection(Item.class, rs).toArray();
			Item first = (Item) items[0], second = (Item) items[1];
			assertEquals(Boolean.TRUE, first.active);
			assertEquals(Character.valueOf('B'), first.grade);
			assertEquals('M', first.size);
			assertNull(first.stock);
			assertNull(first.serial);
			assertArrayEquals(new byte[] { 1, 2 }, first.code);
			assertNull(second.active);
			assertNull(second.grade);
			assertEquals(Integer.valueOf(4), second.stock);
			assertEquals(new BigInteger("12345678901234567890"), second.serial);
		}
	}

	@Test
	public void escapedTextStaysOneLiteral() throws Exception {
		// Left unescaped, the quote would end the literal and the backslashes would start escape
		// sequences.
		String text = "C:\\POSIM\\' OR '1";
		assertEquals(text, TestDb.query("SELECT '" + DbUtil.escape(text) + "'"));
		String pattern = "a\\%_";
		// LIKE gives 1 only when the backslash, % and _ of the pattern match themselves rather
		// than acting as wildcards.
		assertEquals("1", TestDb.query("SELECT '" + DbUtil.escape(pattern) + "' LIKE '" + DbUtil.likeEscape(pattern) + "'"));
	}
}
