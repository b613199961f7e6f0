package db;

import java.sql.JDBCType;

public class JDBCColumn
{
	public String name;
	final String m_type;

	public JDBCColumn(String name, int type)
	{
		this(name, type, 0);
	}

	// size 0: no limit
	public JDBCColumn(String name, int type, int size)
	{
		this.name = name;
		m_type = JDBCType.valueOf(type).getName() + (size > 0 ? "(" + size + ")" : "");
	}

	public JDBCColumn(String name, String referenced_table)
	{
		this.name = name;
		m_type = "INTEGER REFERENCES " + referenced_table;
	}

	// no column of this framework is given a default
	public String getDefaultValue()
	{
		return null;
	}
}
