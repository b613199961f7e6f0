/*
 * Builds a combined news feed from several providers, each with its own table, while a shared news
 * table holds one row per item with its provider name, item id, owner and timestamps. Providers
 * are registered by name; init shapes the news table, rebuild refills it from one provider's
 * table, and writeFeed renders it as a feed. The public writeItems writes the first page and
 * stores the filter and a State with the newest and oldest last_update seen in the session. The
 * new and next actions of handleRequest read both back to send newer items or the next older page,
 * which the page script requests while scrolling.
 */
package social;

import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.NameValuePairs;
import db.Person;
import db.Query;
import db.Request;
import db.Site;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import web.AdminTask;
import web.HTMLWriter;
import web.Util;

public class News extends Module
{
	/**
	 * Per-session bounds of what has been sent: latest is the newest last_update seen, used by the
	 * new action, and earliest the oldest, used by the next action.
	 */
	class State
	{
		Timestamp latest;
		Timestamp earliest;
	}
	/**
	 * Extra news table columns; they must be added before init runs, since init drops every column
	 * not in its definition.
	 */
	private List<JDBCColumn> m_additional_columns = new ArrayList<JDBCColumn>();
	/**
	 * Keyed by provider name, the value stored in the provider column; the TreeMap keeps
	 * writeStatusForm's add buttons in name order, and a second provider with the same name
	 * replaces the first.
	 */
	private Map<String,NewsProvider> m_providers = new TreeMap<String,NewsProvider>();
	
	public News addColumn(JDBCColumn column)
	{
		m_additional_columns.add(column);
		return this;
	}
	
	public void addProvider(NewsProvider provider,Site site,DBConnection db)
	{
		m_providers.put(provider.getName(),provider);
		Comments comments = new Comments(provider,site);
		site.addModule(comments,db);
	}
	
	/**
	 * Only an administrator or the owner recorded in the news row may delete; both the news row
	 * and the row item_id of the table named by the row's provider value are removed.
	 */
	private void deleteItem(String id,Request request)
	{
		// ids are numeric; anything else is not put into the SQL
		if (id == null || !id.matches("\\d+"))
			return;
		Person user = request.getUser();
		String[] item = request.db.readRow("SELECT provider,item_id,_owner_ FROM news WHERE id="+id);
		if (item == null)
			return;
		if (user.isAdministrator() || user.getId() == Integer.parseInt(item[2]))
		{
			request.db.delete("news","id="+id);
			request.db.delete(item[0],"id="+item[1]);
		}
	}
	
	/**
	 * Hands the form to the provider of the news row; an unknown id or provider writes nothing.
	 */
	private void editItem(String id,Request request) throws IOException
	{
		// ids are numeric; anything else is not put into the SQL
		if (id == null || !id.matches("\\d+"))
			return;
		String[] item = request.db.readRow("SELECT provider,item_id FROM news WHERE id="+id);
		if (item == null)
			return;
		NewsProvider provider = m_providers.get(item[0]);
		if (provider != null)
			provider.writeEditForm(item[1],id,request);
	}

	public NewsProvider getProvider(String name)
	{
		return m_providers.get(name);
	}
	
