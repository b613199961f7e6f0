/*
 * Writes HTML through the WriterBase output as a small builder. setAttribute calls gather
 * attributes in a buffer that the next tag, tag or tagOpen call takes and empties, so attributes
 * must be set just before the tag they belong to. tagOpen pushes each name on a stack that
 * tagClose pops, so tagsCloseAll closes what is still open, innermost first. scriptOpen and
 * scriptClose count depth so nested script blocks write a single pair of tags.
 */
package web;

import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Calendar;
import java.util.Deque;

import javax.servlet.http.HttpServletResponse;

public class HTMLWriter extends WriterBase
{
	/**
	 * Pending attributes, each as a leading space and name="value"; emptied by attributes().
	 */
	private StringBuilder m_attributes = new StringBuilder();
	/**
	 * Calls to scriptOpen not yet matched by scriptClose.
	 */
	private int m_script_depth;
	private Deque<String> m_tags = new ArrayDeque<String>();

	public HTMLWriter(PrintWriter writer)
	{
		super(writer);
	}

	public HTMLWriter(HttpServletResponse response)
	{
		super(response);
	}

	// the attributes set since the last tag, for the next one
	private String attributes()
	{
		String attributes = m_attributes.toString();
		m_attributes.setLength(0);
		return attributes;
	}

	public void componentOpen(String id, String url, String style)
	{
		// A null url or style is skipped by setAttribute; the div stays open until tagClose.
		setAttribute("id", id).setAttribute("data-url", url).setAttribute("style", style).tagOpen("div");
	}

	public void icon(String name)
	{
		setAttribute("class", "glyphicon glyphicon-" + name).tag("span", null);
	}

	public void javascript(String code)
	{
		scriptOpen();
		write(code);
		scriptClose();
	}

	public void javascriptFunction(String name, String params, String body)
	{
		// A null params gives an empty parameter list; the body is written as given.
		write("function " + name + "(" + (params == null ? "" : params) + "){" + body + "}");
	}

	// scripts may be opened inside scripts: only the outermost writes the tags
	public void scriptClose()
	{
		if (--m_script_depth == 0)
			write("</script>");
	}

	public void scriptOpen()
	{
		if (m_script_depth++ == 0)
			write("<script>");
	}

	public HTMLWriter setAttribute(String name, String value)
	{
		if (value != null)
			m_attributes.append(' ').append(name).append("=\"").append(value).append('"');
		return this;
	}

	public void tag(String name)
	{
		write("<" + name + attributes() + "/>");
	}

	public void tag(String name, String content)
	{
		write("<" + name + attributes() + ">").write(content).write("</" + name + ">");
	}

	public void tagClose()
	{
		// ArrayDeque.pop throws NoSuchElementException when no tag is open.
		write("</" + m_tags.pop() + ">");
	}

	public void tagOpen(String name)
	{
		write("<" + name + attributes() + ">");
		m_tags.push(name);
	}

	public void tagsCloseAll()
	{
		while (!m_tags.isEmpty())
			tagClose();
	}

	// the pre behind the textarea holds a copy of its text and so gives the textarea its height
	public void textAreaExpanding(String id, String style, String value, boolean focus)
	{
		// Escaped once and used both for the pre copy and for the textarea content.
		String text = escape(value);
		write("<div class=\"expanding\" style=\"" + style + "\"><pre><span>").write(text).write("</span><br></pre>");
		if (focus)
			setAttribute("autofocus", "autofocus");
		setAttribute("id", id).setAttribute("name", id).setAttribute("oninput", "this.getPrevious().getFirst().set('text',this.value)")
			.tag("textarea", text);
		write("</div>");
	}

	public void writeTimeAgo(Timestamp time, Calendar now)
	{
		String[] units = {"second", "minute", "hour", "day", "year"};
		int[] sizes = {60, 60, 24, 365};
		// Elapsed whole seconds, divided up through the units while the count reaches the next
		// unit's size: 5000 s gives 83 minutes, then 1 hour, and 1 < 24 stops with "1 hour ago".
		long n = (now.getTimeInMillis() - time.getTime()) / 1000;
		int i = 0;
		// Years are never divided further, because the loop ends once i reaches sizes.length.
		while (i < sizes.length && n >= sizes[i])
			n /= sizes[i++];
		write(n + " " + units[i] + (n == 1 ? "" : "s") + " ago");
	}

	public void writeXMLFirstLine()
	{
		write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	}
}
