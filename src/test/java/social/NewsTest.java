/*
 * Exercises the News, Blog and comments paths of the running webapp as alice and bob: posting,
 * editing, deleting, paging, likes, comments, the Atom feed and the rebuild task. The helpers post
 * through /Blog/add and read ids back with regexes, the news id from the home page and the blog id
 * from a single item's like link, so each test can tie one to the other. Some checks read or
 * change rows directly through Client.db.
 */
package social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import db.Query;
import web.Client;

// jobs 1 to 8, 12 and 13 over HTTP: alice is an administrator, bob is not
public class NewsTest
{
	private Client m_alice = new Client("alice");
	private Client m_bob = new Client("bob");

	public NewsTest() throws Exception
	{
	}

	private static String blogId(Client client, String news_id) throws Exception
	{
		return Client.find("like\\(this,'Blog',(\\d+)\\)", client.get("/News/" + news_id));
	}

	private static String firstItem(Client client) throws Exception
	{
		// The first ni id on the home page is the newest news item.
		return Client.find("id=\"ni(\\d+)\"", client.get("/"));
	}

	// the news id of the new post
	private static String post(Client client, String text) throws Exception
	{
		client.post("/Blog/add", "text=" + text);
		// Only right if no other post lands between the two requests.
		return firstItem(client);
	}

	@Test
	public void homePage() throws Exception
	{
		post(m_alice, "home");
		String page = m_bob.get("/");
		// The status form and the add discussion control are on the home page for a
		// non-administrator too.
		assertTrue(page.contains("id=\"status\"") && page.contains("onclick=\"post_status()\">Post</button>") && page.contains("title=\"add discussion\""));
		assertTrue(page.contains("<span class=\"news_item_person\">Alice Adams</span> </h5>") && page.contains(" seconds ago</div>"));
		assertTrue(page.contains("<div style=\"max-height:250px;overflow:auto;\">home</div>"));
		assertTrue(page.contains("onclick=\"return like(this,'Blog',") && page.contains("placeholder=\"Write a comment...\""));
		for (String part: page.split("</script>"))
			assertTrue(part.split("<script>", -1).length <= 2); // no script opened inside another
	}

	@Test
	public void postShowsAtTheTop() throws Exception
	{
		String text = "status" + System.nanoTime();
		m_bob.post("/Blog/add", "text=" + text);
		assertTrue(m_alice.get("/News/" + firstItem(m_alice)).contains(">" + text + "</div>"));
	}

	@Test
	public void editOwnPostMovesItUp() throws Exception
	{
		String news_id = post(m_alice, "before");
		// The edit form holds the current text in a textarea.
		assertTrue(m_alice.get("/News/" + news_id + "/edit").contains(">before</textarea>"));
		// Bob's later post pushes alice's down; the update must bring it back to the top.
		post(m_bob, "later");
		Thread.sleep(1100); // an update's news time is to the second
		String blog_id = blogId(m_alice, news_id);
		m_alice.post("/Blog/" + blog_id + "/update", "text=after");
		// Bob's update of alice's post must change nothing: the item still reads "after".
		m_bob.post("/Blog/" + blog_id + "/update", "text=taken");
		assertTrue(m_alice.get("/News/" + news_id).contains(">after</div>"));
		assertEquals(news_id, firstItem(m_bob));
	}

	@Test
	public void deleteOnlyOwnPost() throws Exception
	{
		String text = "deleted" + System.nanoTime();
		String news_id = post(m_bob, text);
		String blog_id = blogId(m_bob, news_id);
		String other_id = post(m_alice, "not bob's");
		m_bob.post("/News/" + other_id + "/delete", "");
		// Bob's delete of alice's post leaves it in place; the apostrophe comes back escaped.
		assertTrue(m_bob.get("/News/" + other_id).contains("not bob&#39;s"));
		m_bob.post("/News/" + news_id + "/delete", "");
		// Deleting the news item gives an empty page and also removes its blog row.
		assertEquals("", m_bob.get("/News/" + news_id));
		assertFalse(Client.db.rowExists("blog", "id=" + blog_id));
	}

	@Test
	public void newAndNextItems() throws Exception
	{
		String tag = "page" + System.nanoTime() + "-";
		for (int i=0; i<22; i++)
		{
			// Texts 0 to 21; the 2 ms sleep keeps their times in order.
			m_bob.post("/Blog/add", "text=" + tag + i + ".");
			Thread.sleep(2);
		}
		Client.db.delete("blog", "text='" + tag + "21.'"); // its news row is passed over, so the first page reads on past 20 rows
		String page = m_alice.get("/");
		// With text 21 deleted the first page holds 20 down to 1, twenty items, and 0 moves to the
		// next page.
		assertEquals(20, page.split("class=\"news_item\"").length - 1);
		assertTrue(page.contains(tag + "20.") && !page.contains(tag + "0."));
		assertTrue(m_alice.get("/News/next").contains(tag + "0."));
		m_bob.post("/Blog/add", "text=" + tag + "new");
		// /News/new is expected to hold only what was added after alice's earlier pages.
		String items = m_alice.get("/News/new");
		assertTrue(items.contains(tag + "new") && !items.contains(tag + "20."));
	}

