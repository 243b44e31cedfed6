/*
 * Dispatches every GET and POST through a fixed page cycle. preset builds a DataHolder with the
 * session data, the parsed request and a search-engine flag, and registers it per thread and per
 * servlet instance. doAction resolves the previous and requested pages, asks onIllegalRequest
 * about session, history and repeated-request problems, and runs SandBox.input on the previous
 * page to obtain a Forward. output_call then runs SandBox.output, and write sends the result and
 * records the page in history. While a request is registered, makeWithSessionURI uses the same
 * holder to rewrite marker links and attach the session ID.
 */
package lanvovia.supervisor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lanvovia.Downloadable;
import lanvovia.HTTPDate;
import lanvovia.Page;
import lanvovia.URIValue;

/**
 * サーブレット機能のサポートと、ページインスタンスの呼び出し順を管理します。<br>
 * 通常のCotrollerサーブレットにおいては、このクラスを継承したクラスを作成します。<br>
 * 処理中に発生したエラーやリクエストは外部からフックが可能です。
 * @see Forward
 * @see RequestParameter
 * @see Supervisor#onError
 * @see Supervisor#onIllegalRequest
 */
public abstract class Supervisor extends HttpServlet {
	/**
	 * onIllegalRequestで問題のタイプを示す定数クラス
	 * @see Supervisor#onIllegalRequest
	 */
	static public enum IllegalRequest
	{
		/**
		 * doAction passes SESSION_ERROR when a path needing a session arrives without one,
		 * NOT_FOUND_HISTORY when the previous page is missing from history, and
		 * REPEAT_SAME_REQUEST when the path was already called.
		 */
		REPEAT_SAME_REQUEST,
		NOT_FOUND_HISTORY,
		SESSION_ERROR;

		private static final long serialVersionUID = 1L;
	};
	/**
	 * Session attribute key for the SessionData; preset reads it, while write and makeNewSession
	 * store it.
	 */
	static final String SESSION_DATA = "lanvovia$data";
	/**
	 * Markers searched for at the start of each "/"-separated segment of a URI; index 0 names a
	 * page, indexes 1 and 2 name the host with a protocol.
	 */
	static final public String LINK_DEF[] = {
		"LANVOVIA(PAGE)",
		"LANVOVIA(HTTP)",
		"LANVOVIA(HTTPS)"
		};
	/**
	 * Marker lengths, used both for the prefix match and to cut off the number that follows.
	 */
	static private final int LINK_LEN[] = {
		LINK_DEF[0].length(),
		LINK_DEF[1].length(),
		LINK_DEF[2].length()
		};
	/**
	 * Protocol prefixes indexed like LINK_DEF; entry 0 is not used by resolveHost, because index 0
	 * segments go to resolvePage.
	 */
	static private final String LINK_PROT[] = {
		"",
		"http://",
		"https://"
		};
	/**
	 * Sent as the content type when an XML page goes to a client that accepts it or is a listed
	 * mobile carrier.
	 */
	static private final String XHTML = "application/xhtml+xml";
	
	static {
		// Runs once, when the class is loaded, before any request is served.
		SandBox.doStart();
	}

	/**
	 * Holder of the request running on each thread; preset adds it and doGet/doPost remove it
	 * after doAction, and every lookup tries this map first.
	 */
	static private HashMap<Thread, DataHolder> data_map_th = new HashMap<Thread, DataHolder>();
	/**
	 * Fallback keyed by servlet instance; each preset overwrites the entry, so it holds the most
	 * recently registered holder for that servlet.
	 */
	static private HashMap<Supervisor, DataHolder> data_map_sv = new HashMap<Supervisor, DataHolder>();