	/**
	 * Dispatches on the last path segment. For like, likes and unlike the path ends
	 * provider/item/action, and the item id is passed through Integer.parseInt so only an integer
	 * string reaches Likes. An all-digit last segment is a news id whose single item is written,
	 * as replace_news_item requests after an edit; any other segment writes nothing.
	 */
	@Override
	public boolean handleRequest(Request request) throws IOException
	{
		if (super.handleRequest(request))
			return true;
		String action = request.getPathSegment(-1);
		if ("News".equals(action))
		{
			writeFeed(request);
			return true;
		}
		else if ("delete".equals(action))
		{
			deleteItem(request.getPathSegment(-2),request);
			return true;
		}
		else if ("edit".equals(action))
		{
			editItem(request.getPathSegment(-2),request);
			return true;
		}
		else if ("like".equals(action))
		{
			String item_id = Integer.toString(Integer.parseInt(request.getPathSegment(-2)));
			NewsProvider provider = getProvider(request.getPathSegment(-3));
			if (provider != null)
				Likes.like(provider,item_id,request);
			return true;
		}
		else if ("likes".equals(action))
		{
			String item_id = Integer.toString(Integer.parseInt(request.getPathSegment(-2)));
			NewsProvider provider = getProvider(request.getPathSegment(-3));
			if (provider != null)
				Likes.write(provider,item_id,request);
			return true;
		}
		else if ("new".equals(action))
		{
			State state = (State) request.getSessionAttribute("news state");
			if (state != null && state.latest != null)
			{
				// Only rows updated after the newest one already shown, with the first page's
				// filter; num_items 0 lets every returned row be written.
				Query query = new Query("*","news","last_update>'"+state.latest+"'","last_update DESC");
				String where = (String) request.getSessionAttribute("news where");
				if (where != null)
					query.andWhere(where);
				ResultSet rs = request.db.select(query);
				writeItems(0,rs,request);
			}
			return true;
		}
		else if ("next".equals(action))
		{
			State state = (State) request.getSessionAttribute("news state");
			if (state != null && state.earliest != null)
			{
				// The next older page: at most 20 rows below the oldest last_update shown.
				Query query = new Query("*","news","last_update<'"+state.earliest+"'","last_update DESC").setLimit(20);
				String where = (String) request.getSessionAttribute("news where");
				if (where != null)
					query.andWhere(where);
				ResultSet rs = request.db.select(query);
				writeItems(0,rs,request);
			}
			return true;
		}
		else if ("unlike".equals(action))
		{
			String item_id = Integer.toString(Integer.parseInt(request.getPathSegment(-2)));
			NewsProvider provider = getProvider(request.getPathSegment(-3));
			if (provider != null)
				Likes.unlike(provider,item_id,request);
			return true;
		}
		// ids are numeric; anything else is not put into the SQL
		if (action == null || !action.matches("\\d+"))
			return true;
		ResultSet rs = request.db.select("SELECT * FROM news WHERE id="+action);
		try {
			if (rs.next())
			{
				NewsProvider provider = m_providers.get(rs.getString("provider"));
				provider.newItem(rs,request).write(Calendar.getInstance());
			}
			rs.getStatement().close();
		}
		catch (SQLException e) { request.abort(e); }
		return true;
	}
	
	/**
	 * Creates the news table if needed, adds missing columns and drops any not listed here or in
	 * m_additional_columns.
	 */
	public void init(Site site,DBConnection db)
	{
		JDBCTable table_def = new JDBCTable()
			.add(new JDBCColumn("provider",java.sql.Types.VARCHAR,0))
			.add(new JDBCColumn("item_id",java.sql.Types.INTEGER))
			.add(new JDBCColumn("_owner_","people"))
			.add(new JDBCColumn("_timestamp_",java.sql.Types.TIMESTAMP))
			.add(new JDBCColumn("last_update",java.sql.Types.TIMESTAMP));
		for (JDBCColumn column: m_additional_columns)
			table_def.add(column);
		db.getTable("news",true).createMissingColumns(table_def,db).dropExtraColumns(table_def,db);
	}
	
	/**
	 * Replaces all news rows of one provider with one row per row of its table, using each row's
	 * _timestamp_ as last_update too and copying the duplicate columns.
	 */
	@AdminTask
	public void rebuild(String provider_name,Request request) throws IOException
	{
		NewsProvider provider = getProvider(provider_name);
		if (provider == null)
		{
			request.writer.write("provider "+provider_name+" not found");
			return;
		}
		request.db.delete("news","provider='"+provider_name+"'");
		try {
			ResultSet rs = request.db.select(new Query("*",provider.getTable(),null));
			NameValuePairs name_value_pairs = new NameValuePairs();
			while (rs.next())
			{
				name_value_pairs.clear();
				name_value_pairs.set("provider",provider_name);
				name_value_pairs.set("item_id",rs.getInt("id"));
				name_value_pairs.set("_owner_",rs.getInt("_owner_"));
				String timestamp = rs.getString("_timestamp_");
				name_value_pairs.set("_timestamp_",timestamp);
				name_value_pairs.set("last_update",timestamp);
				if (provider.m_duplicate_columns != null)
					for (JDBCColumn column: provider.m_duplicate_columns)
						name_value_pairs.set(column.name,rs.getString(column.name));
				request.db.insert("news",name_value_pairs);
			}
			rs.getStatement().close();
		}
		catch (SQLException e) { request.abort(e); }
	}
	
