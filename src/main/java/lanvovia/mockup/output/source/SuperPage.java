/*
 * Supplies the Java source text of an abstract page base class, which the overriding getFileByte
 * returns as one string. Two markers in the text are left unfilled. #1 stands where a package name
 * goes, in the package line and in the import of its base subpackage. #2 stands where the charset
 * name goes, in getCharset's doc comment and return value. In the generated class, input and
 * output are final and only forward to the abstract inputMain and outputMain, and firstOutput
 * forwards to firstOutputMain, so each concrete page implements the Main methods while steps
 * shared by all pages go in the wrappers.
 */
package lanvovia.mockup.output.source;

import lanvovia.mockup.Output;

/**
 * サイトページ基底クラス SuperPage のソース雛形を出力する。
 */
public class SuperPage extends Output {

	/**
	 * Overrides the hook from Output without building anything at run time. The whole body is one
	 * concatenation of string literals, which Java folds into a single compile-time constant, so
	 * every call returns the same text.
	 */
	@Override
	protected String getFileByte() {

		// Each fragment ends in \n so the emitted source keeps its line breaks. A doubled \n\n
		// leaves a blank line, as after the imports and after the closing brace. The tab inside
		// the literals sets the indentation of the generated members. The escaped quotes around #2
		// make getCharset return it as a string literal rather than bare code. The defaults
		// written into the class are these: getContentType returns null, both history flags return
		// true, isCheckRepeatSameRequest returns false, init is empty, getAjaxSupport returns
		// AjaxSupport.NO, and getUploadMaxBytes returns 1024 * 1024 * 2, which is 2,097,152 bytes.
		return "// Lanvovia generated this source file.\n" +
			"package #1;\n\n\n" +
			"import #1.base.*;\n" +
			"import lanvovia.*;\n" +
			"import lanvovia.supervisor.*;\n" +
			"import lanvovia.tag.*;\n" +
			"import lanvovia.tag.form.*;\n" +
			"import lanvovia.tag.list.*;\n" +
			"import lanvovia.tag.table.*;\n\n" +
			"/**\n" +
			" * サイトページ基底クラス。\n" +
			" * 全てのページの共通メソッドを持たせたい場合にはこのクラスに記述できます。\n" +
			" */\n" +
			"public abstract class SuperPage extends Page {\n" +
			"	/**\n" +
			"	 * 入力値の検証メイン処理。\n" +
			"	 * @param req リクエスト内容。\n" +
			"	 * @param fw デフォルト遷移先。\n" +
			"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
			"	 */\n" +
			"	public abstract Forward inputMain( RequestParameter req, Forward fw ) throws PageException;\n" +
			"	/**\n" +
			"	 * 出力情報の設定メイン処理。\n" +
			"	 * @param from 遷移元ページ。\n" +
			"	 * @param req リクエスト内容。\n" +
			"	 * @return 出力ページ。\n" +
			"	 * nullを返すとthisをリターンしたのと同じ扱いにされます。\n" +
			"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
			"	 */\n" +
			"	public abstract Page outputMain( Page from, RequestParameter req ) throws PageException;\n" +
			"	/**\n" +
			"	 * 初回outputの呼び出しメイン処理。\n" +
			"	 * @param req リクエスト内容。\n" +
			"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
			"	 */\n" +
			"	public abstract void firstOutputMain( RequestParameter req ) throws PageException;\n\n" +
			"	/**\n" +
			"	 * コンストラクタ。\n" +
			"	 */\n" +
			"	public SuperPage() {\n" +
			"		super();\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 出力文字コード。\n" +
			"	 * @return #2\n" +
			"	 */\n" +
			"	public String getCharset() {\n" +
			"		// 各ページで、出力文字コードを変更したい場合はオーバーライド\n" +
			"		// して下さい。\n" +
			"		// または、下記を直接書き換えて下さい。\n" +
			"		return \"#2\";\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 出力コンテントタイプ。\n" +
			"	 * nullを返すと自動選定されます。選定方法は以下です。\n" +
			"	 * isXML()がtrueを返し、且つ\n" +
			"	 * （リクエストヘッダAcceptに application/xhtml+xml が明示されている、\n" +
			"	 * または携帯からのアクセスである）場合に\n" +
			"	 * application/xhtml+xml を返します。それ以外では text/html を返します。\n" +
			"	 * またその時、getCharset()の戻り値を charset に指定します。\n" +
			"	 * @return null。\n" +
			"	 */\n" +
			"	public String getContentType() {\n" +
			"		// 各ページで、コンテキストタイプを変更したい場合はオーバーライド\n" +
			"		// して下さい。\n" +
			"		return null;\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 履歴追加方法。\n" +
			"	 * 過去に同一ページがあれば、直近からそのページまでの履歴をクリアする。\n" +
			"	 * trueならクリア、falseなら維持する。\n" +
			"	 * @return true\n" +
			"	 */\n" +
			"	public boolean isHistoryClear() {\n" +
			"		// 各ページで、履歴クリアをしたくない場合にはオーバーライドして\n" +
			"		// falseを返して下さい。\n" +
			"		return true;\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 履歴追加許可。\n" +
			"	 * @return true\n" +
			"	 */\n" +
			"	public boolean isAllowHistoryAdd() {\n" +
			"		// 各ページで、履歴に追加したくない場合にはオーバーライドして\n" +
			"		// falseを返して下さい。\n" +
			"		return true;\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * アップロードファイルの最大バイト数。\n" +
			"	 * @return 負数なら無制限に受け付けます。\n" +
			"	 */\n" +
			"	public int getUploadMaxBytes() {\n" +
			"		// アップロードに制限をかける場合は下記を修正するか、\n" +
			"		// 各ページでオーバーライドして下さい。\n" +
			"		// ここでは2Mバイトを上限としています。\n" +
			"		return 1024 * 1024 * 2;\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 処理済みリクエストの再呼び出しを検出するか？\n" +
			"	 * このページに遷移するためのURIを生成する際のリクエストID付与を\n" +
			"	 * コントロールします。trueを返すとリクエストIDが付与されます。\n" +
			"	 * @return true:検出する、false:検出しない。\n" +
			"	 */\n" +
			"	public boolean isCheckRepeatSameRequest() {\n" +
			"		// 各ページで、処理済みリクエストの再呼び出しを検出したい場合には\n" +
			"		// オーバーライドしてtrueを返して下さい。\n" +
			"		return false;\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 初期化。\n" +
			"	 */\n" +
			"	public void init() {\n" +
			"		// 全ページ共通の初期化処理があれば記述して下さい。\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * AJAXサポート機能の指定。\n" +
			"	 * アクセス元が携帯である場合は、この戻り値が何であっても無効になります。\n" +
			"	 * これ自体か、各ページでオーバーライドしてサポートされたい機能を指定して下さい。\n" +
			"	 * @return AJAXサポート。\n" +
			"	 */\n" +
			"	public AjaxSupport getAjaxSupport() {\n" +
			"		return AjaxSupport.NO;\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 入力値の検証を行う。\n" +
			"	 * このメソッドが呼ばれる際には必ずセッションが発生しています。\n" +
			"	 * 入力値のエラーチェックや入力値に即した動作を記述します。\n" +
			"	 * @param req リクエスト内容。\n" +
			"	 * @param fw デフォルト遷移先。\n" +
			"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
			"	 */\n" +
			"	public final Forward input( RequestParameter req, Forward fw ) throws PageException {\n" +
			"		// 共通処理等あれば記述して下さい。\n" +
			"		return inputMain( req, fw );\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 初回outputの呼び出し直前にコールされます。初期化処理を記述します。\n" +
			"	 * @param req リクエスト内容。\n" +
			"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
			"	 */\n" +
			"	public void firstOutput( RequestParameter req ) throws PageException {\n" +
			"		// 共通処理等あれば記述して下さい。\n" +
			"		firstOutputMain( req );\n" +
			"	}\n\n" +
			"	/**\n" +
			"	 * 出力情報の設定を行う。\n" +
			"	 * @param from 遷移元ページ。直接呼ばれている場合はnullです。\n" +
			"	 * @param req リクエスト内容。\n" +
			"	 * @return 出力ページ。\n" +
			"	 * nullを返すとthisをリターンしたのと同じ扱いにされます。\n" +
			"	 * @exception PageException 処理の継続が不可能(ブラウザには500を返す)。\n" +
			"	 */\n" +
			"	public final Page output( Page from, RequestParameter req ) throws PageException {\n" +
			"		// 共通処理等あれば記述して下さい。\n" +
			"		return outputMain( from, req );\n" +
			"	}\n" +
			"}\n\n";
	}
}
