/*
 * Sorts OrderByItem objects by ascending orderByNo, and casts both arguments, so any other type
 * throws ClassCastException.
 */
package jp.co.evrovel.openstaging.sqlmanager.dao;

import java.util.Comparator;

/**
 * OrderByItemを並び順の番号の昇順に並べる。
 */
@SuppressWarnings("rawtypes")
public class OrderByComparator implements Comparator {

	public int compare(Object o1, Object o2) {
		return Integer.compare(((OrderByItem) o1).orderByNo, ((OrderByItem) o2).orderByNo);
	}
}
