/*
 * Base for a source of news items: it owns a table and, through its delete, insert and update
 * hooks, keeps a matching news row with item id, owner, timestamps and copies of the duplicate
 * columns. The base writes no item content, no edit form and allows neither editing nor deleting.
 */
package social;

import db.DeleteHook;
import db.InsertHook;
import db.JDBCColumn;
import db.JDBCTable;
import db.Module;
import db.NameValuePairs;
import db.Request;
import db.UpdateHook;
import db.View;
import db.ViewDef;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import web.HTMLWriter;

public class NewsProvider extends Module implements DeleteHook,InsertHook,UpdateHook
{
	private String m_action;
	/**
	 * Columns copied from the provider's rows into its news rows, so the news table can be
	 * filtered on them; null means none.
	 */
	protected JDBCColumn[] m_duplicate_columns;
	private boolean m_email_commenters;
	protected String m_table;
	
	public NewsProvider(String table,String action)
	{
		m_table = table;
		m_action = action;
	}

	/**
	 * Adds the duplicate columns and a likes column to the provider's table definition.
	 */
	protected void addColumns(JDBCTable table_def)
	{
		if (m_duplicate_columns != null)
			for (JDBCColumn column: m_duplicate_columns)
				table_def.add(column);
		table_def.add(new JDBCColumn("likes",java.sql.Types.VARCHAR));
	}
	
	protected ViewDef addHooks(ViewDef view_def)
	{
		view_def.addDeleteHook(this);
		view_def.addInsertHook(this);
		view_def.addUpdateHook(this);
		return view_def;
	}

