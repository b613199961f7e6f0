/*
 * Holds a web application's modules and the ViewDefs built for it. getViewDef asks each module, in
 * registration order, for a ViewDef by name and falls back to a plain ViewDef. It caches the
 * result, so later requests get the same instance. The class also reads settings, looks up
 * people's names and writes the common page head.
 */
package db;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import web.Util;

public class Site
{
	private ServletContext m_context;
	/**
	 * The LinkedHashMap keeps registration order for getViewDef. Adding a module under an existing
	 * name replaces the earlier one in the same place.
	 */
	private Map<String,Module> m_modules = new LinkedHashMap<String,Module>();
	private Map<String,ViewDef> m_view_defs = new HashMap<String,ViewDef>();

	public Site(ServletContext context)
	{
		m_context = context;
	}

	public void addModule(Module module, DBConnection db)
	{
		m_modules.put(module.getName(), module);
		// The module is stored before init runs, so getModule can already find it during init.
		module.init(this, db);
	}

	public String getDisplayName()
	{
		return m_context.getServletContextName();
	}

	public Module getModule(String name)
	{
		return m_modules.get(name);
	}

	// a context parameter of web.xml, or the system property of that name
	public String getSetting(String name)
	{
		return System.getProperty(name, m_context.getInitParameter(name));
	}

	/**
	 * synchronized so two requests cannot both build and store a ViewDef for the same name.
	 */
	public synchronized ViewDef getViewDef(String name)
	{
		ViewDef view_def = m_view_defs.get(name);
		if (view_def == null)
		{
			for (Module module: m_modules.values())
				if (view_def == null)
					view_def = module.newViewDef(name, this);
			if (view_def == null)
				view_def = new ViewDef(name);
			m_view_defs.put(name, view_def);
		}
		return view_def;
	}

	public String lookupName(String person_id, DBConnection db)
	{
		String[] row = db.readRow("SELECT first,last FROM people WHERE id=?", person_id);
		// The first and last name are joined with a space; an unknown id gives null.
		return row == null ? null : Util.join(" ", row);
	}

	public void writePageOpen(Request request) throws IOException
	{
		String context = request.getContext();
		// The context path prefixes every link, and the script defines the global context variable
		// that View's onclick code builds URLs from.
		request.writer.write("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").write(getDisplayName()).write("</title>")
			.write("<link rel=\"stylesheet\" href=\"" + context + "/webjars/bootstrap/3.4.1/css/bootstrap.min.css\">")
			.write("<link rel=\"stylesheet\" href=\"" + context + "/web.css\">")
			.write("<script src=\"" + context + "/mootools-core.min.js\"></script><script src=\"" + context + "/web.js\"></script>")
			.write("<script>var context='" + context + "';</script></head><body><div class=\"container\">");
	}
}
