/*
 * Maps each row of a ResultSet onto a new instance of a given class by calling that class's public
 * one-argument void setters, and offers escaping helpers for SQL string literals.
 * mapResultSetToCollection gathers candidate setters with getMethodMap, turns each column name
 * into a setter name with translateColumnToSetter, and stores each matched column in a
 * ColumnMethodMap. It then builds one bean per row, and getData reads each matched column in the
 * form the setter's parameter type needs before invoking it. Columns with no matching setter are
 * logged and skipped.
 */
package com.dravania.backup.db;

import com.dravania.backup.util.Logger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

/**
 * Class used to map a <code>ResultSet</code> to a <code>Collection</code> of
 * instances for a given <code>Class</code>
 *
 */
class DbUtil
{
	/**
	 * getMethodMap loops while i <= maxParents, so a value of 1 scans the class itself plus one
	 * direct superclass.
	 */
	private static final int MAX_PARENTS = 1;

	public static final boolean DEBUG = false;

	/**
	 * Escapes a string to be MySQL-compliant
	 *
	 * @param str
	 * @return
	 */
	public static String escape(String str)
	{
		// Backslashes are doubled and single quotes doubled, so a'b\c becomes a''b\\c.
		return str.replace("\\", "\\\\").replaceAll("'", "''");
	}

	/**
	 * Escapes a string to be MySQL-compliant, as well as escaping wildcards
	 * ( '%' and '_' )
	 *
	 * @param str
	 * @return
	 */
	public static String likeEscape(String str)
	{
		// In a replaceAll replacement string a backslash is itself an escape, so the source text
		// "\\\\%" emits one backslash before the wildcard: 50%_off becomes 50\%\_off.
		String retVal = escape(str);
		// escape single quotes
		retVal = retVal.replaceAll("%", "\\\\%");
		// escape % wildcard
		retVal = retVal.replaceAll("_", "\\\\_");
		// escape _ wildcard
		return retVal;
	}

	/**
	 * The cursor must sit before the first row, because the first next() call here moves onto it;
	 * a cursor already on a row would skip that row. With no rows an empty list comes back.
	 */
	public Collection mapResultSetToCollection(
			Class cls, ResultSet rs)
			throws Exception
	{
		long start = System.currentTimeMillis();

		int recCount = 0;

		if (cls == null || rs == null)
		{
			throw new IllegalArgumentException("invalid argument");
		}

		Collection retVal = new ArrayList();

		// This call consumes the first row, which the do-while below reads before it advances
		// again.
		if (!rs.next())
		{
			return retVal;
		}

		HashMap<String, Method> methodMap = getMethodMap(cls, DbUtil.MAX_PARENTS);

		ResultSetMetaData rsmd = rs.getMetaData();
		ArrayList<ColumnMethodMap> colMethodMappingArr = new ArrayList<ColumnMethodMap>();

		// assemble a mapping of columns to methods

		for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
		{
			String columnName = rsmd.getColumnName(i);
			int columnType = rsmd.getColumnType(i);

			// For example ORDER_ID becomes setOrderId; matching is by exact name, so the setter
			// must use that casing.
			String setterName = translateColumnToSetter(columnName);

			Method method = methodMap.get(setterName);

			if (method == null)
			{
				Logger.warn("No setter \"" + setterName + "\" was found for the column \"" + columnName + "\" in the class " + cls.getName());
				// warn that there is no implementation in the object
			}
			else
			{
				// we have found the column's setter method
				ColumnMethodMap cmm = new ColumnMethodMap();

				cmm.setColumnIndex(i);
				cmm.setColumnName(columnName);
				cmm.setColumnType(columnType);
				cmm.setMethod(method);

				colMethodMappingArr.add(cmm);
			}
		}

		do
		{
			// getConstructor needs a public no-argument constructor, otherwise
			// NoSuchMethodException ends the whole mapping.
			Object bean = cls.getConstructor().newInstance();

			for (ColumnMethodMap cmm : colMethodMappingArr)
			{
				getData(cmm, bean, rs);
			}

			retVal.add(bean);

			recCount++;
		}
		while (rs.next());

		Logger.debug("Mapped " + recCount + " records in " + (System.currentTimeMillis() - start) + "ms");

		return retVal;
	}

	/**
	 * Pairs a column's position, name and JDBC type with its setter, computed once per result set
	 * and reused for every row.
	 */
	private class ColumnMethodMap
	{
		private Method method;
		private String columnName;
		private int columnIndex;
		private int columnType;

		public Method getMethod()
		{
			return method;
		}

		public void setMethod(Method value)
		{
			method = value;
		}

		public String getColumnName()
		{
			return columnName;
		}

		public void setColumnName(String value)
		{
			columnName = value;
		}

		public int getColumnIndex()
		{
			return columnIndex;
		}

		public void setColumnIndex(int value)
		{
			columnIndex = value;
		}

		public int getColumnType()
		{
			return columnType;
		}

		public void setColumnType(int value)
		{
			columnType = value;
		}

		public String getMethodName()
		{
			return method == null ? "null" : method.getName();
		}

		public Class getArgClass()
		{
			// getMethodMap admits only one-parameter methods, so index 0 is that single
			// parameter's type.
			return method == null ? null : method.getParameterTypes()[0];
		}
	}