	@Test
	public void likeUnlikeAndWhoLikes() throws Exception
	{
		String likes = "/News/Blog/" + blogId(m_alice, post(m_alice, "liked")) + "/";
		// Unliking with no like in place, and liking twice, must leave bob as the only liker.
		m_alice.post(likes + "unlike", "");
		m_bob.post(likes + "like", "");
		m_bob.post(likes + "like", "");
		// The current user is named "You" in the likes line.
		assertTrue(m_bob.get(likes + "likes").contains(">Unlike</a> \u00b7 You like this."));
		assertTrue(m_alice.get(likes + "likes").contains(">Like</a> \u00b7 Bob Brown likes this."));
		m_alice.post(likes + "like", "");
		assertTrue(m_alice.get(likes + "likes").contains("You and Bob Brown like this."));
		m_bob.post(likes + "unlike", "");
		assertTrue(m_bob.get(likes + "likes").endsWith("Alice Adams likes this.</div>"));
	}

	@Test
	public void commentsOnAnItem() throws Exception
	{
		String news_id = post(m_alice, "commented");
		String blog_id = blogId(m_alice, news_id);
		post(m_bob, "newer");
		Thread.sleep(1100);
		// The sleep puts the comment's time a second past bob's post, so the comment moves alice's
		// item back to the top.
		m_alice.post("/blog_comments/add", "item_id=" + blog_id + "&comment=first <i>");
		assertEquals(news_id, firstItem(m_bob));
		String comments = "/blog_comments?id=" + blog_id;
		assertTrue(m_bob.get(comments).contains("Alice Adams</span> first &lt;i&gt;<div"));
		String comment_id = Client.find("comment_popup\\(this,'blog_comments',(\\d+)\\)", m_alice.get(comments));
		assertTrue(m_alice.get("/blog_comments/" + comment_id + "/edit").contains(">first &lt;i&gt;</textarea>"));
		m_alice.post("/blog_comments/" + comment_id + "/update", "comment=second");
		// Bob's update and delete of alice's comment must leave it as "second".
		m_bob.post("/blog_comments/" + comment_id + "/update", "comment=taken");
		m_bob.post("/blog_comments/" + comment_id + "/delete", "");
		assertTrue(m_bob.get(comments).contains("</span> second"));
		m_alice.post("/blog_comments/" + comment_id + "/delete", "");
		assertFalse(m_bob.get(comments).contains("</span> second"));
	}

	@Test
	public void atomFeed() throws Exception
	{
		// %26 is the form-encoded "&", so the stored text is "fed & <b>bold</b>".
		post(m_bob, "fed %26 <b>bold</b>");
		String feed = m_alice.get("/News");
		// The feed must parse as XML and hold one entry per news row.
		int entries = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(feed))).getElementsByTagName("entry").getLength();
		assertEquals(Client.db.lookupInt(new Query("COUNT(*)", "news", null), 0), entries);
		assertTrue(feed.contains("<title>Bob Brown</title><link href=\"http://localhost:"));
		// The summary is escaped twice, once as item HTML and once as XML text, so "&" becomes
		// "&amp;amp;".
		assertTrue(feed.contains("overflow:auto;&quot;&gt;fed &amp;amp; &amp;lt;b&amp;gt;bold&amp;lt;/b&amp;gt;&lt;/div&gt;</summary>"));
	}

	@Test
	public void rebuildForAdministratorsOnly() throws Exception
	{
		post(m_bob, "rebuilt");
		m_bob.post("/News/rebuild", "provider_name=Blog");
		assertEquals(403, m_bob.status);
		// An unknown provider name comes back as a message in the body.
		assertEquals("provider Nope not found", m_alice.post("/News/rebuild", "provider_name=Nope"));
		// With Blog's news rows deleted, the rebuild must recreate exactly one per blog row.
		Client.db.delete("news", "provider='Blog'");
		m_alice.post("/News/rebuild", "provider_name=Blog");
		assertEquals(Client.db.lookupInt(new Query("COUNT(*)", "blog", null), 0), Client.db.lookupInt(new Query("COUNT(*)", "news", "provider='Blog'"), -1));
		assertTrue(m_alice.get("/").contains(">rebuilt</div>"));
	}
}