	/**
	 * Turns a page-marker segment into a sequenced URI. The page instance is taken from the
	 * factory only to read its ID. The target is built by TransactionSequencer from the current
	 * page (holder.myself), and query and fragment are appended back.
	 */
	static private String resolvePage(DataHolder holder, String link)
	{
		try {
			URI u = new URI(link);
			PageID to = null;
			// The page number follows the marker in the path. For "LANVOVIA(PAGE)12" the
			// substring after the marker is "12".
			Page page = holder.sv.getPageFactory().getPage(Integer.parseInt(u.getPath().substring(LINK_LEN[0])));
			if(page != null) {
				to = page.getID();
				// The instance is handed back to the factory at once, since only its ID is needed.
				to.getPageFactory().returnPage(page);
			}
			if(to != null) {
				// The transaction sequence goes into the link only for pages that check for
				// repeated requests.
				StringBuilder path = new StringBuilder(
					TransactionSequencer.makeURI(page.isCheckRepeatSameRequest()?
							holder.data.seq : null, holder.myself, to));
				String query = u.getQuery();
				if(query != null) {
					path = path.append("?");
					path = path.append(query);
				}
				String fragment = u.getFragment();
				if(fragment != null) {
					path = path.append("#");
					path = path.append(fragment);
				}
				return path.toString();
			} else
				return "PageID_Not_Found(" + link + ")";
		} catch(Exception e) {
			// The exception message replaces the segment, so a bad link shows up inside the
			// produced URI and does not abort the call.
			e.printStackTrace();
			return e.getMessage();
		}
	}

