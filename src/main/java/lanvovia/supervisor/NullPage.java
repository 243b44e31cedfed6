/*
 * Stands before the first page: input passes the default forward back, output returns null (which
 * Page.output treats as this page), and write writes nothing.
 */
package lanvovia.supervisor;

import java.io.PrintWriter;

import lanvovia.Page;

/**
 * サイトの最初のページより前の「ページ無し」を表します。
 */
public class NullPage extends Page implements Null {
	/**
	 * デフォルト遷移先をそのまま返します。
	 */
	public Forward input(RequestParameter req, Forward fw)
	{
		return fw;
	}

	/**
	 * 出力ページはありません。
	 */
	public Page output(Page from, RequestParameter req)
	{
		return null;
	}

	/**
	 * 何も書き出しません。
	 */
	public void write(PrintWriter w)
	{
	}
}
