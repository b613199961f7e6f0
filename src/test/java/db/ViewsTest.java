/*
 * Drives the running webapp over HTTP as bob and alice, checking the add form, adding, listing,
 * editing and deleting discussions, and an attachment round trip. Titles carry System.nanoTime so
 * each run finds its own rows in the shared database that Client and the server both use.
 */
package db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import web.Client;

// jobs 9 to 11: the discussions through the Views module
public class ViewsTest
{
	private Client m_alice = new Client("alice");
	private Client m_bob = new Client("bob");

	public ViewsTest() throws Exception
	{
	}

	@Test
	public void startDiscussion() throws Exception
	{
		String form = m_bob.get("/Views/discussions/?db_mode=ADD_FORM");
		// The add form names the current user as poster, so bob sees his own full name.
		assertTrue(form.contains("name=\"title\"") && form.contains("<td>topic</td>") && form.contains("posted by</td><td>Bob Brown</td>"));
		String title = "Started" + System.nanoTime();
		// The markup in the text is expected back escaped in the news item.
		m_bob.post("/Views/discussions", "title=" + title + "&text=Its+<b>text</b>");
		String page = m_alice.get("/");
		// The page is cut at its first news item, expected to be bob's new discussion as the
		// newest.
		String item = page.substring(page.indexOf("class=\"news_item\""));
		assertTrue(item.startsWith("class=\"news_item\"><div><div class=\"news_item_header\"><div style=\"display:inline-block;vertical-align:middle;\"><h5 style=\"color:inherit;\">" +
			"<span class=\"news_item_person\">Bob Brown</span> started a discussion</h5>"));
		assertTrue(item.contains("<h5>" + title + "</h5><div style=\"max-height:250px;overflow:auto;\">Its &lt;b&gt;text&lt;/b&gt;</div>"));
	}

	@Test
	public void listAndFormOwnerOnly() throws Exception
	{
		String old_title = "Old" + System.nanoTime();
		m_alice.post("/Views/discussions", "title=" + old_title);
		String title = "New" + System.nanoTime();
		m_alice.post("/Views/discussions", "title=" + title + "&text=x");
		String list = m_bob.get("/Views/discussions");
		// The newer discussion is listed before the older one.
		assertTrue(list.indexOf(title) < list.indexOf(old_title));
		// The id comes from the first edit link in the list, which belongs to the newest title.
		String id = Client.find("/Views/discussions/(\\d+)',title:'Edit Discussion'", list);
		String form = m_bob.get("/Views/discussions/" + id);
		assertTrue(form.contains("value=\"" + title + "\"") && form.contains("posted by</td><td>Alice Adams</td>"));
		assertTrue(form.contains("like(this,'Discussions'," + id + ")") && form.contains("data-url=\"/discussions_comments?id=" + id + "\""));
		// A form opened by someone other than the owner has no Save button.
		assertFalse(form.contains("add_ok('Save'"));
		m_bob.post("/Views/discussions/" + id, "title=Taken&text=y");
		// Saving or deleting another user's discussion answers 403.
		assertEquals(403, m_bob.status);
		m_bob.post("/Views/discussions/" + id + "/delete", "");
		assertEquals(403, m_bob.status);
		m_alice.post("/Views/discussions/" + id, "title=" + title + "Saved&text=y");
		assertTrue(m_bob.get("/").contains("<h5>" + title + "Saved</h5>"));
		m_alice.post("/Views/discussions/" + id + "/delete", "");
		assertFalse(m_bob.get("/Views/discussions").contains(title) || m_bob.get("/").contains(title));
	}

	@Test
	public void attachmentDownloadsBack() throws Exception
	{
		m_bob.post("/Views/discussions", "title=Files");
		// Read straight from the database, MAX(id) is taken as bob's new discussion.
		String id = Client.db.lookupString(new Query("MAX(id)", "discussions", null));
		byte[] file = new byte[5000];
		// Random bytes, so any change on the way shows in the array comparison.
		new Random().nextBytes(file);
		m_bob.postFile("/Views/discussions_attachments", "discussions_id", id, "filename", file);
		String link = Client.find("<a href=\"(/Views/discussions_attachments/\\d+/filename)\">filename.bin</a>", m_bob.get("/Views/discussions/" + id));
		// send returns raw bytes, unlike get, which decodes them as UTF-8.
		assertArrayEquals(file, m_bob.send(java.net.http.HttpRequest.newBuilder(), link));
	}
}
