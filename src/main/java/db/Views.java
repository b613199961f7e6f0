/*
 * Serves /Views requests. It checks the path, gets the ViewDef from Site and, when an id is given,
 * loads that row before choosing an action. Posted changes first pass the access policy, checked
 * against the stored row. Each change then runs the ViewDef's before hooks in order, and any one
 * of them can cancel it. The after hooks run once the change is made.
 */
package db;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.http.HttpServletResponse;

import db.column.FileColumn;

/**
 * The rows of the view defs: GET /Views/{view def} lists them (with db_mode=ADD_FORM: the form that adds one),
 * GET /Views/{view def}/{id} gives a row's form, GET .../{id}/{file column} its file; POST inserts, updates and deletes
 * (.../{id}/delete), through the view def's hooks and access policy.
 */
public class Views extends Module
{
	private void delete(ViewDef view_def, String id, Request request)
	{
		// A StringBuilder, so beforeDelete hooks can extend the condition, e.g. append " AND
		// _owner_=5"; the afterDelete hooks see the final text.
		StringBuilder where = new StringBuilder("id=" + id);
		for (DeleteHook hook: view_def.m_delete_hooks)
			if (!hook.beforeDelete(where, request))
				return;
		request.db.delete(view_def.getFrom(), where.toString());
		for (DeleteHook hook: view_def.m_delete_hooks)
			hook.afterDelete(where.toString(), request);
	}

	@Override
	public boolean handleRequest(Request request) throws IOException
	{
		// Segment 0 is this module's own; /Views/notes/7/delete gives name "notes", id "7" and,
		// below, action "delete".
		String name = request.getPathSegment(1);
		String id = request.getPathSegment(2);
		// names and ids go into the SQL
		if (name == null || !name.matches("\\w+") || id != null && !id.matches("\\d+"))
			return false;
		// Any valid name gets a ViewDef, even one no module defines.
		ViewDef view_def = request.site.getViewDef(name);
		boolean post = "POST".equals(request.request.getMethod());
		if (id == null)
		{
			if (post)
				insert(view_def, request);
			else if (View.Mode.ADD_FORM.toString().equals(request.getParameter("db_mode")))
				new View(view_def, View.Mode.ADD_FORM, new NameValuePairs(), request).writeForm();
			else
				new View(view_def, View.Mode.LIST, null, request).writeList();
			return true;
		}
		NameValuePairs data = null;
		ResultSet rs = request.db.select(new Query("*", view_def.getFrom(), "id=" + id));
		try
		{
			if (rs.next())
				data = new NameValuePairs(rs);
			rs.getStatement().close();
		}
		catch (SQLException e)
		{
			request.abort(e);
		}
		String action = request.getPathSegment(3);
		// An id with no row returns false, so the request counts as not handled.
		if (data == null)
			return false;
		if (!post)
		{
			if (action == null)
				new View(view_def, View.Mode.EDIT_FORM, data, request).writeForm();
			else if (view_def.getColumn(action) instanceof FileColumn)
				((FileColumn)view_def.getColumn(action)).download(data, request);
			else
				return false;
			return true;
		}
		boolean delete = "delete".equals(action);
		// The check uses the stored row, so _owner_ comes from the database, not from the posted
		// data.
		if (view_def.m_access_policy != null && !view_def.m_access_policy.allows(delete, data, request))
			request.response.sendError(HttpServletResponse.SC_FORBIDDEN);
		else if (delete)
			delete(view_def, id, request);
		else
			update(view_def, id, request);
		return true;
	}

	private void insert(ViewDef view_def, Request request) throws IOException
	{
		NameValuePairs name_value_pairs = readInputs(view_def, request);
		if (view_def.m_access_policy != null)
			name_value_pairs.set("_owner_", request.getUser().getId());
		if (view_def.m_timestamp_records)
			name_value_pairs.set_timestamp_();
		for (InsertHook hook: view_def.m_insert_hooks)
			if (!hook.beforeInsert(name_value_pairs, request))
				return;
		// The keys of the pairs become the INSERT's column names.
		int id = request.db.insert(view_def.getFrom(), name_value_pairs);
		for (InsertHook hook: view_def.m_insert_hooks)
			hook.afterInsert(name_value_pairs, id, request);
	}

	private NameValuePairs readInputs(ViewDef view_def, Request request) throws IOException
	{
		NameValuePairs name_value_pairs = new NameValuePairs();
		// Only the form's columns are read from the request.
		for (String column_name: view_def.getColumnNamesForm())
			view_def.getColumn(column_name).readInput(name_value_pairs, request);
		return name_value_pairs;
	}

	private void update(ViewDef view_def, String id, Request request) throws IOException
	{
		NameValuePairs name_value_pairs = readInputs(view_def, request);
		for (UpdateHook hook: view_def.m_update_hooks)
			if (!hook.beforeUpdate(id, name_value_pairs, request))
				return;
		// Only the pairs that were read are set; a column whose parameter is absent keeps its
		// stored value.
		request.db.update(view_def.getFrom(), name_value_pairs, "id=" + id);
		for (UpdateHook hook: view_def.m_update_hooks)
			hook.afterUpdate(id, name_value_pairs, request);
	}
}
