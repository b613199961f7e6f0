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
import db.NameValuePairs;
import db.Request;
import db.Site;
import db.Views;
import web.Client;

// job 14: the calls that other parts of the larger program make, on a site of their own
public class PublicCallsTest
{
	private Map<String,Object> m_session = new HashMap<String,Object>();

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, BiFunction<String,Object[],Object> answer)
	{
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer.apply(method.getName(), args));
	}

	// alice's request for path, in one session; it writes to out
	private Request request(Site site, String path, StringWriter out)
	{
		HttpSession session = fake(HttpSession.class, (name, args) -> name.equals("getAttribute") ? m_session.get(args[0]) : m_session.put((String)args[0], args[1]));
		HttpServletRequest http_request = fake(HttpServletRequest.class, (name, args) -> name.equals("getRemoteUser") ? "alice" :
			name.equals("getSession") ? session : name.equals("getPathInfo") ? path : name.equals("getContextPath") ? "" : null);
		return new Request(site, Client.db, http_request, fake(HttpServletResponse.class, (name, args) -> name.equals("getWriter") ? new PrintWriter(out) : null));
	}

	@Test
	public void duplicateColumnsFilteredItemsAndComments() throws Exception
	{
		Site site = new Site(null);
		JDBCColumn group = new JDBCColumn("group_id", Types.INTEGER);
		News news = new News().addColumn(group);
		Blog blog = new Blog();
		blog.setDuplicateColumns(new JDBCColumn[] {group});
		site.addModule(news, Client.db);
		site.addModule(blog, Client.db);
		news.addProvider(blog, site, Client.db);
		String tag = "group" + System.nanoTime() + "-";
		StringWriter items = new StringWriter();
		Request request = request(site, "/", items);
		for (String text: new String[] {"1a", "2a", "1b", "2b"})
		{
			if (text.equals("1b"))
				news.writeItems("group_id=2", request);
			NameValuePairs name_value_pairs = new NameValuePairs();
			name_value_pairs.set("text", tag + text);
			name_value_pairs.set("group_id", text.substring(0, 1));
			name_value_pairs.set("_owner_", request.getUser().getId());
			name_value_pairs.set_timestamp_();
			blog.afterInsert(name_value_pairs, Client.db.insert("blog", name_value_pairs), request);
		}
		assertTrue(items.toString().contains(tag + "2a") && !items.toString().contains(tag + "1a"));
		StringWriter out = new StringWriter();
		news.handleRequest(request(site, "/News/new", out));
		assertTrue(out.toString().contains(tag + "2b") && !out.toString().contains(tag + "1b"));

		Client.db.getTable("notes", true).createMissingColumns(new JDBCTable().add(new JDBCColumn("title", Types.VARCHAR)), Client.db);
		site.addModule(new Comments("notes", site), Client.db);
		site.addModule(new Views(), Client.db);
		NameValuePairs note = new NameValuePairs();
		note.set("title", "A note");
		int id = Client.db.insert("notes", note);
		out = new StringWriter();
		site.getModule("Views").handleRequest(request(site, "/Views/notes/" + id, out));
		assertTrue(out.toString().contains("data-url=\"/notes_comments?id=" + id + "\""));
		assertFalse(out.toString().contains("class=\"likes\""));
	}
}
