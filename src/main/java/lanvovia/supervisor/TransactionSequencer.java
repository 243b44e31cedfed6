/*
 * Builds transition path segments and redirect keys from one shared counter; transitions are
 * numbered only when a sequencer is given. parsePath turns a segment back into pages and marks
 * whether its number was already used.
 */
package lanvovia.supervisor;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 遷移URIとリダイレクトURIを作って解析し、リクエスト番号を発行します。
 */
class TransactionSequencer {
	// from_to, from_to_number (no from page: _to) or r + redirect number, as one path segment.
	static private final Pattern PATH = Pattern.compile("(\\d{0,9})_(\\d{1,9})(?:_(\\d{1,18}))?|r\\d{1,18}");
	private long last_no;
	/**
	 * Holds numbers issued by makeURI that parsePath has not yet consumed.
	 */
	private final HashSet<Long> issued = new HashSet<Long>();

	static String segment(String uri)
	{
		// For example, "/app/0_1_5;jsessionid=x" gives "0_1_5".
		return uri.substring(uri.lastIndexOf('/') + 1).split(";")[0];
	}

	static String makeURI(TransactionSequencer seq, PageID from, PageID to)
	{
		// For example, from page 0 to page 1 gives "0_1", or "0_1_6" when the sequencer's last
		// number was 5; with no from page the result is "_1".
		String uri = (from == null ? "" : String.valueOf(from.getNumber())) + "_" + to.getNumber();
		if(seq == null)
			return uri;
		synchronized(seq) {
			seq.issued.add(++seq.last_no);
			return uri + "_" + seq.last_no;
		}
	}

	synchronized String makeRedirectURI()
	{
		return "r" + ++last_no;
	}

	static PathData parsePath(TransactionSequencer seq, String uri, PageFactory factory)
	{
		String path = segment(uri);
		Matcher m = PATH.matcher(path);
		if(!m.matches())
			return null;
		PathData p = new PathData();
		// Group 2 is null only when the "r" branch matched.
		if(m.group(2) == null) {
			p.redirect = path;
			return p;
		}
		if(m.group(1).length() > 0 && (p.from = factory.getPage(Integer.parseInt(m.group(1)))) == null)
			return null;
		if((p.to = factory.getPage(Integer.parseInt(m.group(2)))) == null)
			return null;
		if(seq != null && m.group(3) != null) {
			synchronized(seq) {
				// remove succeeds only once for each issued number, so a reused or unknown number
				// sets called.
				p.called = !seq.issued.remove(Long.valueOf(m.group(3)));
			}
		}
		return p;
	}

	static boolean isMustSession(String uri)
	{
		return PATH.matcher(segment(uri)).matches();
	}
}
