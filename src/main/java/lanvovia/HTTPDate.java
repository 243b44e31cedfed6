/*
 * Parses and prints HTTP dates in a fixed GMT pattern and orders them by instant, so a page's
 * last-modified date can be set against a request header's date.
 */
package lanvovia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTPヘッダの日付(RFC 1123形式)です。
 */
public class HTTPDate implements Comparable<HTTPDate> {
	private final Date date;

	/**
	 * RFC 1123形式の日付文字列を解析します。
	 */
	public HTTPDate(String date) throws ParseException
	{
		this.date = format().parse(date);
	}

	/**
	 * Builds a new formatter on each call because SimpleDateFormat keeps mutable state and is not
	 * thread-safe; the US locale fixes the English day and month names.
	 */
	static private SimpleDateFormat format()
	{
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f;
	}

	/**
	 * 日付の前後を比較します。
	 */
	public int compareTo(HTTPDate o)
	{
		return date.compareTo(o.date);
	}

	/**
	 * GMTのRFC 1123形式で返します。
	 */
	public String toString()
	{
		return format().format(date);
	}
}
