/*
 * Stores uploads on disk and serves them back. readInput saves a posted file under the path
 * getPath builds and records its file name and dir column value. download streams that same path
 * back, and writeInput writes the link to it and a file input. m_dir_column must be set through
 * setDirColumn before use, since getPath and readInput read it.
 */
package db.column;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.Part;

import db.NameValuePairs;
import db.Request;
import db.View;
import db.ViewDef;
import web.HTMLWriter;

// an uploaded file, kept in the files folder (the setting "files") as {dir}/{dir column}/{file name}; the column holds the file name
public class FileColumn extends Column
{
	/**
	 * When true, an edit form still shows the file input, so the file can be replaced.
	 */
	private boolean m_allow_editing = true;
	private String m_dir;
	private String m_dir_column;
	private String m_title_column;
	/**
	 * Kept to build the /Views/{name}/{id}/{column} link that Views routes to download.
	 */
	private String m_view_def_name;

	public FileColumn(String name, ViewDef view_def, String dir)
	{
		super(name);
		m_view_def_name = view_def.getName();
		m_dir = dir;
		// The link text defaults to the file name itself.
		m_title_column = name;
	}

	public void download(NameValuePairs data, Request request) throws IOException
	{
		Path path = getPath(data, request);
		// The MIME type is looked up from the file name's extension.
		request.response.setContentType(request.request.getServletContext().getMimeType(path.toString()));
		request.response.setHeader("Content-Disposition", "attachment; filename=\"" + path.getFileName() + "\"");
		Files.copy(path, request.response.getOutputStream());
	}

	private Path getPath(NameValuePairs data, Request request)
	{
		// With files "/data", dir "docs", a dir column value of "12" and a file name "a.pdf", the
		// path is /data/docs/12/a.pdf.
		return Paths.get(request.site.getSetting("files"), m_dir, data.getString(m_dir_column), data.getString(m_name));
	}

	@Override
	public void readInput(NameValuePairs name_value_pairs, Request request) throws IOException
	{
		Part part;
		try
		{
			part = request.request.getPart(m_name);
		}
		catch (ServletException e)
		{
			throw new IOException(e);
		}
		// When no file is chosen, the pairs are left as they are, so an update keeps the stored
		// file name.
		if (part == null || part.getSize() == 0)
			return;
		// getFileName keeps only the last part of the submitted name, so "x/a.pdf" becomes
		// "a.pdf".
		name_value_pairs.set(m_name, Paths.get(part.getSubmittedFileName()).getFileName().toString());
		// Parsing and formatting keeps only an integer, so "012" becomes "12"; text that is not a
		// number throws NumberFormatException.
		name_value_pairs.set(m_dir_column, Integer.toString(Integer.parseInt(request.getParameter(m_dir_column))));
		Path path = getPath(name_value_pairs, request);
		// Creates any folders missing along the path before the copy.
		Files.createDirectories(path.getParent());
		try (InputStream in = part.getInputStream())
		{
			// A file with the same name in that folder is overwritten.
			Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public FileColumn setAllowEditing(boolean allow_editing)
	{
		m_allow_editing = allow_editing;
		return this;
	}

	public FileColumn setDirColumn(String dir_column)
	{
		m_dir_column = dir_column;
		return this;
	}

	public FileColumn setTitleColumn(String title_column)
	{
		m_title_column = title_column;
		return this;
	}

	// a link that downloads the file; a file input (with the dir column) where a file may be given
	@Override
	public void writeInput(View view, Request request) throws IOException
	{
		NameValuePairs data = view.data();
		String id = data.getString("id");
		if (id != null)
			request.writer.write("<a href=\"" + request.getContext() + "/Views/" + m_view_def_name + "/" + id + "/" + m_name + "\">")
				.write(HTMLWriter.escape(data.getString(m_title_column))).write("</a>");
		if (id == null || m_allow_editing)
			request.writer.write("<input type=\"file\" required name=\"" + m_name + "\"><input type=\"hidden\" name=\"" + m_dir_column +
				"\" value=\"" + data.getString(m_dir_column) + "\">");
	}
}
