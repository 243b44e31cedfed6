/*
 * Example supervisor with a static factory (the entry page as number 0, NextPage as number 1),
 * error logging, a limit of ten requests, and a hook for illegal requests.
 */
package example;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageFactory;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;

/**
 * 例のサイトのサーブレットです。
 */
public class Site extends Supervisor {
	private static final long serialVersionUID = 1L;
	static private final PageFactory factory = new PageFactory(TopPage.class, NextPage.class);

	/**
	 * エラーをサーブレットのログに書きます。
	 */
	public void onError(Throwable t)
	{
		log("error", t);
	}

	/**
	 * 同じリクエストの再送は403、それ以外は入口ページに戻します。
	 */
	public Forward onIllegalRequest(IllegalRequest illegal_type, RequestParameter req, Page last_page, Page req_page)
	{
		if(illegal_type == IllegalRequest.REPEAT_SAME_REQUEST)
			return new Forward(403);
		// Page 0 is taken only for its ID and is returned at once so the pool keeps it.
		Page top = getPageFactory().getPage(0);
		getPageFactory().returnPage(top);
		return new Forward(top.getID(), false, false);
	}

	/**
	 * 同時に処理するリクエストは10まで。
	 */
	public int getRequestMaxCount()
	{
		return 10;
	}

	/**
	 * 入口ページと次ページのファクトリ。
	 */
	public PageFactory getPageFactory()
	{
		return factory;
	}

	static String escape(String s)
	{
		// & is replaced first so the entities added later are not escaped again; for example,
		// "<a&b>" becomes "&lt;a&amp;b&gt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
