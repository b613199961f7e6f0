/*
 * Settings for one view: its table (the same as its name), record name, columns, the columns its
 * form and list show, sort order, dialog modes, access policy, timestamping, OneToMany
 * relationships and hooks. View reads these to render, and Views reads them to insert, update and
 * delete. The setters return this for chaining, but the add*Hook methods return nothing. Site
 * caches each instance, so one ViewDef serves every later request for its name.
 */
package db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import db.column.Column;

public class ViewDef
{
	/**
	 * null means View and Views make no access checks.
	 */
	RecordOwnerAccessPolicy m_access_policy;
	private String[] m_column_names_form;
	/**
	 * null makes the list use the form's columns.
	 */
	String[] m_column_names_table;
	/**
	 * Insertion order sets the default form order; setting a column whose name exists replaces it
	 * in place.
	 */
	private Map<String,Column> m_columns = new LinkedHashMap<String,Column>();
	/**
	 * Raw ORDER BY text; null adds no ORDER BY.
	 */
	String m_default_order_by;
	List<DeleteHook> m_delete_hooks = new ArrayList<DeleteHook>();
	/**
	 * Empty, so by default no list row opens a Dialog.
	 */
	View.Mode[] m_dialog_modes = {};
	List<FormHook> m_form_hooks = new ArrayList<FormHook>();
	List<InsertHook> m_insert_hooks = new ArrayList<InsertHook>();
	private String m_name;
	private String m_record_name;
	List<OneToMany> m_relationship_defs = new ArrayList<OneToMany>();
	/**
	 * When true, Views.insert adds a _timestamp_ value.
	 */
	boolean m_timestamp_records;
	List<UpdateHook> m_update_hooks = new ArrayList<UpdateHook>();

	public ViewDef(String name)
	{
		m_name = name;
		// View adds "s" for headings, so a record name "Note" shows as "Notes".
		m_record_name = name;
	}

	public void addDeleteHook(DeleteHook hook)
	{
		m_delete_hooks.add(hook);
	}

	public void addFormHook(FormHook hook)
	{
		m_form_hooks.add(hook);
	}

	public void addInsertHook(InsertHook hook)
	{
		m_insert_hooks.add(hook);
	}

	public ViewDef addRelationshipDef(OneToMany one_to_many)
	{
		m_relationship_defs.add(one_to_many);
		return this;
	}

	public void addUpdateHook(UpdateHook hook)
	{
		m_update_hooks.add(hook);
	}

	Column getColumn(String name)
	{
		Column column = m_columns.get(name);
		// A name that was never set gets a new plain Column on each call, so changes made to it
		// are not kept.
		return column == null ? new Column(name) : column;
	}

	// by default the columns that were set
	String[] getColumnNamesForm()
	{
		// A set array is returned as it is, not copied.
		return m_column_names_form == null ? m_columns.keySet().toArray(new String[0]) : m_column_names_form;
	}

	public String getFrom()
	{
		return m_name;
	}

	public String getName()
	{
		return m_name;
	}

	public String getRecordName()
	{
		return m_record_name;
	}

	public ViewDef setAccessPolicy(RecordOwnerAccessPolicy access_policy)
	{
		m_access_policy = access_policy;
		return this;
	}

	public ViewDef setColumn(Column column)
	{
		m_columns.put(column.getName(), column);
		return this;
	}

	public ViewDef setColumnNamesForm(String[] column_names)
	{
		m_column_names_form = column_names;
		return this;
	}

	public ViewDef setColumnNamesTable(String[] column_names)
	{
		m_column_names_table = column_names;
		return this;
	}

	public ViewDef setDefaultOrderBy(String order_by)
	{
		m_default_order_by = order_by;
		return this;
	}

	public ViewDef setDialogModes(View.Mode[] modes)
	{
		m_dialog_modes = modes;
		return this;
	}

	public ViewDef setRecordName(String record_name)
	{
		m_record_name = record_name;
		return this;
	}

	public ViewDef setTimestampRecords(boolean timestamp_records)
	{
		m_timestamp_records = timestamp_records;
		return this;
	}
}
