/*
 * Tests the supervisor's building blocks: template output, URI encoding, HTTP dates, page history,
 * copying request items into fields, transaction paths, quality-valued headers and user-agent
 * classification. The page helper builds a NullPage with a given ID and fixed history flags, and
 * the request helper fakes an HttpServletRequest through a dynamic proxy. Tests share no state
 * beyond the temporary folder rule.
 */
package lanvovia.supervisor;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import lanvovia.HTTPDate;
import lanvovia.Page;
import lanvovia.URIValue;
import lanvovia.mockup.output.source.SuperPage;

/** The rules the jobs rest on, and the source template. */
public class RuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A String field takes the first of several item values and a String[] field takes all of them
	 * in order, as the reflect test checks.
	 */
	static public class Form extends NullPage {
		String one;
		String many[];
	}

	static Page page(PageID id, final boolean allow, final boolean clear)
	{
		Page p = new NullPage() {
			public boolean isAllowHistoryAdd() { return allow; }
			public boolean isHistoryClear() { return clear; }
		};
		p.setID(id);
		return p;
	}

	/** A request whose only header is name, with these values. */
	static RequestParameter request(final String name, final String... value)
	{
		RequestParameter req = new RequestParameter();
		// The proxy answers getHeaders with the values when the header name matches, else an empty
		// enumeration; any other call returns value[0] when its first argument equals name, else
		// null, so it suits only calls made with at least one argument.
		req.setParam(RequestParameter.Method.GET, (HttpServletRequest)Proxy.newProxyInstance(
			RuleTest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
			(proxy, m, a) -> m.getName().equals("getHeaders") ?
				Collections.enumeration(name.equals(a[0]) ? Arrays.asList(value) : Arrays.<String>asList()) :
				name.equals(a[0]) ? value[0] : null), null);
		return req;
	}

	@Test
	public void templateWritesPackageAndCharset() throws Exception
	{
		File f = tmp.newFile("SuperPage.java");
		// Read back as UTF-8, the file must show the package, import and charset substituted, the
		// Japanese class comment, and no "#1" or "#2" left.
		new SuperPage().output(f, "example.site", "Shift_JIS");
		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(s.contains("package example.site;\n") && s.contains("import example.site.base.*;\n"));
		assertTrue(s.contains("@return Shift_JIS\n") && s.contains("return \"Shift_JIS\";"));
		assertTrue(s.contains("サイトページ基底クラス。"));
		assertFalse(s.contains("#1") || s.contains("#2"));
	}

	@Test
	public void uriEncode() throws Exception
	{
		// Spaces, quotes, angle brackets and non-ASCII bytes are escaped while / ? & ; # and ~
		// stay literal, and the escaped bytes come from the named charset.
		assertEquals("http://h/a%20b/%E6%97%A5?x=%22%3C%3E%22&y=~;z#f",
			URIValue.encode("http://h/a b/日?x=\"<>\"&y=~;z#f", "UTF-8"));
		assertEquals("%93%FA%0A", URIValue.encode("日\n", "Shift_JIS"));
	}

	@Test
	public void httpDate() throws Exception
	{
		HTTPDate d = new HTTPDate("Sun, 06 Nov 1994 08:49:37 GMT");
		assertEquals("Sun, 06 Nov 1994 08:49:37 GMT", d.toString());
		assertTrue(d.compareTo(new HTTPDate("Sun, 06 Nov 1994 08:49:38 GMT")) < 0);
		assertEquals(0, d.compareTo(new HTTPDate(d.toString())));
		try {
			new HTTPDate("1994-11-06");
			fail();
		} catch(ParseException e) {
		}
	}

	@Test
	public void historyRule()
	{
		// x2 reuses x1's ID with clear set, after which y is no longer found; x3 reuses it without
		// clear, and y1, added just before it, stays found.
		PageID x = new PageID(null, 0), y = new PageID(null, 1);
		History h = new History();
		Page x1 = page(x, true, true), y1 = page(y, true, true), x2 = page(x, true, true);
		h.add(x1);
		h.add(y1);
		h.add(x2);
		assertSame(x2, h.getPage(x));
		assertNull(h.getPage(y));
		// A page with allow set to false leaves no entry for y.
		h.add(page(y, false, true));
		assertNull(h.getPage(y));
		Page x3 = page(x, true, false);
		h.add(y1);
		h.add(x3);
		assertSame(x3, h.getPage(x));
		assertSame(y1, h.getPage(y));
	}

	@Test
	public void reflectCopiesItemsIntoFields() throws Exception
	{
		RequestParameter req = new RequestParameter();
		req.addItem("one", "a");
		req.addItem("one", "b");
		req.addItem("many", "x");
		req.addItem("many", "y");
		req.addItem("none", "z");
		Form f = new Form();
		f.reflect(req);
		assertEquals("a", f.one);
		assertArrayEquals(new String[]{"x", "y"}, f.many);
	}

	@Test
	public void sequencerParsesPathsAndCatchesRepeatedAndForgedNumbers()
	{
		PageFactory f = new PageFactory(NullPage.class, Form.class);
		PageID p0 = f.getPage(0).getID(), p1 = f.getPage(1).getID();
		TransactionSequencer seq = new TransactionSequencer();
		String uri = TransactionSequencer.makeURI(seq, p0, p1);
		// A fresh URI parses to both pages with called false, even inside a prefix and a
		// ;jsessionid suffix; parsing it again, or a made-up number 99, sets called.
		PathData d = TransactionSequencer.parsePath(seq, "/app/" + uri + ";jsessionid=abc", f);
		assertSame(p0, d.from.getID());
		assertSame(p1, d.to.getID());
		assertFalse(d.called);
		assertTrue(TransactionSequencer.parsePath(seq, uri, f).called);
		assertTrue(TransactionSequencer.parsePath(seq, "0_1_99", f).called);
		// A URI made without a sequencer or a from page parses with from null.
		d = TransactionSequencer.parsePath(seq, TransactionSequencer.makeURI(null, null, p1), f);
		assertNull(d.from);
		assertFalse(d.called);
		// A page index beyond the two, or a bare class path, parses to null, though the factory
		// itself resolves that path to Form.
		assertNull(TransactionSequencer.parsePath(seq, "0_7", f));
		assertNull(TransactionSequencer.parsePath(seq, "/app/Form", f));
		// A redirect URI comes back in redirect; it and sequenced URIs need a session, while the
		// bare class path does not.
		String r = seq.makeRedirectURI();
		assertEquals(r, TransactionSequencer.parsePath(seq, "/app/" + r, f).redirect);
		assertTrue(TransactionSequencer.isMustSession(r) && TransactionSequencer.isMustSession(uri));
		assertFalse(TransactionSequencer.isMustSession("/app/Form"));
		assertSame(p1, f.getPage("/app/Form;jsessionid=abc").getID());
	}

	@Test
	public void headerWithQuality()
	{
		// Entries keep header order; q, with or without a space after the semicolon, becomes the
		// quality, and no q gives null. An absent header gives null, not an empty array.
		RequestParameter.HeaderQuality q[] =
			request("Accept-Encoding", "gzip;q=0.5, deflate", "br; q=0").getHeaderWithQuality("Accept-Encoding");
		assertEquals(3, q.length);
		assertEquals("gzip", q[0].getValue());
		assertEquals(0.5f, q[0].getQuality(), 0);
		assertEquals("deflate", q[1].getValue());
		assertNull(q[1].getQuality());
		assertEquals("br", q[2].getValue());
		assertEquals(0f, q[2].getQuality(), 0);
		assertNull(request("Accept", "*/*").getHeaderWithQuality("Accept-Encoding"));
	}

	@Test
	public void mobileAndSearchEngineFromUserAgent()
	{
		assertEquals(RequestParameter.Mobile.DOCOMO, request("User-Agent", "DoCoMo/2.0 P903i").judgMobile());
		assertEquals(RequestParameter.Mobile.AU, request("User-Agent", "KDDI-SA31 UP.Browser/6.2").judgMobile());
		assertEquals(RequestParameter.Mobile.J_PHONE, request("User-Agent", "SoftBank/1.0/910T").judgMobile());
		assertEquals(RequestParameter.Mobile.OTHER, request("User-Agent", "Mozilla/5.0").judgMobile());
		assertEquals(RequestParameter.SearchEngine.GOOGLE, request("User-Agent", "Googlebot/2.1").judgSearchEngine());
		assertEquals(RequestParameter.SearchEngine.YAHOO, request("User-Agent", "Yahoo! Slurp").judgSearchEngine());
		assertEquals(RequestParameter.SearchEngine.BING, request("User-Agent", "Mozilla/5.0 (compatible; bingbot/2.0)").judgSearchEngine());
		assertEquals(RequestParameter.SearchEngine.NO_SEARCHENGINE, request("User-Agent", "Mozilla/5.0").judgSearchEngine());
	}
}