	static private String resolveHost(DataHolder holder, String path, int def_no)
	{
		try {
			int port = Integer.parseInt(path.substring(LINK_LEN[def_no]));
			StringBuilder buf = new StringBuilder(LINK_PROT[def_no]);
			buf = buf.append(holder.req.getServerName());
			if(port > 0 && port < 65535) {
				buf = buf.append(":");
				buf = buf.append(port);
			}
			buf = buf.append(holder.req.getContextPath());
			return buf.toString();
		} catch(Exception e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}

	/**
	 * URLにセッションIDを付与します。<br>
	 * @param uri セッションIDなしURI文字列
	 * @param enc SJISやUTF-8など日本語のエンコード文字列
	 * @return セッションID付き文字列
	 * @exception UnsupportedEncodingException エンコードエラー
	 */
	static public String makeWithSessionURI(String uri, String enc)
		throws UnsupportedEncodingException
	{
		// Looks up only the current thread's holder, so a call made outside a registered request
		// just returns the encoded URI.
		DataHolder holder = null;
		synchronized(data_map_th) {
			holder = data_map_th.get(Thread.currentThread());
		}
		if(holder == null)
			return URIValue.encode(uri, enc);
		// Search engines get neither marker rewriting nor a session ID from encodeURL.
		if(holder.search_engine)
			return URIValue.encode(uri, enc);
		String part[] = uri.split("/");
		int i, def_no;
		boolean flag = false;
		for(i = 0; i < part.length; i++) {
			// When no marker matches, def_no ends at LINK_DEF.length, so the switch below leaves
			// the segment alone.
			for(def_no = 0; def_no < LINK_DEF.length; def_no++) {
				if(part[i].length() >= LINK_LEN[def_no] &&
					LINK_DEF[def_no].equals(part[i].substring(0, LINK_LEN[def_no])))
				{
					// The segments are rejoined only when something was rewritten. An untouched
					// URI therefore keeps its exact form, including a trailing slash that split
					// would have dropped.
					flag = true;
					break;
				}
			}
			switch(def_no) {
			case 0:
				part[i] = resolvePage(holder, part[i]);
				break;
			case 1:
			case 2:
				part[i] = resolveHost(holder, part[i], def_no);
				break;
			}
		}
		if(flag) {
			StringBuilder buf = new StringBuilder(part[0]);
			for(i = 1; i < part.length; i++) {
				buf = buf.append("/");
				buf = buf.append(part[i]);
			}
			uri = buf.toString();
		}
		// encodeURL lets the container add the session ID when cookies cannot carry it.
		return holder.response.encodeURL(URIValue.encode(uri, enc));
	}

	/**
	 * サーバの内部エラーに関しては、システム管理者がそれを検知できるようにします。<br>
	 * 通常の運用の場合はエラーは発生しないようにしておく必要があります。<br>
	 * リリースモードではなく、デバグモードの場合はエラーはブラウザに表示されます。<br>
	 * @param t スタックトレースなどエラー時の情報
	 */
	abstract public void onError(Throwable t);

	/**
	 * 不正と見なされるリクエストに関しては、このメソッドでアクションを指定してください。<br>
	 * 指定されるアクションによって、セッション、ヒストリの消去も可能です。<br>
	 * @param illegal_type 不正なリクエストのパターンが示されます。
	 * @param req ブラウザから送られた生のリクエスト(GET/POSTの値)
	 * @param last_page 最後に表示されたページ
	 * @param req_page ブラウザがリクエストしたページ
	 * @return Forwardアクション
	 * @see IllegalRequest#NOT_FOUND_HISTORY 
	 * @see IllegalRequest#REPEAT_SAME_REQUEST 
	 * @see IllegalRequest#SESSION_ERROR 
	 * @see Page#isAllowHistoryAdd
	 */
	abstract public Forward onIllegalRequest(
		IllegalRequest illegal_type, RequestParameter req,
		Page last_page, Page req_page);

	/**
	 * エラーを通知して500応答を返し、セッションを破棄します。
	 */
	private Forward onErrorDebug(Throwable e, HttpServletRequest req, HttpServletResponse res)
	{
		// A PageException is reported as the Throwable it wraps.
		if(e instanceof Page.PageException)
			e = ((Page.PageException) e).get();
		Forward fw = new Forward(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		e.printStackTrace();
		onError(e);
		try {
			// Details go to the debug output only outside release mode; the 500 is sent either
			// way.
			if(!Option.isReleaseMode()) {
				Option.debug(e);
			}
			fw.Action(this, res);
		} catch(Throwable ex) {
			ex.printStackTrace();
			// A failure while sending the error page is reported to onError as well.
			onError(ex);
		}
		// getSession(false) avoids creating a session just to destroy it.
		HttpSession session = req.getSession(false);
		if(session != null)
			session.invalidate();
		return fw;
	}

	/**
	 * Decides which page runs input and which page is rendered. Each exit that refuses the request
	 * sends a Forward status and usually invalidates the session. Any Throwable ends in
	 * onErrorDebug.
	 */
	private void doAction(HttpServletRequest request, HttpServletResponse res)
	{
		HttpSession session = null;
		SessionData data = null;
		DataHolder holder = null;
		RequestParameter req = null;
		synchronized(data_map_th) {
			holder = data_map_th.get(Thread.currentThread());
			if(holder == null)
				holder = data_map_sv.get(this);
			if(holder != null)
				data = holder.data;
		}
		try {
			if(data == null) {
				System.out.println("SessionData null");
				res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} else {
				boolean session_f = false;
				// Reset per request; it is later set from the Forward's history flag, and
				// output_call reads it.
				holder.history_use = false;
				req = holder.request;
				session = req.getSession();
				String uri = req.getURI().toString();
				PageFactory fact = getPageFactory();
				PathData path_data = new PathData();
				Page last_page, next_page;
				Forward fw = null;
				last_page = null;
				next_page = null;
				// A URI the factory knows as a plain page skips sequence parsing; otherwise
				// parsePath splits it into from/to pages, a redirect or called state.
				if((path_data.to = fact.getPage(uri)) == null) {
					path_data = TransactionSequencer.parsePath(data.seq, uri, fact);
					// A path needing a session is refused for search engines. When preset had to
					// create fresh session data, onIllegalRequest decides what happens, and a null
					// Forward continues as normal.
					if(TransactionSequencer.isMustSession(uri)) {
						if(holder.search_engine) {
							new Forward(HttpServletResponse.SC_FORBIDDEN).Action(this, res);
							session.invalidate();
							return;
						} else if(holder.session_null && path_data != null) {
							fw = onIllegalRequest(
								IllegalRequest.SESSION_ERROR, req, path_data.from, path_data.to);
							if(fw != null) {
								session_f = fw.session_clear_f;
								// Once a handler Forward names a page, fw stays non-null, so the
								// input phase below is skipped and that page is rendered with the
								// null page as predecessor.
								last_page = fact.getNullPage();
								next_page = fw.getPage(null);
								if(next_page == null) {
									fw.Action(this, res);
									if(session_f && session != null)
										session.invalidate();
									return;
								}
							}
						}
					}
				}
				if(path_data == null) {
					fw = new Forward(HttpServletResponse.SC_FORBIDDEN);
					fw.Action(this, res);
					if(session != null)
						session.invalidate();
					return;
				}
				// A redirect path is answered entirely by SessionData.write; a false result
				// becomes a 403.
				if(path_data.redirect != null) {
					if(!holder.data.write(this, path_data.redirect, holder)) {
						fw = new Forward(HttpServletResponse.SC_FORBIDDEN);
						fw.Action(this, res);
						if(session != null) {
							session.invalidate();
							return;
						}
					}
					return;
				}
				// A page named by onIllegalRequest above is kept, and no further check applies.
				if(fw == null) {
					last_page = path_data.from;
					next_page = path_data.to;
				}
				if(fw == null && last_page != null) {
					if(last_page instanceof Null) {
						System.out.println("last page is null");
						fw = new Forward(HttpServletResponse.SC_FORBIDDEN);
						fw.Action(this, res);
						if(session != null)
							session.invalidate();
						return;
					}
					// The previous page is swapped for the instance kept in history, so input runs
					// on the state it was rendered with; the fresh factory instance goes back to
					// the factory.
					if(last_page.isAllowHistoryAdd()) {
						Page sub = data.hist.getPage(last_page.getID());
						if(sub != null) {
							fact.returnPage(last_page);
							last_page = sub;
						} else {
							fw = onIllegalRequest(
								IllegalRequest.NOT_FOUND_HISTORY, req, last_page, next_page);
							if(fw != null) {
								session_f = fw.session_clear_f;
								last_page = fact.getNullPage();
								next_page = fw.getPage(null);
								if(next_page == null) {
									fw.Action(this, res);
									if(session_f && session != null)
										session.invalidate();
									return;
								}
							}
						}
					}
				} else
					last_page = fact.getNullPage();
				// Reached with a null next page when the path names no target or a handler Forward
				// names none.
				if(next_page == null) {
					fw = new Forward(HttpServletResponse.SC_FORBIDDEN);
					fw.Action(this, res);
					if(session != null)
						session.invalidate();
					return;
				}
				if(next_page instanceof Null) {
					System.out.println("next page is null");
					fw = new Forward(HttpServletResponse.SC_FORBIDDEN);
					fw.Action(this, res);
					if(session != null)
						session.invalidate();
					return;
				}
				// The called flag marks a path already used, and the handler decides as in the
				// other illegal cases.
				if(fw == null && path_data.called) {
					fw = onIllegalRequest(
						IllegalRequest.REPEAT_SAME_REQUEST, req, last_page, next_page);
					if(fw != null) {
						session_f = fw.session_clear_f;
						last_page = fact.getNullPage();
						next_page = fw.getPage(null);
						if(next_page == null) {
							fw.Action(this, res);
							if(session_f && session != null)
								session.invalidate();
							return;
						}
					}
				}
				// In the normal case the default Forward targets the next page. The request is
				// reflected into the previous page, and SandBox.input may replace the Forward.
				// fw.getPage then gives the page to render, and a null page means the Forward
				// answers by itself.
				if(fw == null) {
					if(next_page != null) {
						fw = new Forward(next_page.getID(), true, false);
						fact.returnPage(next_page);
					}
					last_page.reflect(req);
					fw = SandBox.input(last_page, req, fw);
					last_page.setInitialized(false);
					holder.history_use = fw.history_f;
					session_f = fw.session_clear_f;
					next_page = fw.getPage(last_page);
					if(next_page == null) {
						fw.Action(this, res);
						if(session_f && session != null)
							session.invalidate();
						return;
					}
				}
				// output_call yields null only when no holder data is registered.
				Page out_ret[] = output_call(last_page, next_page);
				if(out_ret == null) {
					System.out.println("output_call false");
					fw = new Forward(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					fw.Action(this, res);
					return;
				}
				write(out_ret, session_f, fw, holder);
			}
		} catch(Throwable e) {
			onErrorDebug(e, request, res);
		}
		return;
	}

	/**
	 * Replaces the session with a new one carrying the same SessionData; when no request is
	 * registered the old session is returned untouched.
	 */
	HttpSession makeNewSession(HttpSession old)
	{
		DataHolder holder = null;
		synchronized(data_map_th) {
			holder = data_map_th.get(Thread.currentThread());
			if(holder == null)
				holder = data_map_sv.get(this);
		}
		if(holder == null)
			return old;
		if(old != null)
			old.invalidate();
		HttpSession session = holder.req.getSession(true);
		session.setAttribute(SESSION_DATA, holder.data);
		return session;
	}

	/**
	 * out_ret[0] is the page stored in history and as holder.myself, and out_ret[1] is the view
	 * whose content is sent.
	 */
	void write(Page out_ret[], boolean session_f, Forward fw, DataHolder holder)
		throws Exception
	{
		SessionData data = holder.data;
		HttpServletResponse res = holder.response;
		Page next_page = out_ret[0];
		RequestParameter param = holder.request;
		
		HttpSession session = param.getSession();
		// setAttribute on an invalidated session throws IllegalStateException, and the null then
		// leads to a new session below.
		try {
			session.setAttribute(SESSION_DATA, data);
		} catch (Exception e) {
			session = null;
		}
		if(session_f) {
			if(session != null)
				session.invalidate();
			session = null;
		} else if(session == null) {
			session = holder.req.getSession(true);
			session.setAttribute(SESSION_DATA, data);
		}
		// resolvePage builds links from this ID, so links made while rendering start from the new
		// page.
		holder.myself = next_page.getID();
		// A POST is never rendered directly; SessionData.redirect produces the Forward that
		// answers it.
		if(param.getMethod() == RequestParameter.Method.POST)
			data.redirect(out_ret, fw, holder).Action(
				this, res);
		else {
			String mime = next_page.getContentType();
			// Example: Accept "application/xhtml+xml;q=0" is skipped while the same value without
			// q is chosen; failing that, the AU, DOCOMO and J_PHONE carriers get XHTML. Otherwise
			// the result is "text/html; charset=" plus the page charset.
			if(mime == null) {
				StringBuilder buf = null;
				if(next_page.isXML()) {
					RequestParameter.HeaderQuality head[] = param.getHeaderWithQuality("Accept");
					int i;
					if(head != null) {
						for(i = 0; i < head.length; i++) {
							Float f = head[i].getQuality(); 
							if(f == null || !(f.floatValue() <= 0.0)) {
								if(XHTML.equalsIgnoreCase(head[i].getValue())){
									buf = new StringBuilder(XHTML);
									break;
								}
							}
						}
					}
					if(buf == null) {
						switch(param.judgMobile()) {
						case AU:
						case DOCOMO:
						case J_PHONE:
							buf = new StringBuilder(XHTML);
							break;
						}
					}
				}
				if(buf == null) {
					buf = new StringBuilder("text/html");
				}
				buf = buf.append("; charset=");
				mime = buf.append(next_page.getCharset()).toString();
			}
			res.setContentType(mime);
			HTTPDate date = next_page.getLastModified();
			String mod[] = param.getHeader("If-Modified-Since");
			// Only the first If-Modified-Since value is compared. A page not newer than it gets a
			// 304 and is still added to history, and an unparsable date is ignored.
			if(mod != null && date != null) {
				try {
					if(date.compareTo(new HTTPDate(mod[0])) <= 0) {
						res.sendError(HttpServletResponse.SC_NOT_MODIFIED);
						data.hist.add(next_page);
						return;
					}
				} catch(ParseException pe) {
				}
			}
			// Pages with a modification date may be cached publicly; all others forbid caching.
			if(date != null) {
				res.addHeader("Last-Modified", date.toString());
				res.addHeader("Cache-Control", "public");
			} else {
				res.addHeader("Cache-Control", "no-cache, no-store");
			}
			if(fw != null) {
				int i, ck_cnt;
				ck_cnt = fw.out_cookie.size();
				for(i = 0; i < ck_cnt; i++)
					res.addCookie(fw.out_cookie.get(i));
			}
			// gzip writes the whole body itself when it returns true.
			if(gzip(param, holder.req, res, out_ret[1])) {
				data.hist.add(next_page);
				return;
			} else if(out_ret[1] instanceof Downloadable) {
				Downloadable dl = (Downloadable)out_ret[1];
				// Download pages are copied raw in 4096-byte chunks until read returns no data.
				OutputStream out = new BufferedOutputStream(res.getOutputStream());
				BufferedInputStream in = new BufferedInputStream(dl.getInputStream());
				try {
					byte buf[] = new byte[4096];
					int size;
					for(;;) {
						size = in.read(buf);
						if(size <= 0)
							break;
						out.write(buf, 0, size);
						holder.req.getSession(false);
					}
					in.close();
					out.flush();
				} catch(Exception e) {
					if(in != null)
						in.close();
					throw e;
				}
			} else {
				PrintWriter w = res.getWriter();
				out_ret[1].write(w);
				w.flush();
			}
		}
		data.hist.add(next_page);
	}
	/**
	 * Compresses only when the page allows it, the protocol is not HTTP/1.0 and Accept-Encoding
	 * lists gzip with q above 0. A missing q counts as 1.0, so "gzip;q=0" is refused and "gzip" is
	 * accepted.
	 */
	private boolean gzip(RequestParameter param, HttpServletRequest req, HttpServletResponse res, Page page)
		throws Exception
	{
		if(!page.isGZIP())
			return false;
		// Example: "HTTP/1.1" splits into "HTTP" and "1.1", and only the last part is compared.
		String pcol[] = req.getProtocol().split("\\/");
		if(pcol[pcol.length - 1].equals("1.0"))
			return false; //HTTP/1.0では圧縮しない
		RequestParameter.HeaderQuality encode[] = param.getHeaderWithQuality("Accept-Encoding");
		boolean gzip_f = false;
		if(encode != null) {
			for(int i = 0; i < encode.length; i++) {
				if("gzip".equalsIgnoreCase(encode[i].getValue())) {
					Float f = encode[i].getQuality();
					float q = (f == null ? 1.0f : f.floatValue());
					if(q > 0) {
						gzip_f = true;
						break;
					}
				}
			}
		}
		if(!gzip_f)
			return false;
		// The header is added before the stream is opened, so it is set before any body bytes.
		res.addHeader("Content-Encoding", "gzip");
		GZIPOutputStream gz_out = new GZIPOutputStream(res.getOutputStream());
		if(page instanceof Downloadable) {
			Downloadable dl = (Downloadable)page;
			BufferedInputStream in = new BufferedInputStream(dl.getInputStream());
			try {
				byte buf[] = new byte[4096];
				int size;
				for(;;) {
					size = in.read(buf);
					if(size > 0) {
						gz_out.write(buf, 0, size);
						req.getSession(false);
					} else
						break;
				}
				in.close();
			} catch(Exception e) {
				if(in != null)
					in.close();
				throw e;
			}
		} else {
			// Text is encoded with the page charset before compression, matching the charset in
			// the content type.
			PrintWriter w = new PrintWriter(
				new OutputStreamWriter(gz_out, page.getCharset()));
			page.write(w);
			w.flush();
		}
		// finish writes the gzip trailer without closing the response stream.
		gz_out.finish();
		return true;
	}

	/**
	 * Returns the page to keep and the view to send. With history_use set, a next page with the
	 * same ID object as the previous one reuses the previous instance. Otherwise a history
	 * instance replaces the factory one when the page allows history.
	 */
	private Page[] output_call(Page last_page, Page next_page)
		throws Throwable
	{
		PageID last_id = null;
		if(last_page instanceof NullPage)
			last_page = null;
		if(last_page != null)
			last_id = last_page.getID();
		DataHolder holder = null;
		SessionData data = null;
		synchronized(data_map_th) {
			holder = data_map_th.get(Thread.currentThread());
			if(holder == null)
				holder = data_map_sv.get(this);
			if(holder != null)
				data = holder.data;
		}
		if(data == null)
			return null;
		if(holder.history_use) {
			if(next_page.getID() == last_id) {
				getPageFactory().returnPage(next_page);
				next_page = last_page;
			} else {
				if(next_page.isAllowHistoryAdd()) {
					Page sub = data.hist.getPage(next_page.getID());
					if(sub != null) {
						getPageFactory().returnPage(next_page);
						next_page = sub;
					}
				}
			}
		}
		// SandBox.output may supply a separate view; without one the page renders itself.
		Page view = SandBox.output(next_page, last_page, holder.request);
		if(view == null)
			view = next_page;
		next_page.setInitialized(false);
		return new Page[]{next_page, view};
	}

	/**
	 * リクエストパラメータを正規化します。
	 * @param req ブラウザから送られたリクエストパラメータ
	 * @return 正規化されたリクエストパラメータ
	 */
	RequestParameter normalReq(HttpServletRequest req)
	{
		// Multi-valued parameters are flattened: each value is added under its key in order.
		RequestParameter ret = new RequestParameter();
		Enumeration<String> e = req.getParameterNames();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			String val[] = req.getParameterValues(key);
			for(int i = 0; i < val.length; i++)
				ret.addItem(key, val[i]);
		}
		return ret;
	}

	/**
	 * 最大同時リクエスト処理数を設定します、0を設定した場合は無制限です。<br>
	 * すでに上限に達した場合、それ以上のリクエストには503エラーを返します。<br>
	 * 半永久的に処理されるスレッドがある場合は、無制限に設定するとリソースを圧迫するので注意してください。<br>
	 */
	abstract public int getRequestMaxCount();

	/**
	 * Returns a Forward only when the request must be answered at once (503, or status 0 after
	 * onErrorDebug already replied); null means the holder is registered and doAction may run.
	 */
	private Forward preset(
		RequestParameter.Method method, HttpServletRequest request,
		HttpServletResponse res)
		throws UnsupportedEncodingException
	{
		if(!SandBox.isSafeFreeMemory())
			return new Forward(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		SessionData data;
		DataHolder holder = new DataHolder(this);
		// Fresh SessionData is made when there is no session, when the attribute is missing, or
		// when isSame rejects the request; session_null records those cases for doAction.
		HttpSession session = request.getSession(false);
		if(session == null) {
			data = new SessionData(request);
			holder.session_null = true;
		} else {
			data = (SessionData)session.getAttribute(SESSION_DATA);
			holder.session_null = false;
			if(data == null) {
				data = new SessionData(request);
				session.setAttribute(SESSION_DATA, data);
				holder.session_null = true;
			} else if(!data.isSame(request)) {
				session.invalidate();
				session = null;
				data = new SessionData(request);
				holder.session_null = true;
			}
		}
		holder.req = request;
		holder.response = res;
		holder.data = data;
		PathData p = TransactionSequencer.parsePath(null, request.getRequestURI(), getPageFactory());
		// The request encoding must be set to the source page's charset before any parameter is
		// read, or the container decodes with its default.
		if(p != null && p.from != null)
			request.setCharacterEncoding(p.from.getCharset());
		RequestParameter req = null;
		try {
			req = parseRequest(request, p);
		} catch (Exception e) {
			// onErrorDebug has already sent the 500, so the returned Forward sends nothing more.
			onErrorDebug(e, request, res);
			return new Forward(0);
		}
		req.setParam(method, request, this);
		holder.search_engine = req.judgSearchEngine() !=
			RequestParameter.SearchEngine.NO_SEARCHENGINE;
		holder.request = req;
		int cnt = getRequestMaxCount();
		synchronized(data_map_th) {
			// The limit is checked against requests already registered, so up to cnt can run at
			// once. A cnt of 0 or less means no limit.
			if(cnt > 0 && cnt <= data_map_th.size())
				return new Forward(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			data_map_th.put(Thread.currentThread(), holder);
			data_map_sv.put(this, holder);
		}
		return null;
	}

	/**
	 * Default parsing ignores the path data and just flattens the parameters.
	 */
	RequestParameter parseRequest(HttpServletRequest request, PathData p)
		throws Exception
	{
		return normalReq(request);
	}

	/**
	 * The holder is removed after doAction, so it stays visible to makeWithSessionURI while the
	 * page renders.
	 */
	final protected void doGet(HttpServletRequest req, HttpServletResponse res)
	{
		try {
			Forward fw = preset(RequestParameter.Method.GET, req, res);
			if(fw != null) {
				fw.Action(this, res);
			} else {
				doAction(req, res);
				synchronized(data_map_th) {
					data_map_th.remove(Thread.currentThread());
					data_map_sv.remove(this);
				}
			}
		} catch (Exception e) {
			onErrorDebug(e, req, res);
		}
	}

	/**
	 * Same cycle as doGet, with POST selecting the redirect answer in write.
	 */
	final protected void doPost(HttpServletRequest req, HttpServletResponse res)
	{
		try {
			Forward fw = preset(RequestParameter.Method.POST, req, res);
			if(fw != null) {
				fw.Action(this, res);
			} else {
				doAction(req, res);
				synchronized(data_map_th) {
					data_map_th.remove(Thread.currentThread());
					data_map_sv.remove(this);
				}
			}
		} catch (Exception e) {
			onErrorDebug(e, req, res);
		}
	}

	/**
	 * ページインスタンスを生成するページファクトリを返します。<br>
	 */
	abstract public PageFactory getPageFactory();
}
