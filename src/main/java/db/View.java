/*
 * Renders one ViewDef as HTML in a given Mode. writeList writes a page with a table of every row.
 * writeForm writes an add or edit form that posts to /Views/{name}[/{id}]. For an edit form,
 * writeForm also writes the OneToMany sections, the form hooks' output and the Dialog's Save and
 * Delete buttons. Each Column writes its own input from data(), and the JavaScript written calls
 * page functions such as Dialog, submit_form, dialog_confirm and XHR_post.
 */
package db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import db.column.Column;
import web.HTMLWriter;

public class View
{
	public enum Mode
	{
		ADD_FORM, EDIT_FORM, FILTER_FORM, LIST
	}

	/**
	 * null in LIST mode.
	 */
	private NameValuePairs m_data;
	private Mode m_mode;
	private Request m_request;
	private ViewDef m_view_def;

	View(ViewDef view_def, Mode mode, NameValuePairs data, Request request)
	{
		m_view_def = view_def;
		m_mode = mode;
		m_data = data;
		m_request = request;
	}

	public NameValuePairs data()
	{
		return m_data;
	}

	public ViewDef getViewDef()
	{
		return m_view_def;
	}

	// a form for a Dialog; an EDIT_FORM adds its Save and Delete buttons to the Dialog, as its user may
	void writeForm() throws IOException
	{
		HTMLWriter writer = m_request.writer;
		String id = m_data.getString("id");
		// Without an id, the form posts to /Views/{name}, which Views treats as an insert; with
		// one, it posts to /Views/{name}/{id}, an update.
		String url = m_request.getContext() + "/Views/" + m_view_def.getName() + (id == null ? "" : "/" + id);
		// multipart/form-data lets FileColumn read uploads through getPart.
		writer.write("<form method=\"post\" enctype=\"multipart/form-data\" action=\"" + url + "\"><table class=\"table\">");
		for (String column_name: m_view_def.getColumnNamesForm())
		{
			Column column = m_view_def.getColumn(column_name);
			writer.write("<tr><td>").write(column.getDisplayName()).write("</td><td>");
			column.writeInput(this, m_request);
			writer.write("</td></tr>");
		}
		writer.write("</table></form>");
		// Relationships, hooks and buttons need an existing row, so every other mode stops here.
		if (m_mode != Mode.EDIT_FORM)
			return;
		for (OneToMany one_to_many: m_view_def.m_relationship_defs)
			writeRelationship(m_request.site.getViewDef(one_to_many.m_view_def_name), id);
		writer.write("<table class=\"table\">");
		for (FormHook hook: m_view_def.m_form_hooks)
			hook.after(this, m_mode, false, m_request);
		writer.write("</table>");
		RecordOwnerAccessPolicy access_policy = m_view_def.m_access_policy;
		// Without a policy, every user gets Save and Delete; allows(false, ...) checks the edit
		// flag.
		if (access_policy == null || access_policy.allows(false, m_data, m_request))
			writer.javascript("Dialog.top().add_ok('Save',function(){submit_form(Dialog.top().modal.getElement('form'),{onComplete:function(){location.reload()}})});");
		if (access_policy == null || access_policy.allows(true, m_data, m_request))
			writer.javascript("Dialog.top().add_ok('Delete',function(){dialog_confirm('Delete this " + m_view_def.getRecordName().toLowerCase() +
				"?',function(){XHR_post('" + url + "/delete',null,function(){location.reload()})})});");
	}

	// the rows, each opening its EDIT_FORM in a Dialog where that is a dialog mode
	void writeList() throws IOException
	{
		HTMLWriter writer = m_request.writer;
		m_request.site.writePageOpen(m_request);
		// The list falls back to the form's columns when no table columns are set.
		String[] column_names = m_view_def.m_column_names_table == null ? m_view_def.getColumnNamesForm() : m_view_def.m_column_names_table;
		writer.write("<h3>").write(m_view_def.getRecordName()).write("s</h3><table class=\"table table-hover\"><tr>");
		for (String column_name: column_names)
			writer.write("<th>").write(m_view_def.getColumn(column_name).getDisplayName()).write("</th>");
		writer.write("</tr>");
		// Rows open an edit Dialog on click only when EDIT_FORM is among the dialog modes.
		boolean dialog = Arrays.asList(m_view_def.m_dialog_modes).contains(Mode.EDIT_FORM);
		// Every row is listed; a null default order adds no ORDER BY.
		ResultSet rs = m_request.db.select(new Query("*", m_view_def.getFrom(), null, m_view_def.m_default_order_by));
		try
		{
			while (rs.next())
			{
				writer.write("<tr");
				if (dialog)
					writer.write(" onclick=\"new Dialog({url:context+'/Views/" + m_view_def.getName() + "/" + rs.getString("id") + "',title:'Edit " +
						m_view_def.getRecordName() + "',cancel:'Cancel'})\"");
				writer.write('>');
				for (String column_name: column_names)
					writer.write("<td>").write(HTMLWriter.escape(rs.getString(column_name))).write("</td>");
				writer.write("</tr>");
			}
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			m_request.abort(e);
		}
		writer.write("</table>");
	}

	// the rows of many that belong to this one, and the form that adds one; after an add the Dialog is opened again
	private void writeRelationship(ViewDef many, String id) throws IOException
	{
		HTMLWriter writer = m_request.writer;
		// The key name follows DBConnection.createManyTable: the one table's name plus _id, so
		// people gives people_id.
		String one_id = m_view_def.getFrom() + "_id";
		writer.write("<h5>").write(many.getRecordName()).write("s</h5>");
		// id is the run of digits that Views matched before writing the edit form.
		ResultSet rs = m_request.db.select(new Query("*", many.getFrom(), one_id + "=" + id, "id"));
		try
		{
			while (rs.next())
			{
				// Each related row is written as its columns' inputs, without a form of its own.
				View view = new View(many, Mode.EDIT_FORM, new NameValuePairs(rs), m_request);
				for (String column_name: many.getColumnNamesForm())
					many.getColumn(column_name).writeInput(view, m_request);
				writer.write("<br>");
			}
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			m_request.abort(e);
		}
		NameValuePairs data = new NameValuePairs();
		// Presetting the key fills a form column of that name with this row's id.
		data.set(one_id, id);
		new View(many, Mode.ADD_FORM, data, m_request).writeForm();
		// getPrevious('form') picks the add form written just above this button.
		writer.write("<button class=\"btn btn-default btn-sm\" onclick=\"submit_form(this.getPrevious('form'),{validate:true,onComplete:function(){" +
			"var d=Dialog.top();d.close();new Dialog(d.options)}})\">add ").write(many.getRecordName().toLowerCase()).write("</button>");
	}
}
