/*
 * Holds the mode settings: release mode from a system property, and a per-thread stack trace that
 * takeDebug hands once to the next error response.
 */
package lanvovia.supervisor;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 動作モードの設定です。
 */
public class Option {
	static private final ThreadLocal<String> debug_trace = new ThreadLocal<String>();

	/**
	 * リリースモードか(システムプロパティ lanvovia.release が true)。
	 */
	static public boolean isReleaseMode()
	{
		// True only when the property is set to "true", ignoring case.
		return Boolean.getBoolean("lanvovia.release");
	}

	/**
	 * 続く500応答にスタックトレースを表示させます。
	 */
	static public void debug(Throwable t)
	{
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		debug_trace.set(w.toString());
	}

	static String takeDebug()
	{
		String trace = debug_trace.get();
		// Cleared on read so that a reused thread does not show this trace for a later request.
		debug_trace.remove();
		return trace;
	}
}
