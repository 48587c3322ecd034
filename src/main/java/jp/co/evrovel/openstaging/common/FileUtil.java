/*
 * Reads whole text files and checks whether files exist, including the per-schedule trigger file
 * that asks for an immediate run of that schedule. The one-argument readFile takes its charset
 * from the SQLFile.Charset setting and falls back to the JVM default. readCustomFile builds on it
 * so that a customized copy of a script is preferred over the stock one.
 */
package jp.co.evrovel.openstaging.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * ファイル操作のユーティリティです。
 */
public class FileUtil {

	/** 即時実行トリガファイルの拡張子 */
	private static final String AT_ONCE_TRIGGER_SUFFIX = ".tgr";

	private FileUtil() {
	}

	/**
	 * ファイル（SQLスクリプト）の内容をSQLファイルの文字コード（SQLFile.Charset）で読み込みます。
	 */
	public static String readFile(String path) throws IOException {
		return readFile(path, Messages.getString("SQLFile.Charset", Charset.defaultCharset().name()));
	}

	/**
	 * ファイルの内容を指定の文字コードで読み込みます。
	 */
	public static String readFile(String path, String charset) throws IOException {
		// The entire file is loaded into memory before decoding. An unknown charset name throws
		// UnsupportedEncodingException, which is an IOException.
		return new String(Files.readAllBytes(new File(path).toPath()), charset);
	}

	/**
	 * ファイルが存在するかどうかを返します。
	 */
	public static boolean isFileExist(String path) {
		// Returns false for null and for a path that names a directory, since isFile requires a
		// regular file.
		return path != null && new File(path).isFile();
	}

	/**
	 * カスタマイズしたファイル（path + suffix）があればそれを、なければpathのファイルを読み込みます。
	 */
	public static String readCustomFile(String path, String suffix) throws IOException {
		// For example, path conf/a.sql with suffix .cst checks conf/a.sql.cst first. Both branches
		// read with the configured SQL charset.
		if (isFileExist(path + suffix)) {
			return readFile(path + suffix);
		}
		return readFile(path);
	}

	/**
	 * 指定の文字コードでファイルを読み込むリーダーを返します。
	 */
	public static BufferedReader getBufferedReader(String path, String charset) throws IOException {
		// The caller owns the returned reader and must close it, which also closes the underlying
		// stream.
		return new BufferedReader(new InputStreamReader(new FileInputStream(path), charset));
	}

	/**
	 * スケジュールの即時実行トリガファイルが存在するかどうかを返します。
	 */
	public static boolean isExistAtOnceTriggerFile(int scheduleId) {
		return getAtOnceTriggerFile(scheduleId).isFile();
	}

	/**
	 * スケジュールの即時実行トリガファイルを削除します。
	 */
	public static void deleteAtOnceTriggerFile(int scheduleId) throws IOException {
		// Because deleteIfExists is used, a second delete, or a delete for a schedule without a
		// trigger, does nothing.
		Files.deleteIfExists(getAtOnceTriggerFile(scheduleId).toPath());
	}

	private static File getAtOnceTriggerFile(int scheduleId) {
		// Example: schedule 12 resolves to <trigger folder>/12.tgr. getDirPath adds the separator
		// before the ID when the configured folder lacks one.
		return new File(StringUtil.getDirPath(Constants.SCHEDULER_AT_ONCE_TRIGGER_PATH) + scheduleId
				+ AT_ONCE_TRIGGER_SUFFIX);
	}
}
