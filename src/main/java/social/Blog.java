/*
 * Stores short text posts in a "blog" table and publishes each one as a news item through the
 * NewsProvider superclass. handleRequest first lets the superclass try the request, then handles
 * "add" and "update" by the last path segment, writing the row and then creating or refreshing its
 * news item. init brings the table's columns in line with the definition. writeEditForm builds the
 * dialog whose Save button posts back to the "update" branch, and writeItem shows the escaped text
 * inside a scrolling box.
 */
package social;

import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.NameValuePairs;
import db.Query;
import db.Request;
import db.Site;

import java.io.IOException;
import java.sql.Types;

import web.HTMLWriter;

public class Blog extends NewsProvider
{
	public Blog()
	{
		super("blog", null);
	}

	@Override
	public boolean canDelete() { return true; }
	@Override
	public boolean canEdit() { return true; }

	@Override
	public boolean handleRequest(Request request) throws IOException
	{
		// Superclass actions take precedence, so an action it handles never reaches the branches
		// below.
		if (super.handleRequest(request))
			return true;

		String action = request.getPathSegment(-1);
		if ("add".equals(action))	
		{
			NameValuePairs name_value_pairs = new NameValuePairs();
			name_value_pairs.set("text", request.getParameter("text"));
			name_value_pairs.set("_owner_", request.getUser().getId());
			name_value_pairs.set_timestamp_();
			// The row's id is not known until the insert below, so the news item is created
			// afterwards from the returned id and the same values.
			setDuplicateColumnDefaults(name_value_pairs);
			int id = request.db.insert("blog", name_value_pairs);
			addNewsItem(id, name_value_pairs, request);
			return true;
		}
		if ("update".equals(action))
		{
			NameValuePairs name_value_pairs = new NameValuePairs();
			name_value_pairs.set("text", request.getParameter("text"));
			name_value_pairs.set_timestamp_();
			// Parsing and re-formatting rejects a non-numeric segment with NumberFormatException,
			// so only digits are later concatenated into "id=" + id.
			String id = Integer.toString(Integer.parseInt(request.getPathSegment(-2)));
			String[] item = request.db.readRow("SELECT _owner_ FROM blog WHERE id=?", id);
			// && binds tighter than ||, so the update is refused when the row is missing, or when
			// the user is neither an administrator nor the owner; true is still returned, so the
			// request counts as handled with no change.
			if (item == null || !request.getUser().isAdministrator() && request.getUser().getId() != Integer.parseInt(item[0]))
				return true;
			request.db.update("blog", name_value_pairs, "id=" + id);
			updateNewsItem(id, true, name_value_pairs, request);
			return true;
		}
		return false;
	}

	public void init(Site site, DBConnection db)
	{
		JDBCTable table_def = new JDBCTable().add(new JDBCColumn("_owner_", "people"))
			.add(new JDBCColumn("text", Types.VARCHAR))
			.add(new JDBCColumn("_timestamp_", Types.TIMESTAMP));
		// This runs before the table sync, so any column it adds to table_def is kept rather than
		// dropped by dropExtraColumns.
		addColumns(table_def);
		db.getTable("blog", true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
	}

	@Override
	public void writeEditForm(String item_id, String news_id, Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		writer.write("<div class=\"status\">");
		writer.setAttribute("rows", "2");
		writer.textAreaExpanding("post", "width:100%", request.db.lookupString(new Query("text", "blog", "id=" + item_id)), false);
		// Save posts the text to this item's "update" action in handleRequest, then replaces the
		// shown news item news_id so the edit appears without a page reload.
		writer.javascript("Dialog.top().add_ok('Save',function(){XHR_post(context+'/Blog/" + item_id + "/update','text='+encodeURIComponent($('post').value),function(){replace_news_item(" + news_id + ")})});");
	}

	@Override
	public void writeItem(int item_id, Request request) throws IOException
	{
		request.writer
			.write("<div style=\"max-height:250px;overflow:auto;\">")
			.write(HTMLWriter.escape(request.db.lookupString(m_table, "text", "id=" + item_id)))
			.write("</div>");
	}
}
