/*
 * Builds a Site in-process with no servlet context and calls modules directly, with the request,
 * response and session replaced by dynamic proxies. The session proxy keeps attributes in
 * m_session, so all requests of one test share one session. Blog rows are inserted straight into
 * the database and announced through afterInsert.
 */
package social;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.NameValuePairs;
import db.Request;
import db.Site;
import db.Views;
import web.Client;

// job 14: the calls that other parts of the larger program make, on a site of their own
public class PublicCallsTest
{
	/**
	 * Attributes of the fake session, kept for the life of this test instance.
	 */
	private Map<String,Object> m_session = new HashMap<String,Object>();

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, BiFunction<String,Object[],Object> answer)
	{
		// Each call on the proxy goes to answer with its method name and arguments; the name alone
		// picks the result, whatever the overload.
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName(), args));
	}

	private String get(Module module, Site site, String path) throws Exception
	{
		StringWriter out = new StringWriter();
		// The handled flag is ignored; the output is read back from the StringWriter.
		module.handleRequest(request(site, path, out));
		return out.toString();
	}

	// a blog row of group 1 or 2 (the text's last but one letter), added as a view's insert would add it
	private static void post(Blog blog, String text, Request request) throws Exception
	{
		NameValuePairs name_value_pairs = new NameValuePairs();
		name_value_pairs.set("text", text);
		// The group is the last-but-one character: "group5-1a" gives "1".
		name_value_pairs.set("group_id", text.substring(text.length() - 2, text.length() - 1));
		name_value_pairs.set("_owner_", request.getUser().getId());
		name_value_pairs.set_timestamp_();
		blog.afterInsert(name_value_pairs, Client.db.insert("blog", name_value_pairs), request);
		// Keeps the posts' timestamps apart so their order is fixed.
		Thread.sleep(2);
	}

	// alice's request for path, in one session; it writes to out
	private Request request(Site site, String path, StringWriter out)
	{
		// getAttribute reads the map; every other session call is taken as a store of args[0]
		// under args[1].
		HttpSession session = fake(HttpSession.class, (name, args) -> name.equals("getAttribute") ? m_session.get(args[0]) : m_session.put((String)args[0], args[1]));
		// The user is always alice and the context path is empty, so links start at "/".
		HttpServletRequest http_request = fake(HttpServletRequest.class, (name, args) -> name.equals("getRemoteUser") ? "alice" :
			name.equals("getSession") ? session : name.equals("getPathInfo") ? path : name.equals("getContextPath") ? "" : null);
		// getWriter hands out a new PrintWriter on each call, all around the same StringWriter.
		return new Request(site, Client.db, http_request, fake(HttpServletResponse.class, (name, args) -> name.equals("getWriter") ? new PrintWriter(out) : null));
	}

	@Test
	public void duplicateColumnsFilteredItemsAndComments() throws Exception
	{
		Site site = new Site(null);
		JDBCColumn group = new JDBCColumn("group_id", Types.INTEGER);
		// group_id is added to news and named as a duplicate column of blog, so news rows can be
		// filtered by the blog's group.
		News news = new News().addColumn(group);
		Blog blog = new Blog();
		blog.setDuplicateColumns(new JDBCColumn[] {group});
		site.addModule(news, Client.db);
		site.addModule(blog, Client.db);
		news.addProvider(blog, site, Client.db);
		Discussions discussions = new Discussions();
		site.addModule(discussions, Client.db);
		news.addProvider(discussions, site, Client.db);
		String tag = "group" + System.nanoTime() + "-";
		StringWriter items = new StringWriter();
		Request request = request(site, "/", items);
		post(blog, tag + "1a", request);
		post(blog, tag + "2a", request);
		// The filter is a condition on news rows; only group 2 is written.
		news.writeItems("group_id=2", request);
		assertTrue(items.toString().contains(tag + "2a") && !items.toString().contains(tag + "1a"));
		post(blog, tag + "1b", request);
		post(blog, tag + "2b", request);
		// /News/new keeps the filter from the session's last writeItems.
		String new_items = get(news, site, "/News/new");
		assertTrue(new_items.contains(tag + "2b") && !new_items.contains(tag + "1b"));
		// An unfiltered writeItems drops the filter, so the next new items include group 1.
		news.writeItems(null, request);
		post(blog, tag + "1c", request);
		assertTrue(get(news, site, "/News/new").contains(tag + "1c"));

		// Makes a notes table with a title column if it is missing.
		Client.db.getTable("notes", true).createMissingColumns(new JDBCTable().add(new JDBCColumn("title", Types.VARCHAR)), Client.db);
		site.addModule(new Comments("notes", site), Client.db);
		site.addModule(new Views(), Client.db);
		NameValuePairs note = new NameValuePairs();
		note.set("title", "A note");
		int id = Client.db.insert("notes", note);
		String form = get(site.getModule("Views"), site, "/Views/notes/" + id);
		assertTrue(form.contains("data-url=\"/notes_comments?id=" + id + "\""));
		// Notes are not a news provider, so the form is expected to carry comments but no likes
		// block.
		assertFalse(form.contains("class=\"likes\""));
	}
}
