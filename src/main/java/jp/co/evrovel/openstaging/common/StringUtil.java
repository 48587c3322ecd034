/*
 * Provides stateless string helpers: folder-path normalization, splitting, XML attribute escaping,
 * recognizing names of objects the system creates, parsing a delimiter setting and clamping a
 * column size. Several of them treat null or empty input as a defined case rather than an error.
 */
package jp.co.evrovel.openstaging.common;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 文字列操作のユーティリティです。
 */
public class StringUtil {

	/** システムが作成するオブジェクト名の接頭子 */
	private static final String APPLICATION_OBJECT_PREFIX = "os_";

	private StringUtil() {
	}

	/**
	 * フォルダパスの末尾に区切り文字を付けて返します。
	 */
	public static String getDirPath(String dir) {
		// A null dir throws NullPointerException. Example: conf becomes conf/, while conf/ (and,
		// on Windows, conf\) is returned unchanged.
		if (dir.endsWith("/") || dir.endsWith(File.separator)) {
			return dir;
		}
		return dir + "/";
	}

	/**
	 * 正規表現の区切りで文字列を分割します。空文字列は要素なしのリストになります。
	 */
	public static List<String> splitString(String str, String regex) {
		if (str == null || str.length() == 0) {
			return new ArrayList<String>();
		}
		// The copy makes the list mutable, which roundDBColumnSize relies on when it calls set.
		// String.split drops trailing empty pieces, so "a,b," gives [a, b].
		return new ArrayList<String>(Arrays.asList(str.split(regex)));
	}

	/**
	 * XML の属性値として書けるように「&」「"」「<」を文字参照に置き換えます。
	 */
	public static String escapeXmlAttribute(String str) {
		// Ampersands are replaced first, so the & inside the entities added afterwards is not
		// escaped a second time.
		return str.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	/**
	 * システム自身が作成したオブジェクトの名前かどうかを返します。
	 */
	public static boolean isApplicationObjectName(String name) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase();
		// The prefix test is case-insensitive, so OS_TMP matches. The procedure log table also
		// counts as a system object.
		return lower.startsWith(APPLICATION_OBJECT_PREFIX)
				|| Constants.ETL_PROCEDURE_LOG_TABLE_NAME.equalsIgnoreCase(name);
	}

	/**
	 * 文字列を区切り文字に変換します。「\t」などのエスケープはその文字になります。
	 */
	public static char stringToChar(String str) {
		if (str == null || str.length() == 0) {
			return ',';
		}
		// Only a two-character backslash escape is decoded. An unknown escape such as \x, and any
		// longer string such as ab, yields its first character.
		if (str.length() == 2 && str.charAt(0) == '\\') {
			switch (str.charAt(1)) {
			case 't':
				return '\t';
			case 'n':
				return '\n';
			case 'r':
				return '\r';
			case '\\':
				return '\\';
			default:
				break;
			}
		}
		return str.charAt(0);
	}

	/**
	 * カラムサイズ（「n」または「p,s」）の先頭の値を最大・最小の範囲に丸めます。
	 * 範囲内の場合は入力をそのまま返します。空の境界は制限なしです。
	 */
	public static String roundDBColumnSize(String size, String maxLength, String minLength) {
		List<String> parts = splitString(size, ",");
		if (parts.isEmpty()) {
			return size;
		}
		// Non-numeric text throws NumberFormatException. Example: size 10,2 with max 8 becomes
		// 8,2; with max 12 and min 4 it stays 10,2.
		long first = Long.parseLong(parts.get(0).trim());
		long rounded = first;
		if (maxLength != null && maxLength.length() > 0 && rounded > Long.parseLong(maxLength)) {
			rounded = Long.parseLong(maxLength);
		}
		if (minLength != null && minLength.length() > 0 && rounded < Long.parseLong(minLength)) {
			rounded = Long.parseLong(minLength);
		}
		// Returning the original string keeps its spacing. Only a changed size is rebuilt, from
		// the new first value and the other parts as they were split.
		if (rounded == first) {
			return size;
		}
		parts.set(0, String.valueOf(rounded));
		return String.join(",", parts);
	}
}
