/*
 * Keeps each item's likes as a comma-separated list of user ids in the "likes" column of the
 * provider's table, with NULL meaning no likes. like and unlike read that string, add or remove
 * the current user's id, and write it back. write renders the Like/Unlike link and a sentence
 * naming the likers, and writeJavascriptFunctions emits the client functions that post to
 * News/<provider>/<id>/like or unlike and then fetch fresh likes HTML to replace the shown block.
 */
package social;

import db.Request;

import java.io.IOException;

import web.HTMLWriter;
import web.Util;

public class Likes
{
	public static void like(NewsProvider provider, String item_id, Request request)
	{
		String table = provider.getTable();
		String likes = request.db.lookupString(table, "likes", "id=" + item_id);
		String user_id = Integer.toString(request.getUser().getId());
		if (likes != null)
		{
			// A user id already present makes the call a no-op, so liking twice never duplicates
			// an id.
			for (String id: likes.split(","))
				if (user_id.equals(id))
					return;	// already likes this
			// Example: "3,7" liked by user 9 becomes "3,7,9".
			likes += "," + user_id;
		}
		else
			likes = user_id;
		request.db.update(table, "likes='" + likes + "'", "id=" + item_id);	
	}

	public static void unlike(NewsProvider provider, String item_id, Request request)
	{
		String table = provider.getTable();
		String likes = request.db.lookupString(table, "likes", "id=" + item_id);
		if (likes == null)
			return;
		String[] ids = likes.split(",");
		String user_id = Integer.toString(request.getUser().getId());
		// Only the first occurrence is removed; an absent id leaves the row unchanged.
		int index = Util.indexOf(ids, user_id);
		if (index == -1)
			return;	// doesn't like this
		// Rebuilds the list without that index: "3,7,9" with user 7 removed becomes "3,9".
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ids.length; i++)
		{
			if (i != index)
			{
				if (s.length() > 0)
					s.append(',');
				s.append(ids[i]);
			}
		}
		// Removing the last liker stores NULL rather than an empty string, keeping NULL as the
		// only "no likes" value.
		if (s.length() == 0)
			request.db.update(table, "likes=NULL", "id=" + item_id);
		else
			request.db.update(table, "likes='" + s.toString() + "'", "id=" + item_id);
	}
	
	public static void write(NewsProvider provider, String item_id, Request request) throws IOException
	{
		HTMLWriter writer = request.writer;
		String user_id = Integer.toString(request.getUser().getId());
		StringBuilder people = null;
		boolean user_likes = false;
		String likes = request.db.lookupString(provider.getTable(), "likes", "id=" + item_id);
		if (likes != null)
		{
			String[] ids = likes.split(",");
			people = new StringBuilder();
			// The current user is moved to the front as "You", and others are appended as escaped
			// names in stored order.
			for (String id: ids)
			{
				if (id.equals(user_id))
				{
					if (people.length() > 0)
						people.insert(0, ", ");
					people.insert(0, "You");
					user_likes = true;
				}
				else
				{
					if (people.length() > 0)
						people.append(", ");
					people.append(HTMLWriter.escape(request.site.lookupName(id, request.db)));
				}
			}
		}
		writer.write("<div class=\"likes\"><a href=\"#\" title=\"").write(user_likes ? "Unlike" : "Like").write(" this\" onclick=\"return ").
			write(user_likes ? "unlike" : "like").write("(this,'").write(provider.getName()).write("',").write(item_id).write(")\">").
			write(user_likes ? "Unlike" : "Like").write("</a>");
		if (people != null)
		{
			writer.write(" \u00b7 ");
			// The last comma is replaced by " and": "You, name3, name9" becomes "You, name3 and
			// name9 like this."
			int comma = people.lastIndexOf(",");
			if (comma == -1)
				writer.write(people.toString()).write("You".equals(people.toString()) ? " like this." : " likes this.");
			else
				writer.write(people.substring(0, comma)).write(" and").write(people.substring(comma + 1)).write(" like this.");
		}
		writer.write("</div>");
	}
	
	public static void writeJavascriptFunctions(HTMLWriter writer) throws IOException
	{
		writer.scriptOpen();
		// l is the clicked link, p the provider name and i the item id; after the post, the
		// fetched HTML's first element replaces the link's parent, the likes div.
		writer.javascriptFunction("like", "l,p,i", "XHR_post(context+'/News/'+p+'/'+i+'/like',null,function(){" +
			"XHR_get(context+'/News/'+p+'/'+i+'/likes',function(t){new Element('div',{html:t}).getFirst().replaces(l.getParent())})});return false;");
		writer.javascriptFunction("unlike", "l,p,i", "XHR_post(context+'/News/'+p+'/'+i+'/unlike',null,function(){" +
			"XHR_get(context+'/News/'+p+'/'+i+'/likes',function(t){new Element('div',{html:t}).getFirst().replaces(l.getParent())})});return false;");
		writer.scriptClose();
	}
}
