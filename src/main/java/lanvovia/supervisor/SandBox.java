/*
 * Wraps page calls so that init runs once per instance, firstOutput runs before the first output
 * of each instance, and runtime exceptions become PageException. A daemon thread samples heap
 * headroom every second for isSafeFreeMemory.
 */
package lanvovia.supervisor;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import lanvovia.Page;

/**
 * ページ処理の呼び出しと、空きヒープの監視を行います。
 */
public class SandBox {
	/**
	 * Written by the monitor thread and read by request threads, hence volatile.
	 */
	static private volatile boolean safe_memory = true;
	/**
	 * Weak keys let an entry vanish once its page instance is collected; the synchronized wrapper
	 * allows concurrent calls.
	 */
	static private final Map<Page, Boolean> output_done =
		Collections.synchronizedMap(new WeakHashMap<Page, Boolean>());

	/**
	 * 空きヒープを監視するデーモンスレッドを開始します。
	 */
	static public void doStart()
	{
		Thread th = new Thread("lanvovia-sandbox") {
			public void run()
			{
				Runtime rt = Runtime.getRuntime();
				for(;;) {
					// Obtainable memory is max minus total plus free. For example, max 1000 MB,
					// total 800 and free 50 give 250, which is at least 100, so memory is safe.
					safe_memory = rt.maxMemory() - rt.totalMemory() + rt.freeMemory() >= rt.maxMemory() / 10;
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						return;
					}
				}
			}
		};
		// A daemon thread does not keep the JVM alive; each doStart call starts another thread.
		th.setDaemon(true);
		th.start();
	}

	/**
	 * 最後の監視で空きヒープが十分だったか。
	 */
	static public boolean isSafeFreeMemory()
	{
		return safe_memory;
	}

	static private void init(Page page)
	{
		if(!page.isInitialized()) {
			page.init();
			page.setInitialized(true);
		}
	}

	/**
	 * ページのinputを呼び出します。
	 */
	static public Forward input(Page page, RequestParameter req, Forward fw)
		throws Page.PageException
	{
		try {
			init(page);
			return page.input(req, fw);
		} catch(RuntimeException e) {
			throw new Page.PageException(e);
		}
	}

	/**
	 * ページのoutputを呼び出します。そのインスタンスの初回はfirstOutputを先に呼びます。
	 */
	static public Page output(Page next, Page last, RequestParameter req)
		throws Page.PageException
	{
		try {
			init(next);
			// put returns null only the first time this instance is seen.
			if(output_done.put(next, Boolean.TRUE) == null)
				next.firstOutput(req);
			return next.output(last, req);
		} catch(RuntimeException e) {
			throw new Page.PageException(e);
		}
	}
}
