/*
 * Carries the result of a page's input: a target page ID with history and session flags, an error
 * status, or a redirect, plus cookies for the response. Action sends only error and redirect
 * responses; a transition is reached through getPage.
 */
package lanvovia.supervisor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import lanvovia.Page;

/**
 * 遷移先、エラー応答、またはリダイレクトを示すアクションです。
 */
public class Forward {
	/**
	 * 遷移先のページを履歴から取るか。
	 */
	public boolean history_f;
	/**
	 * セッションを破棄するか。
	 */
	public boolean session_clear_f;
	/**
	 * 応答に付けるクッキー。
	 */
	public List<Cookie> out_cookie = new ArrayList<Cookie>();
	private int status;
	private PageID to;
	private String redirect;

	/**
	 * エラー応答のステータスを示します。
	 */
	public Forward(int status)
	{
		this.status = status;
	}

	/**
	 * そのページへの遷移を示します。
	 */
	public Forward(PageID to, boolean history_f, boolean session_clear_f)
	{
		this.to = to;
		this.history_f = history_f;
		this.session_clear_f = session_clear_f;
	}

	/**
	 * Package-private; SessionData.redirect builds these with its "r" key.
	 */
	Forward(String redirect)
	{
		this.redirect = redirect;
	}

	/**
	 * 遷移先IDのページをそのファクトリから返します。ページを示さなければnullです。
	 */
	public Page getPage(Page from)
	{
		// from is not used; each call takes a pooled or new instance from the target's factory.
		return to == null ? null : to.getPageFactory().getPage(to.getNumber());
	}

	/**
	 * エラー応答またはリダイレクトを送ります。
	 */
	public void Action(Supervisor sv, HttpServletResponse res) throws IOException
	{
		// A redirect takes precedence over a status, and with neither nothing is sent. The error
		// message is the trace that Option.debug stored on this thread, or null.
		if(redirect != null)
			res.sendRedirect(res.encodeRedirectURL(redirect));
		else if(status > 0)
			res.sendError(status, Option.takeDebug());
	}
}
