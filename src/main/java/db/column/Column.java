/*
 * Default column: writes a text input holding the row's value and reads the request parameter of
 * the same name. FileColumn and the column from RecordOwnerAccessPolicy.getColumn override both
 * methods.
 */
package db.column;

import java.io.IOException;

import db.NameValuePairs;
import db.Request;
import db.View;
import web.HTMLWriter;

public class Column
{
	private String m_display_name;
	protected String m_name;

	public Column(String name)
	{
		m_name = name;
		m_display_name = name;
	}

	public String getDisplayName()
	{
		return m_display_name;
	}

	public String getName()
	{
		return m_name;
	}

	public void readInput(NameValuePairs name_value_pairs, Request request) throws IOException
	{
		String value = request.getParameter(m_name);
		// A missing parameter leaves the pair unset, so an update keeps the stored value and an
		// insert leaves the column to the database.
		if (value != null)
			name_value_pairs.set(m_name, value);
	}

	public Column setDisplayName(String display_name)
	{
		m_display_name = display_name;
		return this;
	}

	public void writeInput(View view, Request request) throws IOException
	{
		// The value is escaped for HTML before it is written.
		request.writer.write("<input class=\"form-control\" name=\"" + m_name + "\" value=\"").write(HTMLWriter.escape(view.data().getString(m_name))).write("\">");
	}
}
