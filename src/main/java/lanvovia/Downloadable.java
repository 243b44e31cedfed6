package lanvovia;

import java.io.IOException;
import java.io.InputStream;

/**
 * ページの出力をストリームのバイト列として送るページが実装します。
 */
public interface Downloadable {
	/**
	 * 送信するバイト列のストリームを返します。
	 */
	public InputStream getInputStream() throws IOException;
}
