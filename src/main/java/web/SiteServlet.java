/*
 * init builds one Site and one DBConnection, registers the News, Blog, Discussions and Views
 * modules, and hooks Blog and Discussions into News as providers; these objects serve every
 * request. service wraps each request in a Request, answers a path with no first segment with the
 * home page, and forwards anything no module handles to the container's default servlet.
 */
package web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import db.DBConnection;
import db.Module;
import db.Request;
import db.Site;
import db.Views;
import social.Blog;
import social.Discussions;
import social.News;

// the start: makes the site and its modules; each request goes to the module that its first path segment names
public class SiteServlet extends HttpServlet
{
	private DBConnection m_db;
	private News m_news;
	private Site m_site;

	@Override
	public void init()
	{
		m_site = new Site(getServletContext());
		// The database setting is read from the Site, so the Site must exist first.
		m_db = new DBConnection(m_site.getSetting("db"));
		m_news = new News();
		m_site.addModule(m_news, m_db);
		Blog blog = new Blog();
		m_site.addModule(blog, m_db);
		m_news.addProvider(blog, m_site, m_db);
		Discussions discussions = new Discussions();
		m_site.addModule(discussions, m_db);
		m_news.addProvider(discussions, m_site, m_db);
		m_site.addModule(new Views(), m_db);
	}

	@Override
	protected void service(HttpServletRequest http_request, HttpServletResponse http_response) throws ServletException, IOException
	{
		http_response.setContentType("text/html");
		Request request = new Request(m_site, m_db, http_request, http_response);
		String name = request.getPathSegment(0);
		if (name == null)
		{
			m_site.writePageOpen(request);
			request.writer.write("<p><a href=\"" + request.getContext() + "/Views/discussions\">Discussions</a></p>");
			m_news.writeStatusForm(request);
			m_news.writeItems(null, request);
			return;
		}
		Module module = m_site.getModule(name);
		// A false result from handleRequest means the module left the request unhandled.
		if (module == null || !module.handleRequest(request))
			getServletContext().getNamedDispatcher("default").forward(http_request, http_response);
	}
}
