/*
 * Accepts file names ending in .xml in any letter case, through one shared stateless instance.
 */
package jp.co.evrovel.openstaging.common;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 拡張子が「.xml」のファイルを選択するフィルタです。
 */
public class XMLFilenameFilter implements FilenameFilter {

	private static final XMLFilenameFilter INSTANCE = new XMLFilenameFilter();

	private XMLFilenameFilter() {
	}

	public static XMLFilenameFilter getInstance() {
		return INSTANCE;
	}

	public boolean accept(File dir, String name) {
		// The folder argument is ignored. JOB.XML passes; job.xml.bak does not.
		return name.toLowerCase().endsWith(".xml");
	}
}
