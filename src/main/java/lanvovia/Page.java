/*
 * Serves as the base of every page. input validates the request and picks a forward, output
 * prepares what is shown and may name another page, and write emits the body. The overridable
 * getters steer history, repeat checks, content type, caching and compression. Each page gets its
 * ID from PageFactory and an initialized flag that SandBox uses to run init only once per
 * instance.
 */
package lanvovia;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import lanvovia.supervisor.Forward;
import lanvovia.supervisor.PageID;
import lanvovia.supervisor.RequestParameter;

/**
 * 全てのページの基底クラスです。
 */
public abstract class Page {
	/**
	 * 処理の継続が不可能な時の例外です(ブラウザには500を返す)。
	 */
	static public class PageException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * 原因となった例外を包みます。
		 */
		public PageException(Throwable cause)
		{
			super(cause);
		}

		/**
		 * 原因となった例外を返します。
		 */
		public Throwable get()
		{
			return getCause();
		}
	}

	/**
	 * Set by PageFactory to its single PageID for the page number; History compares these IDs with
	 * ==.
	 */
	private PageID id;
	/**
	 * SandBox sets this after running init; a pooled instance keeps the flag, so init is not run
	 * again when the instance is reused.
	 */
	private boolean initialized;

	/**
	 * 入力値の検証を行い、遷移先を返します。
	 */
	public abstract Forward input(RequestParameter req, Forward fw) throws PageException;

	/**
	 * 出力情報の設定を行い、出力ページを返します。nullはthisと同じ扱いです。
	 */
	public abstract Page output(Page from, RequestParameter req) throws PageException;

	/**
	 * ページの本文を書き出します。
	 */
	public abstract void write(PrintWriter w) throws IOException;

	/**
	 * 出力文字コード。
	 */
	public String getCharset()
	{
		return "UTF-8";
	}

	/**
	 * 出力コンテントタイプ。nullなら自動選定されます。
	 */
	public String getContentType()
	{
		return null;
	}

	/**
	 * 履歴に同一ページがあれば、そこから直近までの履歴をクリアするか。
	 */
	public boolean isHistoryClear()
	{
		return true;
	}

	/**
	 * 履歴追加許可。
	 */
	public boolean isAllowHistoryAdd()
	{
		return true;
	}

	/**
	 * 処理済みリクエストの再呼び出しを検出するか。
	 */
	public boolean isCheckRepeatSameRequest()
	{
		return false;
	}

	/**
	 * 初期化。
	 */
	public void init()
	{
	}

	/**
	 * 初回outputの呼び出し直前にコールされます。
	 */
	public void firstOutput(RequestParameter req) throws PageException
	{
	}

	/**
	 * XHTMLとして出力できるページか。
	 */
	public boolean isXML()
	{
		return false;
	}

	/**
	 * 最終更新日時。nullなら条件付きGETに応じません。
	 */
	public HTTPDate getLastModified()
	{
		return null;
	}

	/**
	 * gzip圧縮して出力するか。
	 */
	public boolean isGZIP()
	{
		return false;
	}

	/**
	 * ページファクトリが付けたページIDを返します。
	 */
	public PageID getID()
	{
		return id;
	}

	/**
	 * ページIDを設定します(ページファクトリが呼びます)。
	 */
	public void setID(PageID id)
	{
		this.id = id;
	}

	/**
	 * 初期化済みかを設定します。
	 */
	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}

	/**
	 * 初期化済みか。
	 */
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * リクエストの各項目を同名のフィールドに写します(Stringは先頭の値、String[]は全ての値)。
	 */
	public void reflect(RequestParameter req) throws IllegalAccessException
	{
		// Walks from the concrete class up to, but not including, Page, so only subclass fields
		// are filled and Page's own id and initialized are never touched.
		for(Class<?> c = getClass(); c != Page.class; c = c.getSuperclass()) {
			for(Field f : c.getDeclaredFields()) {
				String val[] = req.getItem(f.getName());
				// Static and final fields are skipped, and a field with no request item of its
				// name keeps its value.
				if(val == null || (f.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) != 0)
					continue;
				// Needed to reach private or package-private fields of subclasses.
				f.setAccessible(true);
				// Fields of any other type are left alone. For example, item "name" with values
				// {"a","b"} sets a String field to "a" and a String[] field to both values.
				if(f.getType() == String.class)
					f.set(this, val[0]);
				else if(f.getType() == String[].class)
					f.set(this, val);
			}
		}
	}
}
