/*
 * Keeps a session's visited pages with the newest last; both methods are synchronized on this
 * history.
 */
package lanvovia.supervisor;

import java.util.ArrayList;

import lanvovia.Page;

/**
 * セッションのページ履歴です。
 */
public class History {
	private final ArrayList<Page> list = new ArrayList<Page>();

	/**
	 * ページを直近として履歴に追加します。
	 */
	public synchronized void add(Page page)
	{
		if(!page.isAllowHistoryAdd())
			return;
		if(page.isHistoryClear()) {
			for(int i = list.size() - 1; i >= 0; i--) {
				// IDs are compared with ==, which works because each page number has only one
				// PageID. For example, adding B to [A,B,C] cuts from B onward, leaving [A,B].
				if(list.get(i).getID() == page.getID()) {
					list.subList(i, list.size()).clear();
					break;
				}
			}
		}
		list.add(page);
	}

	/**
	 * そのIDの直近のページを返します。無ければnullです。
	 */
	public synchronized Page getPage(PageID id)
	{
		for(int i = list.size() - 1; i >= 0; i--) {
			if(list.get(i).getID() == id)
				return list.get(i);
		}
		return null;
	}
}
