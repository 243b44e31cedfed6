/*
 * Example page number 1: output copies the name from a TopPage it came from, and write greets with
 * that name, escaped, and links back.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;

/**
 * 入口ページで送られた名前を表示するページです。
 */
public class NextPage extends Page {
	/**
	 * Stays empty unless output runs after a TopPage, so write never sees null.
	 */
	String name = "";

	/**
	 * デフォルト遷移先に進みます。
	 */
	public Forward input(RequestParameter req, Forward fw)
	{
		return fw;
	}

	/**
	 * 遷移元の入口ページから名前を受け取ります。
	 */
	public Page output(Page from, RequestParameter req)
	{
		if(from instanceof TopPage)
			name = ((TopPage)from).name;
		return null;
	}

	/**
	 * 名前と入口ページへのリンクを書き出します。
	 */
	public void write(PrintWriter w) throws IOException
	{
		w.print("<html><body><p>こんにちは、" + Site.escape(name) + "さん。</p><a href=\"" +
			Supervisor.makeWithSessionURI("LANVOVIA(PAGE)0", getCharset()) + "\">戻る</a></body></html>");
	}

	/**
	 * 同じ送信の繰り返しを検出します。
	 */
	public boolean isCheckRepeatSameRequest()
	{
		// The test expects a second post of the same transition to get 403.
		return true;
	}
}