	/**
	 * Writes each news row, in id order, as an entry titled with the owner's name and the
	 * provider's action and linked to the news URL plus the news id; the feed date is the latest
	 * _timestamp_.
	 */
	private void writeFeed(Request request) throws IOException
	{
		String display_name = request.site.getDisplayName();
		String url = request.getURL().ensureProtocol(request.request).toString();
		Feed feed = new Feed(display_name,url,
			display_name+" News",request.db.lookupDate(new Query("MAX(_timestamp_)","news",null)),request);
		ResultSet rs = request.db.select("SELECT id,item_id,provider,_owner_,_timestamp_ FROM news ORDER BY id");
		HTMLWriter writer = request.writer;
		try {
			while (rs.next())
			{
				// the summary is the item as its provider writes it
				NewsProvider provider = m_providers.get(rs.getString("provider"));
				StringWriter summary = new StringWriter();
				// The provider writes to request.writer, so it is pointed at the StringWriter
				// while the item is written and restored before the entry goes to the real writer.
				request.writer = new HTMLWriter(new PrintWriter(summary));
				provider.writeItem(rs.getInt("item_id"),request);
				request.writer = writer;
				feed.writeEntry(Util.join(" ",request.site.lookupName(rs.getString("_owner_"),request.db),provider.getItemAction()),
					url+"/"+rs.getInt("id"),rs.getString("id"),rs.getTimestamp("_timestamp_"),summary.toString());
			}
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			throw new RuntimeException(e);
		}
		feed.close();
	}
	
	/**
	 * Starts a fresh State and stores where in the session so later new and next requests use the
	 * same filter, writes up to 20 items, then the scripts that load more.
	 */
	public void writeItems(String where,Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		writer.write("<div id=\"news_items\" class=\"news_items\">");
		request.setSessionAttribute("news where",where);
		ResultSet rs = request.db.select(new Query("*","news",where,"last_update DESC").setLimit(20));
		State state = (State) request.getSessionAttribute("news state");
		if (state == null)
		{
			state = new State();
			request.setSessionAttribute("news state",state);
		}
		else
		{
			// A reused State is cleared so its bounds describe only this page.
			state.earliest = null;
			state.latest = null;
		}
		writeItems(20,rs,request);
		writer.write("</div>");
		writer.scriptOpen();
		writer.write("var fetching=false;");
		// Prepends the returned items, first destroying any shown element with the same id, so an
		// updated item moves to the top instead of appearing twice.
		writer.javascriptFunction("fetch_new",null,"fetching=true;new Request.HTML({evalScripts:false,"+
			"onSuccess:function(t,e,h,j){var ni=$('news_items');for(var i=t.length-1;i>=0;i--){var item=$(t[i].id);"+
			"if(item)item.destroy();ni.grab(t[i],'top');}Browser.exec(j);fetching=false;},"+
			"url:context+'/News/new'}).get();");
		writer.javascriptFunction("fetch_next",null,"fetching=true;new Request.HTML({evalScripts:false,"+
			"onSuccess:function(t,e,h,j){var ni=$('news_items');while(t.length>0)ni.grab(t[0]);"+
			"Browser.exec(j);fetching=false;},"+
			"url:context+'/News/next'}).get();");
		// Builds the Edit and Delete dropdown once per header element and reuses it on later
		// clicks; ce and cd choose which entries appear.
		writer.javascriptFunction("item_popup","e,id,ce,cd","if(!e.firstChild){"+
			"d=new Dropdown(e);if(ce)d.add('Edit',function(){new Dialog("+
				"{url:context+'/News/'+id+'/edit',title:'Edit Post',dialog_class:'news_item_dialog',e:e,"+
				"cancel:'Cancel'});});"+
			"if(cd)d.add('Delete',function(){dialog_confirm("+
				"'Delete this post?',function(){XHR_post(context+'/News/'+id+'/delete',null,"+
				"function(){Dialog.top().close();e.getParent('div.news_item').dispose();});});});"+
			"d.show();} else e.getFirst().retrieve('object').show();");
		writer.javascriptFunction("replace_news_item","id",
			"var ni=Dialog.top().options.e.getParent('div.news_item');Dialog.top().close();"+
			"new Request.HTML({evalScripts:false,"+
			"onSuccess:function(t,e,h,j){t[0].replaces(ni);Browser.exec(j);},"+
			"url:context+'/News/'+id}).get();");
		// Scrolling within 10 pixels of the bottom loads older items and within 100 pixels of the
		// top loads newer ones; fetching keeps one request at a time.
		writer.write(
			"window.addEvent('domready', function(){"+
				"document.addEvent('scroll',function(){"+
					"if(!fetching)"+
						"if(document.getScroll().y>document.getScrollSize().y-document.getSize().y-10)"+
							"fetch_next();"+
						"else if(document.getScroll().y<100)"+
							"fetch_new();"+
				"})"+
			"});");
		Likes.writeJavascriptFunctions(writer);
		writer.scriptClose();
	}
	