	/**
	 * The item is owned by the current user; with no _timestamp_ given, the current time in
	 * MM/dd/yyyy hh:mm:ss a form is used for both _timestamp_ and last_update.
	 */
	protected void addNewsItem(int item_id,NameValuePairs name_value_pairs,Request request)
	{
		NameValuePairs nvp = new NameValuePairs();
		nvp.set("provider",m_name);
		nvp.set("item_id",item_id);
		nvp.set("_owner_",request.getUser().getId());
		String timestamp = name_value_pairs.getString("_timestamp_");
		if (timestamp == null)
			timestamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date());
		nvp.set("_timestamp_",timestamp);
		nvp.set("last_update",timestamp);
		duplicateColumns(name_value_pairs,nvp);
		request.db.insert("news",nvp);
	}

	/**
	 * Takes the text after the first '=' as the item id and strips one character at each end if it
	 * starts with a quote; id='12' gives 12. The provider's news rows for that item are then
	 * deleted.
	 */
	public void afterDelete(String where,Request request)
	{
		where = where.substring(where.indexOf('=')+1);
		if (where.charAt(0) == '\'')
			where = where.substring(1,where.length()-1);
		request.db.delete("news","provider='"+m_name+"' AND item_id="+where);
	}

	public void afterInsert(NameValuePairs name_value_pairs,int row_id,Request request)
	{
		addNewsItem(row_id,name_value_pairs,request);
	}

	/**
	 * Passing true refreshes both timestamps, so the item moves to the top of the feed.
	 */
	public void afterUpdate(String key_value,NameValuePairs name_value_pairs,Request request)
	{
		updateNewsItem(key_value,true,name_value_pairs,request);
	}

	public boolean beforeDelete(StringBuilder where,Request request)
	{
		return true;
	}
	
	/**
	 * Fills duplicate columns the insert leaves out with their defaults, so duplicateColumns finds
	 * them and copies them into the news row.
	 */
	public boolean beforeInsert(NameValuePairs name_value_pairs,Request request)
	{
		setDuplicateColumnDefaults(name_value_pairs);
		return true;
	}
	
	public boolean beforeUpdate(String key_value,NameValuePairs name_value_pairs,Request request)
	{
		return true;
	}
	
	public boolean canDelete()
	{
		return false;
	}
	
	public boolean canEdit()
	{
		return false;
	}
	
	public void commentAdded(int id)
	{
	}
	
	/**
	 * Copies only the duplicate columns present in from.
	 */
	private void duplicateColumns(NameValuePairs from,NameValuePairs to)
	{
		if (m_duplicate_columns != null)
			for (JDBCColumn duplicate_column: m_duplicate_columns)
				if (from.containsName(duplicate_column.name))
					to.set(duplicate_column.name,from.getString(duplicate_column.name));
	}
	
	public String getItemAction()
	{
		return m_action;
	}
	
	public String getTable()
	{
		return m_table;
	}

	public boolean insert(Request request)
	{
		return(false);
	}
	
	/**
	 * If the provider row behind the news row no longer exists, the news row is deleted and null
	 * returned instead of an item.
	 */
	public NewsItem newItem(ResultSet rs,Request request)
	{
		try {
			if (!request.db.rowExists(m_table,"id="+rs.getInt("item_id")))
			{
				request.db.delete("news","id="+rs.getInt("id"));
				return(null);
			}
		}
		catch (SQLException e) { request.abort(e); }
		return(new NewsItem(this,rs,request));
	}

	public void setDuplicateColumnDefaults(NameValuePairs name_value_pairs)
	{
		if (m_duplicate_columns != null)
			for (JDBCColumn duplicate_column: m_duplicate_columns)
				if (!name_value_pairs.containsName(duplicate_column.name))
				{
					String default_value = duplicate_column.getDefaultValue();
					if (default_value != null)
						name_value_pairs.set(duplicate_column.name,default_value);
				}
	}
	
	public NewsProvider setDuplicateColumns(JDBCColumn[] duplicate_columns)
	{
		m_duplicate_columns = duplicate_columns;
		return this;
	}

	public boolean update(Request request)
	{
		return(false);
	}

	/**
	 * last_update is always set to now, which makes the item newer than the session's latest and
	 * so sent by the new action; _timestamp_, the time shown, changes only when update_timestamp
	 * is true.
	 */
	protected void updateNewsItem(String item_id,boolean update_timestamp,NameValuePairs name_value_pairs,Request request)
	{
		NameValuePairs nvp = new NameValuePairs();
		String timestamp = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a").format(new Date());
		if (update_timestamp)
			nvp.set("_timestamp_",timestamp);
		nvp.set("last_update",timestamp);
		duplicateColumns(name_value_pairs,nvp);
		request.db.update("news",nvp,"provider='"+m_name+"' AND item_id="+item_id);
	}

	public void writeAddButton(Request request) throws IOException
	{
	}
	
	/**
	 * Writes a button that opens the named view's add form in a dialog and, when the submit
	 * completes, calls fetch_new and closes the dialog.
	 */
	protected void writeAddButton(String glyphicon,String view_def_name,Request request) throws IOException
	{
		String record_name = request.site.getViewDef(view_def_name).getRecordName();
		request.writer.write("<button class=\"btn btn-default btn-sm\" style=\"margin-right:10px;\"")
			.write(" title=\"add ").write(record_name.toLowerCase()).write("\"")
			.write(" onclick=\"new Dialog({cancel:true,"+
				"ok:{text:'add',click:function(){submit_form(Dialog.top().modal.getElement('form'),{"+
					"onComplete:function(){debugger;fetch_new();Dialog.top().close();},validate:true"+
				"})}},"+
				"title:'Add a ").write(record_name).write("',")
				.write("url:context+'/Views/").write(view_def_name).write("/?db_mode=")
					.write(View.Mode.ADD_FORM.toString())
					.write("',width:'auto'})\">")
					.write("<span class=\"glyphicon glyphicon-").write(glyphicon).write("\" style=\"color:inherit;\">")
					.write("</span></button>");
	}
	
	public void writeEditForm(String item_id,String news_id,Request request) throws IOException
	{
		
	}
	
	public void writeItem(int item_id,Request request) throws IOException
	{
	}
}
