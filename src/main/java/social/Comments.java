/*
 * Adds threaded comments to the records of another view, stored in a table named after that view's
 * FROM plus "_comments". Each constructor registers the object as a form hook, so after() appends
 * the comments, and likes when built with a NewsProvider, below every record shown except in add
 * and filter forms. handleRequest dispatches add, delete, edit and update by the last path segment
 * and otherwise redraws the comment list, which is the reload target of the component opened in
 * writeComments. When a provider is present, adds and updates also refresh that provider's news
 * item.
 */
package social;

import db.DBConnection;
import db.FormHook;
import db.Module;
import db.NameValuePairs;
import db.Person;
import db.Query;
import db.Request;
import db.Site;
import db.View;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import web.HTMLWriter;
import web.Util;

public class Comments extends Module implements FormHook
{
	/**
	 * Name of the commented view; "<name>_id" is the foreign-key column in the comments table.
	 */
	private String m_items_table;
	/**
	 * Null when built from a view name alone; then likes and news-item updates are skipped.
	 */
	private NewsProvider m_provider;

	public Comments(String view_def_name, Site site)
	{
		super(site.getViewDef(view_def_name).getFrom() + "_comments");
		m_items_table = view_def_name;
		site.getViewDef(view_def_name).addFormHook(this);
	}

	public Comments(NewsProvider provider, Site site)
	{
		super(site.getViewDef(provider.getTable()).getFrom() + "_comments");
		m_items_table = provider.getTable();
		m_provider = provider;
		site.getViewDef(provider.getTable()).addFormHook(this);
	}

	// FormHook implementation

	public void after(View view, View.Mode mode, boolean printer_friendly, Request request) throws IOException
	{
		if (mode == View.Mode.ADD_FORM || mode == View.Mode.FILTER_FORM)
			return;

		HTMLWriter writer = request.writer;
		writer.write("<tr><td>");
		if (m_provider != null)
		{
			Likes.write(m_provider, view.data().getString("id"), request);
			writer.write("</td></tr><tr><td>");
		}
		writeComments(view.getViewDef().getFrom(), view.data().getString("id"), request);
		writer.write("</td></tr>");
	}

	private void deleteItem(String id, Request request)
	{
		Person user = request.getUser();
		// id is concatenated into the SQL; callers pass only a string produced by
		// Integer.parseInt.
		String[] item = request.db.readRow("SELECT _owner_ FROM " + m_name + " WHERE id=" + id);
		if (item == null)
			return;
		// Only an administrator or the comment's owner may delete it; anyone else gets a silent
		// no-op.
		if (user.isAdministrator() || user.getId() == Integer.parseInt(item[0]))
			request.db.delete(m_name, "id=" + id);
	}

	@Override
	public boolean handleRequest(Request request) throws IOException
	{
		if (super.handleRequest(request))
			return true;

		String action = request.getPathSegment(-1);
		if ("add".equals(action))
		{
			NameValuePairs name_value_pairs = new NameValuePairs();
			String item_id = request.getParameter("item_id");
			name_value_pairs.set(m_items_table + "_id", item_id);
			name_value_pairs.set("comment", request.getParameter("comment"));
			name_value_pairs.set("_owner_", request.getUser().getId());
			// The insert happens before the provider calls because commentAdded needs the new
			// comment's id.
			int id = request.db.insert(m_name, name_value_pairs);
			if (m_provider != null)
			{
				m_provider.updateNewsItem(item_id, false, name_value_pairs, request);
				m_provider.commentAdded(id);
			}
			return true;
		}
		if ("delete".equals(action))
		{
			// Parsing the segment before use rejects anything but an integer with
			// NumberFormatException.
			deleteItem(Integer.toString(Integer.parseInt(request.getPathSegment(-2))), request);
			return true;
		}
		if ("edit".equals(action))
		{
			writeEditForm(Integer.toString(Integer.parseInt(request.getPathSegment(-2))), request);
			return true;
		}
		if ("update".equals(action))
		{
			NameValuePairs name_value_pairs = new NameValuePairs();
			name_value_pairs.set("comment", request.getParameter("comment"));
			name_value_pairs.set_timestamp_();
			String id = Integer.toString(Integer.parseInt(request.getPathSegment(-2)));
			Person user = request.getUser();
			String[] item = request.db.readRow("SELECT _owner_ FROM " + m_name + " WHERE id=?", id);
			// Same permission rule as delete: a missing row or a user who is neither administrator
			// nor owner leaves the comment unchanged.
			if (item == null || !user.isAdministrator() && user.getId() != Integer.parseInt(item[0]))
				return true;
			request.db.update(m_name, name_value_pairs, "id=" + id);
			// The parent item id is read back from the comment row because the update request
			// carries only the comment id.
			String item_id = request.db.lookupString(new Query(m_items_table + "_id", m_name, "id=" + id));
			if (m_provider != null)
				m_provider.updateNewsItem(item_id, false, name_value_pairs, request);
			return true;
		}
		// Any other action redraws the list for the "id" parameter, which matches the URL
		// "<table>_comments?id=<id>" that writeComments gives its component; a missing or
		// non-numeric id throws.
		writeCommentList(m_items_table, Integer.toString(Integer.parseInt(request.getParameter("id"))), request);
		return true;
	}

	public void init(Site site, DBConnection db)
	{
		// reply_to holds the id of the parent comment, or null for a top-level comment, which is
		// what writeCommentList uses to build the thread.
		db.createManyTable(m_items_table, m_name, "reply_to INTEGER,comment VARCHAR", "people", true);
	}