	/**
	 * Widens the session State to every row read. Consecutive rows the current item merges form
	 * one item, written when a row does not merge or the rows end. With num_items 20, the 20th
	 * unmerged row breaks out after 19 items were written, and the pending one is written below,
	 * 20 in all. With num_items 0 the counter is at least 1 when checked, so every row is written.
	 */
	private void writeItems(int num_items,ResultSet rs,Request request) throws IOException
	{
		Calendar now = Calendar.getInstance();
		State state = (State) request.getSessionAttribute("news state");
		int items_written = 0;
		NewsItem item = null;
		while (true)
		{
			try	{
				while (rs.next())
				{
					Timestamp last_update = rs.getTimestamp("last_update");
					Timestamp earliest = state.earliest;
					if (state.earliest == null || state.earliest.after(last_update))
						state.earliest = last_update;
					if (state.latest == null || state.latest.before(last_update))
						state.latest = last_update;
					String provider_name = rs.getString("provider");
					NewsProvider provider = getProvider(provider_name);
					if (item == null)
						item = provider.newItem(rs,request);
					else if (!item.merge(provider,rs))
					{
						if (++items_written == num_items)
						{
							state.earliest = earliest;	// this row is not written: the next items start with it
							break;
						}
						item.write(now);
						item = provider.newItem(rs,request);
					}
				}
				rs.getStatement().close();
			}
			catch (SQLException e) { request.abort(e); }
			// If merging left fewer than num_items-1 items finished, 20 rows older than earliest
			// are read and the loop goes on; an empty result ends it. With num_items 0 the bound
			// is -1, so only one result set is read.
			if (items_written < (num_items-1) && state.earliest != null)
			{
				Query query = new Query("*","news","last_update<'"+state.earliest+"'","last_update DESC").setLimit(20);
				String where = (String) request.getSessionAttribute("news where");
				if (where != null)
					query.andWhere(where);
				rs = request.db.select(query);
				try {
					if (!rs.isBeforeFirst())
					{
						rs.getStatement().close();
						break;
					}
				}
				catch (SQLException e) { request.abort(e); }
			}
			else
				break;
		}
		// The item still pending when the rows end or the loop breaks is written here.
		if (item != null)
			item.write(now);
	}
	
	/**
	 * post_status sends the text to the Blog add URL and on success clears the box and calls
	 * fetch_new to show the post; each provider then adds its own button.
	 */
	public void writeStatusForm(Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		writer.write("<div class=\"status\">");
		writer.setAttribute("placeholder","What's on your mind?");
		writer.setAttribute("rows","2");
		writer.textAreaExpanding("status","width:100%",null,false);
		writer.scriptOpen();
		writer.javascriptFunction("post_status",null,
			"var t=$('status').value;if(t)XHR_post(context+'/Blog/add','text='+encodeURIComponent(t),"+
			"function(){var s=$('status');s.value='';s.getPrevious().getFirst().set('text','');fetch_new();});");
		writer.scriptClose();
		writer.write("<div class=\"post\">"+
			"<table style=\"background-color:inherit;width:100%;\"><tr><td>");
		for (NewsProvider provider: m_providers.values())
			provider.writeAddButton(request);
		writer.write("</td><td style=\"text-align:right;\">"+
			"<button class=\"btn btn-primary btn-sm\" onclick=\"post_status()\">Post</button></td></tr></table>"+
			"</div></div>");
	}
}
