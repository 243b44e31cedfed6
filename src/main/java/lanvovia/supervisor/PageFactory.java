/*
 * Maps page numbers to page classes in constructor order and gives each number one PageID. It
 * hands out pages from a per-number pool, or creates them by reflection, and returnPage puts
 * unused instances back into the pool.
 */
package lanvovia.supervisor;

import java.util.ArrayList;
import java.util.LinkedList;

import lanvovia.Page;

/**
 * サイトのページクラスからページ番号順にページインスタンスを生成します。
 */
public class PageFactory {
	private final Class<? extends Page> page_class[];
	private final PageID id[];
	/**
	 * Indexed by page number and guarded by synchronized(pool), because all request threads share
	 * the factory.
	 */
	private final ArrayList<LinkedList<Page>> pool = new ArrayList<LinkedList<Page>>();
	private final NullPage null_page = new NullPage();

	/**
	 * ページ番号順のページクラスから作ります。
	 */
	@SafeVarargs
	public PageFactory(Class<? extends Page>... page_class)
	{
		this.page_class = page_class;
		id = new PageID[page_class.length];
		for(int i = 0; i < page_class.length; i++) {
			id[i] = new PageID(this, i);
			pool.add(new LinkedList<Page>());
		}
	}

	/**
	 * その番号のページを返します。未知の番号ならnullです。
	 */
	public Page getPage(int no)
	{
		// An out-of-range number, for example one taken from a URI, gives null instead of an
		// exception.
		if(no < 0 || no >= page_class.length)
			return null;
		synchronized(pool) {
			if(!pool.get(no).isEmpty())
				return pool.get(no).removeFirst();
		}
		try {
			// Needs an accessible no-argument constructor; any reflective failure becomes an
			// IllegalStateException.
			Page page = page_class[no].newInstance();
			page.setID(id[no]);
			return page;
		} catch(ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * URIの最後のパスセグメントがページクラスの単純名なら、そのページを返します。
	 */
	public Page getPage(String uri)
	{
		// For example, "/app/TopPage;jsessionid=x" gives "TopPage"; the first class with that
		// simple name wins.
		String name = TransactionSequencer.segment(uri);
		for(int i = 0; i < page_class.length; i++) {
			if(page_class[i].getSimpleName().equals(name))
				return getPage(i);
		}
		return null;
	}

	/**
	 * 使わなかったページを返却し、次のgetPageで再利用させます。
	 */
	public void returnPage(Page page)
	{
		synchronized(pool) {
			// Pushed to the front, so the next getPage for that number takes it first; its fields
			// and initialized flag stay as they were.
			pool.get(page.getID().getNumber()).addFirst(page);
		}
	}

	/**
	 * 最初のページより前を表すNullPageを返します。
	 */
	public NullPage getNullPage()
	{
		return null_page;
	}
}
