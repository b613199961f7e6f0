/*
 * Brings a live table in line with a column definition. A definition is built with the public
 * constructor and add, then passed to the JDBCTable that DBConnection.getTable returns.
 * createMissingColumns adds the definition's columns that the table lacks, and dropExtraColumns
 * removes the table's columns, other than id, that the definition lacks.
 */
package db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class JDBCTable
{
	/**
	 * Used only when this instance is a definition; the instance from getTable leaves it empty.
	 */
	private List<JDBCColumn> m_columns = new ArrayList<JDBCColumn>();
	private String m_name;

	public JDBCTable()
	{
	}

	JDBCTable(String name)
	{
		m_name = name;
	}

	public JDBCTable add(JDBCColumn column)
	{
		m_columns.add(column);
		return this;
	}

	public JDBCTable createMissingColumns(JDBCTable table_def, DBConnection db)
	{
		for (JDBCColumn column: table_def.m_columns)
			db.execute("ALTER TABLE " + m_name + " ADD COLUMN IF NOT EXISTS " + column.name + " " + column.m_type);
		return this;
	}

	public void dropExtraColumns(JDBCTable table_def, DBConnection db)
	{
		// LIMIT 0 returns no rows, only the column metadata.
		ResultSet rs = db.select("SELECT * FROM " + m_name + " LIMIT 0");
		try
		{
			ResultSetMetaData meta_data = rs.getMetaData();
			for (int i=1; i<=meta_data.getColumnCount(); i++)
			{
				String name = meta_data.getColumnName(i);
				// id is kept even though definitions do not list it.
				if (!name.equals("id") && table_def.m_columns.stream().noneMatch(column -> column.name.equals(name)))
					db.execute("ALTER TABLE " + m_name + " DROP COLUMN " + name);
			}
			// Closing the statement also closes rs.
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
	}
}
