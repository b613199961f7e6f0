/*
 * News provider for discussion threads with a title, text, timestamp and owner, plus file
 * attachments kept in a separate "<table>_attachments" table. init brings the main table's columns
 * in line with the definition, including any the superclass adds, and creates the attachments
 * table. newViewDef builds the view for the discussions themselves, linked one-to-many to the
 * attachments view, and the attachments view itself, returning null for any other name. writeItem
 * renders the escaped title and text for the news feed.
 */
package social;

import db.DBConnection;
import db.JDBCColumn;
import db.JDBCTable;
import db.OneToMany;
import db.RecordOwnerAccessPolicy;
import db.Request;
import db.Site;
import db.View;
import db.ViewDef;
import db.column.Column;
import db.column.FileColumn;

import java.io.IOException;
import java.sql.Types;

import web.HTMLWriter;

public class Discussions extends NewsProvider
{
	public Discussions()
	{
		super("discussions", "started a discussion");
	}

	public void init(Site site, DBConnection db)
	{
		// title is limited to 60 characters; _owner_ is a reference to the people table.
		JDBCTable table_def = new JDBCTable()
			.add(new JDBCColumn("title", Types.VARCHAR, 60))
			.add(new JDBCColumn("text", Types.VARCHAR))
			.add(new JDBCColumn("_timestamp_", Types.TIMESTAMP))
			.add(new JDBCColumn("_owner_", "people"));
		addColumns(table_def);
		db.getTable(m_table, true).createMissingColumns(table_def, db).dropExtraColumns(table_def, db);
		db.createManyTable(m_table, m_table + "_attachments", "filename VARCHAR");
	}

	public ViewDef newViewDef(String name, Site site)
	{
		if (name.equals("discussions"))
		{
			// The same policy object is used both for access control and to supply the "posted by"
			// column below.
			RecordOwnerAccessPolicy record_owner_access_policy = new RecordOwnerAccessPolicy(true, true, true, true);
			// Discussions are listed newest first, and add and edit open as dialogs; addHooks
			// wraps the view def before the attachments relationship is added.
			return addHooks(new ViewDef(name)
				.setAccessPolicy(record_owner_access_policy)
				.setDefaultOrderBy("_timestamp_ DESC")
				.setDialogModes(new View.Mode[] {View.Mode.ADD_FORM, View.Mode.EDIT_FORM})
				.setRecordName("Discussion")
				.setTimestampRecords(true)
				.setColumnNamesForm(new String[] {"title", "text", "_owner_"})
				.setColumnNamesTable(new String[] {"title"})
				.setColumn(record_owner_access_policy.getColumn("posted by", site))
				.setColumn(new Column("_timestamp_").setDisplayName("when"))
				.setColumn(new Column("text").setDisplayName("topic"))
				).addRelationshipDef(new OneToMany(name + "_attachments"));
		}
		if (name.equals(m_table + "_attachments"))
		{
			ViewDef view_def = new ViewDef(name);
			view_def.setRecordName("Attachment");
			// Files are stored under "<table>/attachments", grouped by the parent discussion's id;
			// the filename cannot be edited after upload.
			view_def.setColumn(new FileColumn("filename", view_def, m_table + "/attachments").setAllowEditing(false).setDirColumn(m_table + "_id").setTitleColumn("filename"));
			return view_def;
		}
		return null;
	}

	@Override
	public void writeAddButton(Request request) throws IOException
	{
		writeAddButton("comment", "discussions", request);
	}

	@Override
	public void writeItem(int item_id, Request request) throws IOException
	{
		// Title and text are escaped before writing, so user-entered markup is shown as text.
		request.writer.write("<h5>").write(HTMLWriter.escape(request.db.lookupString(m_table, "title", "id=" + item_id))).write("</h5><div style=\"max-height:250px;overflow:auto;\">");
		request.writer.write(HTMLWriter.escape(request.db.lookupString(m_table, "text", "id=" + item_id))).write("</div>");
	}
}
