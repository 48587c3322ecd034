/*
 * Reads settings from the OpenStaging resource bundle, which is loaded once when the class
 * initializes. Lookups of absent keys return a default instead of throwing.
 */
package jp.co.evrovel.openstaging.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * クラスパス上の設定ファイル（OpenStaging.properties）から設定値を取得します。
 */
public class Messages {

	/** 設定ファイルのバンドル名 */
	private static final String BUNDLE_NAME = "OpenStaging";

	/**
	 * If the bundle is not on the classpath, getBundle throws during class initialization, and the
	 * first use of any method fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * 設定値を取得します。キーが存在しない場合はnullを返します。
	 */
	public static String getString(String key) {
		return getString(key, null);
	}

	/**
	 * 設定値を取得します。キーが存在しない場合はdefaultValueを返します。
	 */
	public static String getString(String key, String defaultValue) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}
}
