/*
 * Holds a name and a message for a one-field form: input decides where the request goes next, and
 * write renders the message and a posting form refilled with the escaped name.
 */
package example;

import java.io.IOException;
import java.io.PrintWriter;

import lanvovia.Page;
import lanvovia.supervisor.Forward;
import lanvovia.supervisor.RequestParameter;
import lanvovia.supervisor.Supervisor;

/**
 * 入口ページ: 名前を一つ入力するフォームです。
 */
public class TopPage extends Page {
	String name = "";
	String message = "";

	/**
	 * 名前が空なら、メッセージを付けてこのページに戻します。
	 */
	public Forward input(RequestParameter req, Forward fw)
	{
		// trim makes a whitespace-only name count as empty, so a name of only spaces also comes
		// back here with the message.
		if(name.trim().isEmpty()) {
			message = "名前を入力してください。";
			return new Forward(getID(), true, false);
		}
		message = "";
		return fw;
	}

	/**
	 * このページ自身を出力します。
	 */
	public Page output(Page from, RequestParameter req)
	{
		return null;
	}

	/**
	 * メッセージとフォームを書き出します。
	 */
	public void write(PrintWriter w) throws IOException
	{
		w.print("<html><body><p>" + message + "</p><form method=\"post\" action=\"" +
			Supervisor.makeWithSessionURI("LANVOVIA(PAGE)1", getCharset()) + "\">" +
			"<input name=\"name\" value=\"" + Site.escape(name) + "\"><input type=\"submit\"></form></body></html>");
	}
}