	/**
	 * pulls a data element from a <code>ResultSet</code>
	 * @param cmm - the destination method and column specifics
	 * @param rs - the <code>ResultSet</code> to read from
	 * @param object - the instance in which to set the retrieved data instance
	 * @throws Exception
	 */
	private void getData(ColumnMethodMap cmm, Object object, ResultSet rs) throws Exception
	{
		// Types are compared exactly, so a setter taking java.sql.Date falls through to the
		// getObject branch, not the java.util.Date one.
		Class type = cmm.getArgClass();
		Method method = cmm.getMethod();
		int columnIndex = cmm.getColumnIndex();

		Object[] args = new Object[1];

		if (type.equals(boolean.class) || type.equals(Boolean.class))
		{
			args[0] = rs.getBoolean(columnIndex);
		}
		else if (type.equals(char.class) || type.equals(Character.class))
		{
			String value = rs.getString(columnIndex);
			// A NULL or empty text column gives the char '\0'; otherwise only the first character
			// is kept.
			args[0] = value == null || value.isEmpty() ? '\0' : value.charAt(0);
		}
		else if (type.equals(byte.class))
		{
			args[0] = rs.getByte(columnIndex);
		}
		else if (type.equals(short.class))
		{
			args[0] = rs.getShort(columnIndex);
		}
		else if (type.equals(int.class))
		{
			args[0] = rs.getInt(columnIndex);
		}
		else if (type.equals(long.class))
		{
			args[0] = rs.getLong(columnIndex);
		}
		else if (type.equals(float.class))
		{
			args[0] = rs.getFloat(columnIndex);
		}
		else if (type.equals(double.class))
		{
			args[0] = rs.getDouble(columnIndex);
		}
		else if (type.equals(String.class))
		{
			args[0] = rs.getString(columnIndex);
		}
		else if (type.equals(Date.class))
		{
			args[0] = rs.getDate(columnIndex);
		}
		else if (type.equals(Timestamp.class))
		{
			args[0] = rs.getTimestamp(columnIndex);
		}
		else if (type.equals(Time.class))
		{
			args[0] = rs.getTime(columnIndex);
		}
		else if (type.equals(Byte.class))
		{
			args[0] = rs.getByte(columnIndex);
		}
		else if (type.equals(Short.class))
		{
			args[0] = rs.getShort(columnIndex);
		}
		else if (type.equals(Integer.class))
		{
			args[0] = rs.getInt(columnIndex);
		}
		else if (type.equals(Long.class))
		{
			args[0] = rs.getLong(columnIndex);
		}
		else if (type.equals(Float.class))
		{
			args[0] = rs.getFloat(columnIndex);
		}
		else if (type.equals(Double.class))
		{
			args[0] = rs.getDouble(columnIndex);
		}
		else if (type.equals(BigDecimal.class))
		{
			args[0] = rs.getBigDecimal(columnIndex);
		}
		else if (type.equals(BigInteger.class))
		{
			// The column is read as text and parsed, so a value such as 12.5 throws
			// NumberFormatException.
			String value = rs.getString(columnIndex);
			args[0] = value == null ? null : new BigInteger(value);
		}
		else if (type.equals(Clob.class))
		{
			args[0] = rs.getClob(columnIndex);
		}
		else if (type.equals(Blob.class))
		{
			args[0] = rs.getBlob(columnIndex);
		}
		else
		{
			// A parameter type that String can be assigned to, such as Object or CharSequence,
			// gets the column as text; any other type gets the driver's own object for the column.
			args[0] = type.isAssignableFrom(String.class) ? rs.getString(columnIndex) : rs.getObject(columnIndex);
		}

		// a NULL column reaches a wrapper setter as null, not as the primitive getter's zero
		if (!type.isPrimitive() && rs.wasNull())
		{
			args[0] = null;
		}

		// The single argument is passed by reflection; invoke throws IllegalArgumentException if
		// its type does not fit the parameter.
		method.invoke(object, args);
	}

	/**
	 *
	 * @param cls - the class to look through
	 * @return a HashMap containing the found setters
	 */
	private HashMap<String, Method> getMethodMap(Class cls, int maxParents)
	{
		HashMap<String, Method> retVal = new HashMap<String, Method>();

		int i = 0;

		// Stops early when getSuperclass returns null, for instance past Object.
		while (i <= maxParents && cls != null)
		{
			Method[] declaredMethods = cls.getDeclaredMethods();

			for (Method method: declaredMethods)
			{
				// Keeps public, void, one-argument methods whose name starts with "set", keyed by
				// name.
				if (method.getReturnType() == void.class &&
						method.getParameterTypes().length == 1 &&
						method.getName().substring(0, 3).equals("set") &&
						Modifier.toString(method.getModifiers()).contains("public"))
				{
					retVal.put(method.getName(), method);
				}
			}

			cls = cls.getSuperclass();
			i++;
		}

		return retVal;
	}

	private String translateColumnToSetter(String columnName) throws SQLException
	{
		String retVal = "";

		// Lowercasing first means CUSTOMER_NAME and customer_name both yield setCustomerName;
		// empty pieces from doubled or leading underscores are skipped below.
		String[] parts = columnName.toLowerCase().split("_");

		if (parts != null && parts.length > 0)
		{
			retVal += "set";

			for (int i = 0; i < parts.length; i++)
			{
				String part = parts[i];

				if (part.length() > 0)
				{
					retVal += part.substring(0, 1).toUpperCase();

					if (part.length() > 1)
					{
						retVal += part.substring(1, part.length());
					}
				}
			}

			return retVal;
		}
		else
		{
			// Reached when the split gives no pieces, as for a column named only "_".
			throw new SQLException("Invalid Column Name: " + columnName);
		}
	}
}
