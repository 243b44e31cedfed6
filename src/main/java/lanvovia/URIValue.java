/*
 * Percent-encodes a URI string: ASCII letters, digits and URI punctuation pass through unchanged,
 * and every other character becomes the %XX bytes of its encoding.
 */
package lanvovia;

import java.io.UnsupportedEncodingException;

/**
 * URI文字列の扱いを提供します。
 */
public class URIValue {
	static private final String URI_CHARS = "/?#&=:;%@!$'()*+,-._~";

	/**
	 * URIにそのまま置けない文字を指定の文字コードでパーセントエンコードします。
	 */
	static public String encode(String uri, String enc)
		throws UnsupportedEncodingException
	{
		StringBuilder buf = new StringBuilder();
		// Steps by code point so that a surrogate pair is encoded as one character.
		for(int i = 0; i < uri.length(); i = uri.offsetByCodePoints(i, 1)) {
			int c = uri.codePointAt(i);
			if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
				URI_CHARS.indexOf(c) >= 0)
			{
				buf.append((char)c);
				continue;
			}
			// For example, in UTF-8 the character 日 gives %E6%97%A5 and a space gives %20; because
			// % passes through, existing escapes are not encoded again.
			for(byte b : new String(Character.toChars(c)).getBytes(enc))
				buf.append(String.format("%%%02X", b & 0xff));
		}
		return buf.toString();
	}
}
