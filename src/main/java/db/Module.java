/*
 * Base class for the request handlers that a Site holds by name. handleRequest dispatches through
 * reflection to a public @AdminTask method. init runs when Site.addModule registers the module,
 * and newViewDef lets a module supply the ViewDef for a name Site asks about. handleRequest
 * returns true when it has answered the request.
 */
package db;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

import javax.servlet.http.HttpServletResponse;

import web.AdminTask;

public class Module
{
	protected String m_name;

	public Module()
	{
		// The default name is the simple class name, the key Site.getModule uses.
		m_name = getClass().getSimpleName();
	}

	public Module(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}

	// runs the @AdminTask method that the last path segment names, for an administrator only
	public boolean handleRequest(Request request) throws IOException
	{
		// getMethods also returns inherited public methods; the first one that matches the name
		// and annotation handles the request.
		for (Method method: getClass().getMethods())
			if (method.getName().equals(request.getPathSegment(-1)) && method.isAnnotationPresent(AdminTask.class))
			{
				if (!request.getUser().isAdministrator())
				{
					request.response.sendError(HttpServletResponse.SC_FORBIDDEN);
					return true;
				}
				Parameter[] parameters = method.getParameters();
				Object[] args = new Object[parameters.length];
				for (int i=0; i<args.length; i++)
					args[i] = parameters[i].getType() == Request.class ? request : request.getParameter(parameters[i].getName());
				try
				{
					method.invoke(this, args);
				}
				catch (ReflectiveOperationException e)
				{
					// An exception thrown by the task arrives wrapped in InvocationTargetException
					// and ends the request through abort.
					request.abort(e);
				}
				return true;
			}
		return false;
	}

	public void init(Site site, DBConnection db)
	{
	}

	public ViewDef newViewDef(String name, Site site)
	{
		// Returning null makes Site ask the next module.
		return null;
	}
}
