/*
 * Holds one news row's item, owner and timestamp and writes it as a div: a header with the owner's
 * picture, name, the provider's action and time ago, then the provider's content, likes and
 * comments.
 */
package social;

import db.Request;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

import web.HTMLWriter;
import web.Util;

public class NewsItem
{
	protected int m_item_id;
	protected int m_news_id;
	protected int m_person_id;
	protected NewsProvider m_provider;
	protected Request m_request;
	protected Timestamp m_timestamp;
	
	public NewsItem(NewsProvider provider,ResultSet rs,Request request)
	{
		m_provider = provider;
		m_request = request;
		try {
			m_item_id = rs.getInt("item_id");
			m_news_id = rs.getInt("id");
			m_person_id = rs.getInt("_owner_");
			m_timestamp = rs.getTimestamp("_timestamp_");
		}
		catch (SQLException e) { request.abort(e); }
	}

	protected String getAction()
	{
		return m_provider.getItemAction();
	}

	/**
	 * Escapes the five HTML special characters for text and attribute values; null gives null.
	 */
	private static String encode(String text)
	{
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i=0; i<text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * False here, so each news row is its own item; writeItems calls it to fold following rows
	 * into this item.
	 */
	public boolean merge(NewsProvider provider,ResultSet rs)
	{
		return false;
	}
	
	public void write(Calendar now) throws IOException
	{
		HTMLWriter writer = m_request.writer;
		// The id, ni plus the news id, is what fetch_new and replace_news_item look up to replace
		// a shown item.
		writer.write("<div id=\"ni").write(m_news_id).write("\" class=\"news_item\"><div>");
		writeHeader(now,writer);
		m_provider.writeItem(m_item_id,m_request);
		writer.write("</div>");
		Likes.write(m_provider,Integer.toString(m_item_id),m_request);
		Comments.writeComments(m_provider.getTable(),Integer.toString(m_item_id),m_request);
		writer.write("</div>");
	}
	
	protected void writeHeader(Calendar now,HTMLWriter writer) throws IOException
	{
		String person[] = m_request.db.readRow("SELECT first,last,picture FROM people WHERE id="+m_person_id);
		writer.write("<div class=\"news_item_header\">");
		if (person != null)
		{
			// The menu chevron appears only to the owner and only if the provider allows editing
			// or deleting; the two booleans tell item_popup which entries to offer.
			if (m_person_id == m_request.getUser().getId() &&
				(m_provider.canDelete() || m_provider.canEdit()))
				writer.setAttribute("onclick","item_popup(this,"+m_news_id+
					(m_provider.canEdit() ? ",true" : ",false")+
					(m_provider.canDelete() ? ",true" : ",false")+");return false;")
					.icon("chevron-down");
			if (person[2] != null)
				writer.write("<img src=\""+m_request.getContext()+"/people/"+m_person_id+"/"+encode(person[2])+"\" />");
		}
		writer.write("<div style=\"display:inline-block;vertical-align:middle;\">");
		writer.write("<h5 style=\"color:inherit;\">");
		if (person != null)
			writer.write("<span class=\"news_item_person\">").write(encode(Util.join(" ",person[0],person[1]))).write(
				"</span> ");
		String action = getAction();
		if (action != null)
			writer.write(action);
		writer.write("</h5>");
		writer.writeTimeAgo(m_timestamp,now);
		writer.write("</div></div>");
	}
}
