/*
 * Wraps one JDBC connection and turns table names, column lists and where clauses given as text
 * into SQL for creating tables, inserting, updating, deleting and looking up rows. Values passed
 * separately go through prepare, which binds them to the statement's ? markers in order. Each
 * SQLException is rethrown as a RuntimeException, so callers handle no checked exceptions. readRow
 * and the lookups return null when no row matches, and readRowsObjects returns an empty list. The
 * select methods return an open ResultSet, and their callers close it through
 * rs.getStatement().close().
 */
package db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class DBConnection
{
	/**
	 * The single connection that every method uses, opened in the constructor.
	 */
	private Connection m_connection;

	public DBConnection(String url)
	{
		Properties properties = new Properties();
		// strings go untyped, so that ids and times written as text land in INTEGER and TIMESTAMP columns
		properties.setProperty("stringtype", "unspecified");
		try
		{
			// A failed connection throws out of the constructor, so no DBConnection is built
			// without one.
			m_connection = DriverManager.getConnection(url, properties);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void createManyTable(String one, String many, String columns)
	{
		// For one "people", many "notes" and columns "text VARCHAR" this runs CREATE TABLE IF NOT
		// EXISTS notes(id SERIAL PRIMARY KEY,people_id INTEGER REFERENCES people ON DELETE
		// CASCADE,text VARCHAR), so deleting a people row also deletes its notes.
		execute("CREATE TABLE IF NOT EXISTS " + many + "(id SERIAL PRIMARY KEY," + one + "_id INTEGER REFERENCES " + one + " ON DELETE CASCADE," + columns + ")");
	}

	public void createManyTable(String one, String many, String columns, String owner_table, boolean timestamp)
	{
		// Adds an _owner_ column, which Views.insert fills and RecordOwnerAccessPolicy checks,
		// and, if timestamp is true, a _timestamp_ column that defaults to now().
		createManyTable(one, many, columns + ",_owner_ INTEGER REFERENCES " + owner_table + (timestamp ? ",_timestamp_ TIMESTAMP DEFAULT now()" : ""));
	}

	public void delete(String table, String where)
	{
		execute("DELETE FROM " + table + " WHERE " + where);
	}

	/**
	 * Each value binds to the next ? in order, and the try-with-resources closes the statement.
	 */
	void execute(String sql, Object... values)
	{
		try (PreparedStatement statement = prepare(sql, values))
		{
			statement.execute();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public JDBCTable getTable(String name, boolean create)
	{
		if (create)
			execute("CREATE TABLE IF NOT EXISTS " + name + "(id SERIAL PRIMARY KEY)");
		return new JDBCTable(name);
	}

	public int insert(String table, NameValuePairs name_value_pairs)
	{
		int n = name_value_pairs.m_pairs.size();
		// With pairs {a=1,b=2}, n is 2 and the SQL is INSERT INTO t(a,b) VALUES(?,?) RETURNING id.
		// keySet and values walk the LinkedHashMap in the same order, so each value binds to its
		// own column. RETURNING id gives readRow a row to read. With no pairs, n - 1 is -1 and
		// String.repeat throws IllegalArgumentException.
		String[] row = readRow("INSERT INTO " + table + "(" + String.join(",", name_value_pairs.m_pairs.keySet()) + ") VALUES(?" + ",?".repeat(n - 1) + ") RETURNING id",
			name_value_pairs.m_pairs.values().toArray());
		// The one column of the returned row is the new id, read as text.
		return Integer.parseInt(row[0]);
	}

	public Date lookupDate(Query query)
	{
		List<Object[]> rows = readRowsObjects(query);
		// Only the first column of the first row is used, and it is cast to java.util.Date.
		return rows.isEmpty() ? null : (Date)rows.get(0)[0];
	}

	public int lookupInt(Query query, int default_value)
	{
		String value = lookupString(query);
		// No row and a SQL NULL both yield default_value.
		return value == null ? default_value : Integer.parseInt(value);
	}

	public String lookupString(Query query)
	{
		String[] row = readRow(query.toString());
		return row == null ? null : row[0];
	}

	public String lookupString(String table, String column, String where)
	{
		return lookupString(new Query(column, table, where));
	}

	private PreparedStatement prepare(String sql, Object... values) throws SQLException
	{
		PreparedStatement statement = m_connection.prepareStatement(sql);
		// JDBC parameter indexes start at 1.
		for (int i=0; i<values.length; i++)
			statement.setObject(i + 1, values[i]);
		return statement;
	}

	public String[] readRow(String sql, Object... values)
	{
		try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery())
		{
			// Returns null, not an empty array, when no row matches.
			if (!rs.next())
				return null;
			String[] row = new String[rs.getMetaData().getColumnCount()];
			for (int i=0; i<row.length; i++)
				row[i] = rs.getString(i + 1);
			return row;
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public List<Object[]> readRowsObjects(Query query)
	{
		List<Object[]> rows = new ArrayList<Object[]>();
		try (PreparedStatement statement = prepare(query.toString()); ResultSet rs = statement.executeQuery())
		{
			while (rs.next())
			{
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i=0; i<row.length; i++)
					row[i] = rs.getObject(i + 1);
				rows.add(row);
			}
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		return rows;
	}

	public boolean rowExists(String table, String where)
	{
		// SELECT 1 returns a row for each match, and only whether readRow found one matters.
		return readRow("SELECT 1 FROM " + table + " WHERE " + where) != null;
	}

	public ResultSet select(Query query)
	{
		return select(query.toString());
	}

	public ResultSet select(String sql)
	{
		try
		{
			// The statement stays open with its ResultSet. Closing that statement also closes the
			// set.
			return m_connection.createStatement().executeQuery(sql);
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void update(String table, NameValuePairs name_value_pairs, String where)
	{
		// With pairs {name=x,size=3} and where "id=7" the SQL is UPDATE t SET name=?,size=? WHERE
		// id=7, and the values bind in map order.
		execute("UPDATE " + table + " SET " + String.join("=?,", name_value_pairs.m_pairs.keySet()) + "=? WHERE " + where, name_value_pairs.m_pairs.values().toArray());
	}

	public void update(String table, String set, String where)
	{
		// set is raw SQL text such as "a=1,b=2".
		execute("UPDATE " + table + " SET " + set + " WHERE " + where);
	}
}
