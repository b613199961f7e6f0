package db;

import java.io.IOException;

import db.column.Column;
import web.HTMLWriter;

// records that their owner (the _owner_ column) may delete or edit where the flag says so; an administrator always may
public class RecordOwnerAccessPolicy
{
	private boolean m_delete;
	private boolean m_edit;

	// add and view are open to everyone signed in
	public RecordOwnerAccessPolicy(boolean add, boolean delete, boolean edit, boolean view)
	{
		m_delete = delete;
		m_edit = edit;
	}

	boolean allows(boolean delete, NameValuePairs data, Request request)
	{
		Person user = request.getUser();
		return user.isAdministrator() || (delete ? m_delete : m_edit) && Integer.toString(user.getId()).equals(data.getString("_owner_"));
	}

	// the owner's name; the owner is set on insert and kept after
	public Column getColumn(String display_name, Site site)
	{
		return new Column("_owner_")
		{
			@Override
			public void readInput(NameValuePairs name_value_pairs, Request request)
			{
			}

			@Override
			public void writeInput(View view, Request request) throws IOException
			{
				String owner = view.data().getString("_owner_");
				request.writer.write(HTMLWriter.escape(site.lookupName(owner == null ? Integer.toString(request.getUser().getId()) : owner, request.db)));
			}
		}.setDisplayName(display_name);
	}
}
