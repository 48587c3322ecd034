/*
 * One column-to-column join condition between two tables, read from XML attributes, with an
 * outer-join flag for each side. getJoinType derives the join kind from the two flags, and
 * reverseJoinType mirrors that kind when the sides are read swapped.
 */
package jp.co.evrovel.openstaging.jobmanager.etl.model;

import org.xml.sax.Attributes;

public class Mapping {
	public static final int JOINTYPE_INNER = 0;
	public static final int JOINTYPE_LEFT_OUTER = 1;
	public static final int JOINTYPE_RIGHT_OUTER = 2;
	public static final int JOINTYPE_FULL_OUTER = 3;

	public String dbObjectId1 = "";
	public String dbColumnId1 = "";
	public boolean outerjoin1 = false;
	public String dbObjectId2 = "";
	public String dbColumnId2 = "";
	public boolean outerjoin2 = false;

	/**
	 * outerjoin1とouterjoin2の組み合わせから結合種別を返す
	 */
	int getJoinType() {

		// outerjoin1 alone gives LEFT_OUTER, outerjoin2 alone gives RIGHT_OUTER, both give
		// FULL_OUTER, and neither gives INNER.
		if (outerjoin1) {

			if (outerjoin2) {
				return JOINTYPE_FULL_OUTER;
			}
			else {
				return JOINTYPE_LEFT_OUTER;
			}

		}
		else {

			if (outerjoin2) {
				return JOINTYPE_RIGHT_OUTER;
			}
			else {
				return JOINTYPE_INNER;
			}
		}

	}

	/**
	 * Swaps LEFT_OUTER and RIGHT_OUTER; any value other than INNER, FULL_OUTER or LEFT_OUTER,
	 * including values outside the four constants, gives LEFT_OUTER.
	 */
	static int reverseJoinType(int joinType) {
		if (joinType == JOINTYPE_INNER || joinType == JOINTYPE_FULL_OUTER) {

			// 内部結合と完全外部結合は設定を反転しない
			return joinType;

		}
		else if (joinType == JOINTYPE_LEFT_OUTER) {
			return JOINTYPE_RIGHT_OUTER;
		}
		else {
			return JOINTYPE_LEFT_OUTER;
		}
	}

	public Mapping(Attributes attrs) {
		dbObjectId1 = attrs.getValue("dbObjectId1");
		dbColumnId1 = attrs.getValue("dbColumnId1");
		String outerjoin1Value = attrs.getValue("outerjoin1");
		// Both outerjoin attributes are required, since an absent one makes compareToIgnoreCase
		// throw NullPointerException; any text other than "true", in any case, gives false.
		if (0 == outerjoin1Value.compareToIgnoreCase("True")) {
			outerjoin1 = true;
		}
		else {
			outerjoin1 = false;
		}
		dbObjectId2 = attrs.getValue("dbObjectId2");
		dbColumnId2 = attrs.getValue("dbColumnId2");
		String outerjoin2Value = attrs.getValue("outerjoin2");
		if (0 == outerjoin2Value.compareToIgnoreCase("True")) {
			outerjoin2 = true;
		}
		else {
			outerjoin2 = false;
		}
	}
}