	/**
	 * values follows the SELECT order in writeCommentList: 0 id, 1 comment, 2 reply_to, 3 owner, 4
	 * timestamp, 5 person id, 6 first, 7 last, 8 picture. After drawing one comment it rescans all
	 * rows for replies to it and recurses one level deeper, indenting 15px per level, so a reply
	 * to a reply gets padding-left:30px.
	 */
	private static void writeComment(String table, Object[] values, List<Object[]> rows, int depth, Calendar now, Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		writer.write("<div class=\"comment");
		// Highlights the comment whose id matches the db_comment_id request parameter.
		if (values[0].toString().equals(request.getParameter("db_comment_id")))
			writer.write(" comments_hilite");
		writer.write('"');
		if (depth > 0)
			writer.write(" style=\"padding-left:").write(depth * 15).write("px;\"");
		writer.write('>');
		
		// Only the comment's owner gets the menu icon that opens comment_popup for this comment.
		if ((Integer)values[3] == request.getUser().getId())
			writer
				.setAttribute("onclick", "comment_popup(this,'" + table + "_comments'," + values[0] + ");return false;")
				.icon("chevron-down");
		// picture comes through a LEFT JOIN, so it is null when the owner has no picture or no
		// matching person row.
		if (values[8] != null)
			writer.write("<div style=\"float:left;\"><img src=\"" + request.getContext() + "/people/" + values[5] + "/" + values[8] + "\" /></div>");
		
		writer.write("<div class=\"comment_text\">");
		writer
			.write("<span class=\"comment_person\">")
			.write(HTMLWriter.escape(Util.join(" ", (String)values[6], (String)values[7])))
			.write("</span> ");
		writer.write(HTMLWriter.escape((String)values[1]));
		writer.write("<div class=\"comment_time\">");
			// All comments share one "now", so their relative times are measured against the same
			// instant.
			writer.writeTimeAgo((Timestamp)values[4], now);
		writer.write("</div></div></div>");
		
		// replies to this comment, indented one level deeper
		Integer id = (Integer)values[0];
		for (Object[] reply: rows)
		{
			if (id.equals(reply[2]))
				writeComment(table, reply, rows, depth + 1, now, request);
		}
	}

	public static String writeCommentInput(String table, String item_id, Request request) throws IOException
	{
		Person user = request.getUser();
		HTMLWriter writer = request.writer;
		writer.write("<div class=\"comment_input\">");
		writer.write("<table style=\"width:100%\"><tr>");
		if (user.getPicture() != null)
			writer.write("<td style=\"width:40px;\"><img src=\"" + request.getContext() + "/people/" + user.getId() + "/" + user.getPicture() + "\" /></td>");
		writer.write("<td><div>");
		// A random element id keeps several inputs on one page apart; it is returned so the caller
		// can script this input.
		String id = UUID.randomUUID().toString();
		writer.write("<input id=\"").write(id).write("\" type=\"text\" placeholder=\"Write a comment...\" style=\"width:100%\"/>");
		// Pressing Enter posts item_id and the text to the "add" action of the comments module,
		// then runs the replace callback for the input's c_ wrapper.
		writer.javascript("$('" + id + "').addEvent('keypress',function(e){if(e.key==='enter'){XHR_post(context+'/" + table + "_comments/add'," +
			"'item_id=" + item_id + "&comment='+encodeURIComponent(e.target.value),function(){c_(e.target).replace(null,{ignore:true});});e.stop();}});");
		writer.write("</div></td></tr></table></div>");
		return id;
	}

	public static void writeComments(String table, String id, Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		writer.write("<div class=\"comments_divider\"></div>");
		writer.setAttribute("class", "comments");
		String uuid = UUID.randomUUID().toString();
		writer.componentOpen(uuid, request.getContext() + "/" + table + "_comments?id=" + id, null);
		writeCommentList(table, id, request);
		writer.tagClose();
	}

	private static void writeCommentList(String table, String id, Request request) throws IOException
	{
		// Rows come back oldest first, so top-level comments and each set of replies are drawn in
		// posting order.
		List<Object[]> rows = request.db.readRowsObjects(new Query(table + "_comments.id,comment,reply_to,_owner_,_timestamp_,people.id person,first,last,picture",
			table + "_comments LEFT JOIN people ON people.id=" + table + "_comments._owner_", table + "_id=" + id, "_timestamp_"));
		Calendar now = Calendar.getInstance();
		if (rows.size() > 0)
			for (Object[] values: rows)
				if (values[2] == null)
					writeComment(table, values, rows, 0, now, request);
		String uuid = writeCommentInput(table, id, request);
		// Scrolls the comment area to the bottom so the newest comments and the input are visible.
		request.writer.javascript("c_($('" + uuid + "')).scrollTo(0,9999);");
	}

	public void writeEditForm(String comment_id, Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		writer.write("<div class=\"status\">");
		writer.setAttribute("rows", "2");
		writer.textAreaExpanding("post", "width:100%", request.db.lookupString(new Query("comment", m_name, "id=" + comment_id)), false);
		writer.scriptOpen();
		writer.write("Dialog.top().add_ok('Save',function(){XHR_post(context+'/").write(m_name).write("/").write(comment_id).write("/update','comment='+encodeURIComponent($('post').value)");
		if (m_provider != null)
		{
			// lookupInt returns -1 when there is no row, which then also drives the news lookup
			// below.
			int item_id = request.db.lookupInt(new Query(m_items_table + "_id", m_name, "id=" + comment_id), -1);
			int news_id = request.db.lookupInt(new Query("id", "news", "provider='" + m_provider.getName() + "' AND item_id=" + item_id), -1);
			// With a provider, a successful save also replaces the matching news item on the page.
			writer.write(",function(){replace_news_item(").write(news_id).write(")}");
		}
		writer.write(")});");
		writer.scriptClose();
	}
}
