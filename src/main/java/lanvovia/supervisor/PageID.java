/*
 * Identifies a page by factory and number. The constructor is package-private and PageFactory
 * makes one per number, so IDs can be compared by identity.
 */
package lanvovia.supervisor;

/**
 * ページファクトリのページ番号ごとに一つだけあるページIDです。
 */
public final class PageID {
	private final PageFactory factory;
	private final int number;

	PageID(PageFactory factory, int number)
	{
		this.factory = factory;
		this.number = number;
	}

	/**
	 * このIDを付けたページファクトリを返します。
	 */
	public PageFactory getPageFactory()
	{
		return factory;
	}

	/**
	 * ページ番号を返します。
	 */
	public int getNumber()
	{
		return number;
	}
}
