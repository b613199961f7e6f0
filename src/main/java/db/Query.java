/*
 * Builds SELECT statement text from its parts, with andWhere and setLimit refining it before
 * toString.
 */
package db;

public class Query
{
	private String m_columns;
	private String m_from;
	/**
	 * 0 means no LIMIT clause.
	 */
	private int m_limit;
	private String m_order_by;
	private String m_where;

	public Query(String columns, String from, String where)
	{
		this(columns, from, where, null);
	}

	public Query(String columns, String from, String where, String order_by)
	{
		m_columns = columns;
		m_from = from;
		m_where = where;
		m_order_by = order_by;
	}

	public Query andWhere(String where)
	{
		// Where "a=1" followed by andWhere("b=2") gives "(a=1) AND (b=2)"; the parentheses keep an
		// OR inside either part from spanning both.
		m_where = m_where == null ? where : "(" + m_where + ") AND (" + where + ")";
		return this;
	}

	public Query setLimit(int limit)
	{
		m_limit = limit;
		return this;
	}

	@Override
	public String toString()
	{
		// new Query("*","notes","id=7","id").setLimit(1) gives SELECT * FROM notes WHERE id=7
		// ORDER BY id LIMIT 1.
		return "SELECT " + m_columns + " FROM " + m_from + (m_where == null ? "" : " WHERE " + m_where) +
			(m_order_by == null ? "" : " ORDER BY " + m_order_by) + (m_limit == 0 ? "" : " LIMIT " + m_limit);
	}
}
