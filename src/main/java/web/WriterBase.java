/*
 * Base of the page writers: holds a given PrintWriter, or a response whose writer out() fetches on
 * first use, and sends every write through it, returning this so that calls chain.
 */
package web;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class WriterBase
{
	private HttpServletResponse m_response;
	private PrintWriter m_writer;

	public WriterBase(PrintWriter writer)
	{
		m_writer = writer;
	}

	public WriterBase(HttpServletResponse response)
	{
		m_response = response;
	}

	public static String escape(String string)
	{
		if (string == null)
			return null;
		// "&" is replaced first so the entities added by later replacements are not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	// the response's writer is taken at the first write, so that a request that writes nothing may send bytes
	private PrintWriter out()
	{
		if (m_writer == null)
			try
			{
				// The encoding must be set before getWriter, or it has no effect on the writer.
				m_response.setCharacterEncoding("UTF-8");
				m_writer = m_response.getWriter();
			}
			catch (IOException e)
			{
				// Wrapped unchecked so the write methods need no throws clause.
				throw new RuntimeException(e);
			}
		return m_writer;
	}

	public WriterBase write(char c)
	{
		out().write(c);
		return this;
	}

	public WriterBase write(int i)
	{
		out().print(i);
		return this;
	}

	public WriterBase write(Object object)
	{
		// A null object writes nothing.
		return write(object == null ? null : object.toString());
	}

	public WriterBase write(String string)
	{
		if (string != null)
			out().write(string);
		return this;
	}
}
