/*
 * Runs the example site plus a test page as number 2 on Jetty at a free port, and checks the
 * framework over real HTTP. TestSite records the illegal-request type and the error in static
 * fields that reset clears before each test, and its request limit can be lowered. TestPage takes
 * its behaviour from the "mode" item. Client carries the session cookie from one send to the next
 * and reads bodies, decompressing gzip.
 */
package example;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.Cookie;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import lanvovia.Downloadable;
import lanvovia.HTTPDate;
import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageFactory;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;
import lanvovia.supervisor.Supervisor.IllegalRequest;

/** The jobs, through the example site and a test page served by Jetty. */
public class SiteTest {
	static final String DATE = "Sun, 06 Nov 1994 08:49:37 GMT";
	static final byte DATA[] = new byte[10000];
	static Server server;
	static String base;

	/**
	 * The hooks run on server threads, so they record into volatile statics that the test thread
	 * reads.
	 */
	static public class TestSite extends Site {
		static volatile int max_count = 10;
		static volatile IllegalRequest illegal;
		static volatile Throwable error;
		/**
		 * Same order as Site, so the entry page is 0, NextPage is 1 and TestPage is 2.
		 */
		static final PageFactory factory = new PageFactory(TopPage.class, NextPage.class, TestPage.class);

		public void onError(Throwable t) { error = t; }
		public Forward onIllegalRequest(IllegalRequest type, RequestParameter req, Page last, Page to)
		{
			illegal = type;
			return super.onIllegalRequest(type, req, last, to);
		}
		public int getRequestMaxCount() { return max_count; }
		public PageFactory getPageFactory() { return factory; }
	}

	/** Page 2: what it does is chosen by the request item "mode". */
	static public class TestPage extends Page {
		/**
		 * Set by the 503 test: block mode counts entered down, then waits for release.
		 */
		static CountDownLatch entered, release;
		String mode = "";

