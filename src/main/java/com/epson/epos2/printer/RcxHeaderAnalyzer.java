/*
 * Parses the text header at the start of a firmware image into a map keyed "SECTION:KEY". The
 * constructor scans the bytes for newlines, drops a trailing CR, stops at the first empty line and
 * records the header's byte length and line count. The MOT image builder uses these to copy the
 * header and to number the body lines. Lines without a colon before an equals sign are ignored.
 */
package com.epson.epos2.printer;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * ファームウェアイメージのヘッダ（"SECTION:KEY=VALUE" の行、空行で終了）を解析します
 */
public class RcxHeaderAnalyzer
{
	private final Map<String, String> mValues = new HashMap<String, String>();
	private int mHeaderLength = -1;
	private int mLineCount = 0;

	RcxHeaderAnalyzer(byte[] image)
	{
		int start = 0;
		// A final line without a newline is never examined, and an image without a blank line
		// leaves mHeaderLength at -1, so isComplete returns false.
		for (int i = 0; i < image.length; i++) {
			if (image[i] != '\n') {
				continue;
			}
			String line = new String(image, start, i - start, StandardCharsets.US_ASCII);
			if (line.endsWith("\r")) {
				line = line.substring(0, line.length() - 1);
			}
			start = i + 1;
			mLineCount++;
			if (line.isEmpty()) {
				mHeaderLength = start;
				return;
			}
			int colon = line.indexOf(':');
			int equal = line.indexOf('=', colon + 1);
			if (colon > 0 && equal > colon) {
				// The key is everything before the first equals sign after the colon, e.g.
				// "E:6.240.1=A" stores "E:6.240.1" with value "A"; a repeated key keeps its last
				// value.
				mValues.put(line.substring(0, equal), line.substring(equal + 1));
			}
		}
	}

	/**
	 * @return ヘッダが空行で終わっている場合はtrue
	 */
	boolean isComplete()
	{
		return mHeaderLength >= 0;
	}

	/**
	 * @return 空行を含むヘッダのバイト数
	 */
	int getHeaderLength()
	{
		return mHeaderLength;
	}

	/**
	 * @return 空行を含むヘッダの行数
	 */
	int getLineCount()
	{
		return mLineCount;
	}

	/**
	 * @return セクションとキーの値。ない場合はnull
	 */
	public String get(String section, String key)
	{
		return mValues.get(section + ":" + key);
	}

	/**
	 * @return イメージのバージョン（"E:6.240.2" と "E:6.240.4" を空白でつないだもの）。ない場合はnull
	 */
	String getVersion()
	{
		String primary = get("E", "6.240.2");
		String secondary = get("E", "6.240.4");
		if (primary == null || secondary == null) {
			return null;
		}
		// e.g. E:6.240.2=1.10 and E:6.240.4=B give "1.10 B"; the space is what lets a caller
		// compare it with a full version string.
		return primary + " " + secondary;
	}
}
