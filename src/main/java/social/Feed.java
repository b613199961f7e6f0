package social;

import db.Request;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import web.HTMLWriter;
import web.WriterBase;

/**
 * Writes an Atom feed.
 * {@link #Feed} writes the beginning of the feed, and {@link #writeEntry} should be called once
 * for each entry in the feed. Then, {@link #close} is called to finish the feed.
 */

public class Feed
{
	private DateFormat m_df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	private HTMLWriter m_writer;
	
	public Feed(String author, String xml_base, String title, Date updated, Request request) throws IOException
	{
		m_writer = request.writer;
		request.response.setContentType("application/atom+xml");
		m_writer.writeXMLFirstLine();
		m_writer.setAttribute("xmlns", "http://www.w3.org/2005/Atom").setAttribute("xml:lang", "en").setAttribute("xml:base", xml_base).tagOpen("feed");
		m_writer.tagOpen("author");
		m_writer.tag("name", author);
		m_writer.tagClose();
		m_writer.tag("id", xml_base);
		m_writer.setAttribute("href", xml_base).setAttribute("rel", "self").tag("link");
		m_writer.tag("title", title);
		if (updated != null)
			writeUpdated(updated);
	}

	public void close() throws IOException
	{
		m_writer.tagsCloseAll();
	}

	private void writeUpdated(Date updated) throws IOException
	{
		if (updated != null)
		{
			// turn the zone offset +hhmm into +hh:mm
			StringBuilder s = new StringBuilder(m_df.format(updated));
			s.insert(s.length() - 2, ':');
			m_writer.tag("updated", s.toString());
		}
	}

	public void writeEntry(String title, String link, String id, Date updated, String summary) throws IOException
	{
		m_writer.tagOpen("entry");
		m_writer.tag("title", WriterBase.escape(title));
		if (link != null)
		{
			link = WriterBase.escape(link);
			m_writer.setAttribute("href", link).tag("link");
		}
		writeUpdated(updated);
		if (link != null)
			m_writer.tag("id", link);
		m_writer.setAttribute("type", "html").tag("summary", WriterBase.escape(summary));
		m_writer.tagClose();
	}
}
