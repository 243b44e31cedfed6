package lanvovia.mockup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * ソース雛形を出力します。
 */
public abstract class Output {
	/**
	 * 雛形の全文を返します。#1、#2…は出力時に置き換えられます。
	 */
	protected abstract String getFileByte();

	/**
	 * 雛形の#1、#2…を順に値で置き換え、UTF-8でファイルに書き出します。
	 */
	public void output(File file, String... value) throws IOException
	{
		// Placeholders missing from the template are skipped. An inserted value that contains #n
		// for a lower n is itself replaced later.
		String text = getFileByte();
		// From the last number down, so that #1 does not take the front of #10.
		for(int i = value.length; i > 0; i--)
			text = text.replace("#" + i, value[i - 1]);
		// Overwrites an existing file.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
