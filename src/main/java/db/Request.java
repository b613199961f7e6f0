/*
 * State for one HTTP request, shared by modules, views and columns: the servlet request and
 * response, the Site, the DBConnection, an HTMLWriter on the response and the path info split into
 * segments. The signed-in Person is loaded on the first getUser call and reused for the rest of
 * the request.
 */
package db;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import web.HTMLWriter;

public class Request
{
	public class URL
	{
		private String m_url;

		URL(String url)
		{
			m_url = url;
		}

		public URL ensureProtocol(HttpServletRequest http_request)
		{
			if (m_url.startsWith("/"))
				m_url = http_request.getScheme() + "://" + http_request.getServerName() + ":" + http_request.getServerPort() + m_url;
			return this;
		}

		@Override
		public String toString()
		{
			return m_url;
		}
	}

	public DBConnection db;
	private String[] m_path_segments;
	private Person m_user;
	public HttpServletRequest request;
	public HttpServletResponse response;
	public Site site;
	public HTMLWriter writer;

	public Request(Site site, DBConnection db, HttpServletRequest request, HttpServletResponse response)
	{
		this.site = site;
		this.db = db;
		this.request = request;
		this.response = response;
		writer = new HTMLWriter(response);
		String path = request.getPathInfo();
		// Path info "/Views/notes/7" gives ["Views","notes","7"], while null or "/" gives no
		// segments. split drops trailing empty strings, so "/Views/" gives ["Views"].
		m_path_segments = path == null || path.length() < 2 ? new String[0] : path.substring(1).split("/");
	}

	// ends the request
	public void abort(Exception e)
	{
		// The unchecked exception unwinds every caller, so nothing after an abort call runs.
		throw new RuntimeException(e);
	}

	public String getContext()
	{
		return request.getContextPath();
	}

	public String getParameter(String name)
	{
		return request.getParameter(name);
	}

	// i < 0 counts from the end: -1 is the last segment
	public String getPathSegment(int i)
	{
		// With 3 segments, -1 becomes 2, the last one, and -4 becomes -1, which returns null.
		if (i < 0)
			i += m_path_segments.length;
		return i >= 0 && i < m_path_segments.length ? m_path_segments[i] : null;
	}

	public Object getSessionAttribute(String name)
	{
		return request.getSession().getAttribute(name);
	}

	public URL getURL()
	{
		return new URL(request.getRequestURI());
	}

	public Person getUser()
	{
		if (m_user == null)
		{
			// getRemoteUser is the name the servlet container authenticated. When no people row
			// matches, m_user stays null and the next call queries again.
			String[] row = db.readRow("SELECT id,picture,administrator FROM people WHERE user_name=?", request.getRemoteUser());
			if (row != null)
				m_user = new Person(Integer.parseInt(row[0]), row[1], "t".equals(row[2]));
		}
		return m_user;
	}

	public void setSessionAttribute(String name, Object value)
	{
		request.getSession().setAttribute(name, value);
	}
}
