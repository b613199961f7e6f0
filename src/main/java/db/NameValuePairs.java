/*
 * Ordered map from column names to text values. It serves both as a row read from the database and
 * as the values to write. DBConnection.insert and update read m_pairs directly, so their column
 * list and bound values come out in the same order.
 */
package db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public class NameValuePairs
{
	/**
	 * Setting a name that is already present replaces its value but keeps its place in the order.
	 */
	final Map<String,String> m_pairs = new LinkedHashMap<String,String>();

	public NameValuePairs()
	{
	}

	// the current row of rs
	NameValuePairs(ResultSet rs) throws SQLException
	{
		// Each column's name becomes a key with its value as text; a SQL NULL becomes null.
		for (int i=1; i<=rs.getMetaData().getColumnCount(); i++)
			set(rs.getMetaData().getColumnName(i), rs.getString(i));
	}

	public void clear()
	{
		m_pairs.clear();
	}

	public boolean containsName(String name)
	{
		return m_pairs.containsKey(name);
	}

	public String getString(String name)
	{
		return m_pairs.get(name);
	}

	public void set(String name, int value)
	{
		set(name, Integer.toString(value));
	}

	public void set(String name, String value)
	{
		m_pairs.put(name, value);
	}

	public void set_timestamp_()
	{
		set("_timestamp_", new Timestamp(System.currentTimeMillis()).toString());
	}
}