		public Forward input(RequestParameter req, Forward fw)
		{
			// Added on every input, so each transition response should carry k=v.
			fw.out_cookie.add(new Cookie("k", "v"));
			if(req.getItem("renew") != null)
				req.makeNewSession();
			return fw;
		}
		public Page output(Page from, RequestParameter req) throws PageException
		{
			mode = req.getItem("mode") == null ? "" : req.getItem("mode")[0];
			// Thrown as a runtime exception so that SandBox wraps it; the test expects a 500
			// containing this message.
			if(mode.equals("throw"))
				throw new IllegalStateException("boom");
			try {
				if(mode.equals("block")) {
					entered.countDown();
					release.await();
				}
			} catch(InterruptedException e) {
				throw new PageException(e);
			}
			// The download page replaces this page as output; the other modes return null, meaning
			// this page.
			return mode.equals("download") ? new Download() : null;
		}
		public void write(PrintWriter w) throws IOException
		{
			// Writes a page link and an absolute URI with a non-ASCII query, both checked by the
			// URI test.
			w.print(mode + " <a href=\"" + Supervisor.makeWithSessionURI("LANVOVIA(PAGE)2", getCharset()) + "\"> " +
				Supervisor.makeWithSessionURI("LANVOVIA(HTTP)8080/app/TestPage?q=日本", getCharset()));
		}
		public String getContentType() { return mode.equals("text") ? "text/plain" : null; }
		public boolean isXML() { return mode.equals("xml"); }
		public boolean isGZIP() { return mode.equals("gzip"); }
		public HTTPDate getLastModified()
		{
			try {
				return mode.equals("dated") ? new HTTPDate(DATE) : null;
			} catch(ParseException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** A download whose stream hands its bytes over a few at a time. */
	static public class Download extends TestPage implements Downloadable {
		/**
		 * Always gzip, so compression depends only on the request's Accept-Encoding.
		 */
		public boolean isGZIP() { return true; }
		public InputStream getInputStream()
		{
			return new ByteArrayInputStream(DATA) {
				// Returns at most 7 bytes per read and reports nothing available, so the full-body
				// assertion needs the sender to keep reading until the end of the stream.
				public synchronized int read(byte b[], int off, int len) { return super.read(b, off, Math.min(len, 7)); }
				public synchronized int available() { return 0; }
			};
		}
	}

	static class Client {
		String cookie;
		HttpURLConnection con;
		int status;
		byte body[];
		List<String> set_cookie;

		Client send(String method, String path, String form, String... header) throws IOException
		{
			con = (HttpURLConnection)new URL(path.startsWith("http") ? path : base + path).openConnection();
			// Redirects are not followed, so tests see the 302 and its Location.
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod(method);
			if(cookie != null)
				con.setRequestProperty("Cookie", cookie);
			for(int i = 0; i < header.length; i += 2)
				con.setRequestProperty(header[i], header[i + 1]);
			if(form != null) {
				con.setDoOutput(true);
				con.getOutputStream().write(form.getBytes("UTF-8"));
			}
			status = con.getResponseCode();
			set_cookie = con.getHeaderFields().get("Set-Cookie");
			// Keeps only the JSESSIONID cookie, so a new session ID replaces the old one.
			for(String c : set_cookie == null ? Arrays.<String>asList() : set_cookie) {
				if(c.startsWith("JSESSIONID="))
					cookie = c.split(";")[0];
			}
			// Bodies of error statuses come from the error stream, which may be null.
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if(in != null) {
				if("gzip".equals(con.getContentEncoding()))
					in = new GZIPInputStream(in);
				byte buf[] = new byte[4096];
				for(int n; (n = in.read(buf)) > 0; )
					out.write(buf, 0, n);
			}
			body = out.toByteArray();
			return this;
		}

		String text() throws IOException { return new String(body, "UTF-8"); }
		String header(String name) { return con.getHeaderField(name); }
		/** The page's form action or link, as a path. */
		String link() throws IOException
		{
			// Takes the first action or href in the page; links are relative to /app/, hence the
			// prefix.
			Matcher m = Pattern.compile("(?:action|href)=\"([^\"]*)\"").matcher(text());
			assertTrue(text(), m.find());
			return "/app/" + m.group(1);
		}
	}

	@BeforeClass
	static public void start() throws Exception
	{
		// A varied pattern, i*31 truncated to a byte, so misordered bytes would fail the
		// comparison.
		for(int i = 0; i < DATA.length; i++)
			DATA[i] = (byte)(i * 31);
		// Port 0 lets Jetty pick a free port, which is then read back from the connector.
		server = Main.start(0, new TestSite());
		base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	static public void stop() throws Exception
	{
		server.stop();
	}

	@Before
	public void reset()
	{
		TestSite.illegal = null;
		TestSite.error = null;
	}

	static Client get(String path, String... header) throws IOException
	{
		return new Client().send("GET", path, null, header);
	}

	/** The entry page, a post of the name, and the GET of the redirect. */
	static Client toNext(String name) throws IOException
	{
		Client c = get("/app/TopPage");
		c.send("POST", c.link(), "name=" + name);
		// The post of a transition answers 302, and following Location gives the output kept for
		// that redirect key.
		assertEquals(302, c.status);
		return c.send("GET", c.header("Location"), null);
	}

	@Test
	public void entryPage() throws IOException
	{
		Client c = get("/app/TopPage");
		assertEquals(200, c.status);
		assertEquals("text/html;charset=utf-8", c.header("Content-Type").replace(" ", "").toLowerCase());
		assertEquals("no-cache, no-store", c.header("Cache-Control"));
		// The form posts a transition from page 0 to page 1, followed by a request number.
		assertTrue(c.text().contains("<form method=\"post\" action=\"0_1_"));
	}

	@Test
	public void transitionTakesThePageFromHistory() throws IOException
	{
		Client c = toNext("Taro");
		assertTrue(c.text().contains("Taro"));
		// The back link reaches the entry page from history, so the posted name shows again in its
		// field and no illegal request is raised.
		assertTrue(c.send("GET", c.link(), null).text().contains("value=\"Taro\""));
		assertNull(TestSite.illegal);
	}

	@Test
	public void postIsRedirectedAndReloadShowsItAgain() throws IOException
	{
		Client c = toNext("Hanako");
		assertEquals(200, c.status);
		assertTrue(c.text().contains("Hanako"));
		// Reloading the redirect URL shows the kept output again.
		assertTrue(c.send("GET", c.con.getURL().toString(), null).text().contains("Hanako"));
	}

	@Test
	public void emptyInputShowsTheSamePageWithItsMessage() throws IOException
	{
		Client c = toNext("");
		assertTrue(c.text().contains("名前を入力してください。"));
		assertTrue(c.text().contains("<form"));
	}

	@Test
	public void illegalRequestsReachTheHook() throws IOException
	{
		Client c = get("/app/TopPage");
		String action = c.link();
		// The first post of an action succeeds; posting the same number again counts as a repeat.
		assertEquals(302, c.send("POST", action, "name=Taro").status);
		assertEquals(403, c.send("POST", action, "name=Taro").status);
		assertEquals(IllegalRequest.REPEAT_SAME_REQUEST, TestSite.illegal);
		get("/app/NextPage").send("POST", "/app/0_1", "name=Taro");
		// Posting 0_1 after only NextPage was shown finds no entry page in history.
		assertEquals(IllegalRequest.NOT_FOUND_HISTORY, TestSite.illegal);
		// A client without a session gets SESSION_ERROR, and the hook's forward leads to the entry
		// form.
		c = new Client().send("POST", "/app/0_1", "name=Taro");
		assertEquals(IllegalRequest.SESSION_ERROR, TestSite.illegal);
		assertTrue(c.send("GET", c.header("Location"), null).text().contains("<form"));
		TestSite.illegal = null;
		// A crawler and an unknown page name both get 403 without reaching the hook.
		assertEquals(403, get("/app/0_1", "User-Agent", "Googlebot/2.1").status);
		assertEquals(403, get("/app/Unknown").status);
		assertNull(TestSite.illegal);
	}

	@Test
	public void errorGives500WithTraceAndDropsTheSession() throws IOException
	{
		Client c = get("/app/TestPage?mode=throw");
		assertEquals(500, c.status);
		assertTrue(c.text().contains("IllegalStateException: boom"));
		assertTrue(TestSite.error instanceof IllegalStateException);
		// The session is dropped after the error, so the next transition finds none.
		c.send("GET", "/app/2_2", null);
		assertEquals(IllegalRequest.SESSION_ERROR, TestSite.illegal);
	}

	@Test
	public void requestsPastTheMaxCountGet503() throws Exception
	{
		// With a limit of one, a second request arrives while the first is held inside output.
		TestSite.max_count = 1;
		TestPage.entered = new CountDownLatch(1);
		TestPage.release = new CountDownLatch(1);
		Thread th = new Thread() {
			public void run()
			{
				try {
					get("/app/TestPage?mode=block");
				} catch(IOException e) {
				}
			}
		};
		th.start();
		try {
			TestPage.entered.await();
			assertEquals(503, get("/app/TopPage").status);
		} finally {
			// Released in finally so the server thread and join do not hang if the assertion
			// fails; the limit is restored for the other tests.
			TestPage.release.countDown();
			th.join();
			TestSite.max_count = 10;
		}
	}

	@Test
	public void contentType() throws IOException
	{
		String xml = "/app/TestPage?mode=xml";
		// XHTML is sent when it is accepted or for the mobile User-Agent shown, and not when q=0;
		// an explicit content type takes precedence.
		assertTrue(get(xml, "Accept", "text/html, application/xhtml+xml").header("Content-Type").startsWith("application/xhtml+xml"));
		assertTrue(get(xml, "Accept", "application/xhtml+xml;q=0").header("Content-Type").startsWith("text/html"));
		assertTrue(get(xml, "User-Agent", "DoCoMo/2.0 P903i").header("Content-Type").startsWith("application/xhtml+xml"));
		assertTrue(get("/app/TestPage?mode=text").header("Content-Type").startsWith("text/plain"));
	}

	@Test
	public void conditionalGet() throws IOException
	{
		Client c = get("/app/TestPage?mode=dated");
		// A dated page sends its date and public caching; an equal If-Modified-Since gives 304,
		// and an earlier one gives 200.
		assertEquals(DATE, c.header("Last-Modified"));
		assertEquals("public", c.header("Cache-Control"));
		assertEquals(304, get("/app/TestPage?mode=dated", "If-Modified-Since", DATE).status);
		assertEquals(200, get("/app/TestPage?mode=dated", "If-Modified-Since", "Sat, 05 Nov 1994 08:49:37 GMT").status);
	}

	@Test
	public void gzip() throws IOException
	{
		Client c = get("/app/TestPage?mode=gzip", "Accept-Encoding", "gzip");
		// The body is compressed only when gzip is accepted with a nonzero quality.
		assertEquals("gzip", c.header("Content-Encoding"));
		assertTrue(c.text().startsWith("gzip <a"));
		assertNull(get("/app/TestPage?mode=gzip", "Accept-Encoding", "gzip;q=0").header("Content-Encoding"));
	}

	@Test
	public void downloadIsSentWholePlainAndGzip() throws IOException
	{
		// All the bytes arrive, both plain and gzipped, despite the 7-byte reads.
		assertArrayEquals(DATA, get("/app/TestPage?mode=download").body);
		Client c = get("/app/TestPage?mode=download", "Accept-Encoding", "gzip");
		assertEquals("gzip", c.header("Content-Encoding"));
		assertArrayEquals(DATA, c.body);
	}

	@Test
	public void cookiesOfTheForwardReachTheResponse() throws IOException
	{
		Client c = get("/app/TestPage");
		// The link is a transition, so TestPage.input runs and its cookie is sent.
		c.send("GET", c.link(), null);
		assertEquals(200, c.status);
		assertTrue(c.set_cookie.contains("k=v"));
	}

	@Test
	public void uriWithHostAndSessionButNoSessionForCrawlers() throws IOException
	{
		String text = get("/app/TestPage").text();
		// The absolute URI carries ;jsessionid= before the percent-encoded query; for a crawler,
		// no session ID is added.
		assertTrue(text, text.matches("(?s).* http://localhost:8080/app/TestPage;jsessionid=[^?]+\\?q=%E6%97%A5%E6%9C%AC"));
		text = get("/app/TestPage", "User-Agent", "Googlebot/2.1").text();
		assertFalse(text, text.contains("jsessionid"));
		assertTrue(text, text.endsWith("?q=%E6%97%A5%E6%9C%AC"));
	}

	@Test
	public void sessionOfAnotherClientIsDroppedAndNewSessionKeepsHistory() throws IOException
	{
		Client c = get("/app/TestPage", "User-Agent", "A");
		String first = c.cookie;
		// A different User-Agent drops the session, which gives a new cookie.
		c.send("GET", "/app/TestPage", null, "User-Agent", "B");
		assertNotEquals(first, c.cookie);
		String second = c.cookie;
		// renew gives another session ID, yet the following transition still succeeds without an
		// illegal request, so the history carried over.
		c.send("GET", c.link() + "?renew=1", null, "User-Agent", "B");
		assertEquals(200, c.status);
		assertNotEquals(second, c.cookie);
		c.send("GET", c.link(), null, "User-Agent", "B");
		assertEquals(200, c.status);
		assertNull(TestSite.illegal);
	}
}
