/*
 * Wraps the servlet request for pages. Package code fills the items with addItem and binds the
 * request with setParam, and pages then read items, headers, the session and User-Agent checks.
 * Repeated and comma-separated headers are split into quality-tagged entries for negotiation.
 */
package lanvovia.supervisor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ブラウザから送られたリクエストの内容です。
 */
public class RequestParameter {
	/**
	 * リクエストのメソッド。
	 */
	static public enum Method { GET, POST }

	/**
	 * アクセス元の携帯の種別。
	 */
	static public enum Mobile { DOCOMO, AU, J_PHONE, OTHER }

	/**
	 * アクセス元の検索エンジンのクローラ。
	 */
	static public enum SearchEngine { NO_SEARCHENGINE, GOOGLE, YAHOO, BING }

	/**
	 * ヘッダの一項目とその品質値(q)です。
	 */
	static public class HeaderQuality {
		private final String value;
		/**
		 * Null when the entry has no q parameter.
		 */
		private Float quality;

		HeaderQuality(String entry)
		{
			// For example, "application/xhtml+xml;q=0" gives the value "application/xhtml+xml" and
			// quality 0.0; a non-numeric q throws NumberFormatException.
			String part[] = entry.split(";");
			value = part[0].trim();
			for(int i = 1; i < part.length; i++) {
				String param[] = part[i].split("=", 2);
				if(param.length == 2 && param[0].trim().equalsIgnoreCase("q"))
					quality = Float.valueOf(param[1].trim());
			}
		}

		/**
		 * 項目の値を返します。
		 */
		public String getValue()
		{
			return value;
		}

		/**
		 * 品質値を返します。指定が無ければnullです。
		 */
		public Float getQuality()
		{
			return quality;
		}
	}

	/**
	 * Maps each item name to its values in arrival order; a repeated name keeps every value.
	 */
	private final HashMap<String, ArrayList<String>> item = new HashMap<String, ArrayList<String>>();
	private Method method;
	private HttpServletRequest request;
	private Supervisor sv;

	void addItem(String key, String value)
	{
		if(!item.containsKey(key))
			item.put(key, new ArrayList<String>());
		item.get(key).add(value);
	}

	/**
	 * その項目の全ての値を返します。無ければnullです。
	 */
	public String[] getItem(String key)
	{
		ArrayList<String> val = item.get(key);
		// Returns a new array on each call, so a caller that changes it leaves the stored values
		// intact.
		return val == null ? null : val.toArray(new String[val.size()]);
	}

	/**
	 * Must run before the request-based getters, which otherwise fail on a null request.
	 */
	void setParam(Method method, HttpServletRequest request, Supervisor sv)
	{
		this.method = method;
		this.request = request;
		this.sv = sv;
	}

	/**
	 * リクエストのメソッドを返します。
	 */
	public Method getMethod()
	{
		return method;
	}

	/**
	 * リクエストURIを返します。
	 */
	public URI getURI()
	{
		// URI.create throws IllegalArgumentException if the raw request URI is not valid URI
		// syntax.
		return URI.create(request.getRequestURI());
	}

	/**
	 * セッションを返します。無ければ作ります。
	 */
	public HttpSession getSession()
	{
		return request.getSession();
	}

	/**
	 * そのヘッダの全ての値を返します。無ければnullです。
	 */
	public String[] getHeader(String name)
	{
		ArrayList<String> val = Collections.list(request.getHeaders(name));
		return val.isEmpty() ? null : val.toArray(new String[val.size()]);
	}

	/**
	 * そのヘッダのカンマ区切りの各項目を品質値付きで返します。無ければnullです。
	 */
	public HeaderQuality[] getHeaderWithQuality(String name)
	{
		String head[] = getHeader(name);
		if(head == null)
			return null;
		ArrayList<HeaderQuality> ret = new ArrayList<HeaderQuality>();
		for(String h : head) {
			// For example, "text/html, application/xhtml+xml" gives two trimmed entries; entries
			// from repeated header lines follow in order.
			for(String entry : h.split(","))
				ret.add(new HeaderQuality(entry));
		}
		return ret.toArray(new HeaderQuality[ret.size()]);
	}

	private boolean isAgent(String... name)
	{
		// With no User-Agent header, no name matches.
		String agent = request.getHeader("User-Agent");
		for(String n : name) {
			if(agent != null && agent.contains(n))
				return true;
		}
		return false;
	}

	/**
	 * User-Agentから携帯の種別を判定します。
	 */
	public Mobile judgMobile()
	{
		// Checked in this order, and the first match wins.
		if(isAgent("DoCoMo"))
			return Mobile.DOCOMO;
		if(isAgent("KDDI-", "UP.Browser"))
			return Mobile.AU;
		if(isAgent("J-PHONE", "Vodafone", "SoftBank"))
			return Mobile.J_PHONE;
		return Mobile.OTHER;
	}

	/**
	 * User-Agentから検索エンジンのクローラを判定します。
	 */
	public SearchEngine judgSearchEngine()
	{
		if(isAgent("Googlebot"))
			return SearchEngine.GOOGLE;
		if(isAgent("Slurp"))
			return SearchEngine.YAHOO;
		if(isAgent("bingbot"))
			return SearchEngine.BING;
		return SearchEngine.NO_SEARCHENGINE;
	}

	/**
	 * セッションIDを新しくします。履歴とシーケンスは引き継がれます。
	 */
	public HttpSession makeNewSession()
	{
		// getSession(false) passes the current session, or null, without creating one.
		return sv.makeNewSession(request.getSession(false));
	}
}
