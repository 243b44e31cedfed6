/*
 * Bundles one request's state: the supervisor, session data, servlet request and response, parsed
 * parameters, the current page ID and flags. The constructor sets only the supervisor.
 */
package lanvovia.supervisor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 処理中のリクエストの状態です。
 */
class DataHolder {
	Supervisor sv;
	SessionData data;
	HttpServletRequest req;
	HttpServletResponse response;
	RequestParameter request;
	PageID myself;
	boolean search_engine;
	boolean session_null;
	boolean history_use;

	DataHolder(Supervisor sv)
	{
		this.sv = sv;
	}
}
