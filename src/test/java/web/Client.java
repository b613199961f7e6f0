/*
 * The first Client made starts one Jetty server for the whole JVM under a class lock and records
 * its base URI. Each Client then sends through its own HttpClient, whose cookie manager keeps one
 * server session per user. Every request carries Basic authorization, and send leaves the last
 * status code in status for the tests to check.
 */
package web;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import db.DBConnection;

// a user's session with the webapp, which is started once in an embedded Jetty from its web.xml and stubs/realm.properties
public class Client
{
	/**
	 * From the db system property; the tests use it for direct checks and setup.
	 */
	public static final DBConnection db = new DBConnection(System.getProperty("db"));
	private static URI s_uri;
	private String m_authorization;
	private HttpClient m_http_client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	public int status;

	public Client(String user) throws Exception
	{
		// The password equals the user name: alice sends "alice:alice" in Base64.
		m_authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes());
		synchronized (Client.class)
		{
			if (s_uri == null)
			{
				// Port 0 lets the system choose a free port, read back from the connector after
				// start.
				Server server = new Server(0);
				server.addBean(new HashLoginService("social", "stubs/realm.properties"));
				WebAppContext context = new WebAppContext("src/main/webapp", "/");
				// The webapp loads classes from the test class path first, so both sides use the
				// same classes.
				context.setParentLoaderPriority(true);
				server.setHandler(context);
				server.start();
				s_uri = URI.create("http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort());
			}
		}
	}

	// group 1 of the first match of regex in s
	public static String find(String regex, String s)
	{
		Matcher matcher = Pattern.compile(regex).matcher(s);
		// Null when nothing matches.
		return matcher.find() ? matcher.group(1) : null;
	}

	public String get(String path) throws Exception
	{
		return new String(send(HttpRequest.newBuilder(), path), StandardCharsets.UTF_8);
	}

	public String post(String path, String form) throws Exception
	{
		return new String(send(HttpRequest.newBuilder().header("Content-Type", "application/x-www-form-urlencoded").POST(BodyPublishers.ofString(form)), path),
			StandardCharsets.UTF_8);
	}

	public void postFile(String path, String name, String value, String file_name, byte[] file) throws Exception
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A multipart body with boundary "b": a text field, then the file part, whose file name
		// gets ".bin" appended.
		body.writeBytes(("--b\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n--b\r\nContent-Disposition: form-data; name=\"" +
			file_name + "\"; filename=\"" + file_name + ".bin\"\r\n\r\n").getBytes());
		body.writeBytes(file);
		body.writeBytes("\r\n--b--\r\n".getBytes());
		send(HttpRequest.newBuilder().header("Content-Type", "multipart/form-data; boundary=b").POST(BodyPublishers.ofByteArray(body.toByteArray())), path);
	}

	public byte[] send(HttpRequest.Builder builder, String path) throws Exception
	{
		// The path is resolved against the server's base URI.
		var response = m_http_client.send(builder.uri(s_uri.resolve(path)).header("Authorization", m_authorization).build(), BodyHandlers.ofByteArray());
		status = response.statusCode();
		return response.body();
	}
}
