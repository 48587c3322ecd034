/*
 * Collects database diff results into confirmation-result objects. Single items are routed by a
 * case-insensitive process type ("add", "remove" or "change"), while the set methods copy whole
 * added and removed lists from a difference object. Every method checks its required arguments for
 * null and throws IllegalArgumentException before touching the result. The change type is the only
 * path that needs a second (destination) object, which it stores paired with the source.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.util.List;

import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;

// DB更新用ユーティリティ
public class DBUpdateUtil {

	// 処理区分
	public static final String ADD = "add";
	public static final String REMOVE = "remove";
	public static final String CHANGE = "change";

	// DBオブジェクト：DB確認結果に追加
	public static void addToDBObjectConfirmationResult(DBObjectConfirmationResult result, String processType,
			DBObject srcDBObject, DBObject destDBObject) {
		// チェック
		// null不許可
		if (result == null || processType == null || srcDBObject == null) {
			// destDBObject is not checked here because only the change type reads it. Add and
			// remove accept a null destination.
			throw new IllegalArgumentException();
		}
		// 処理区分：追加
		if (ADD.equalsIgnoreCase(processType)) {
			result.addToAddedSet(srcDBObject);
		}
		// 処理区分：削除
		else if (REMOVE.equalsIgnoreCase(processType)) {
			result.addToRemovedSet(srcDBObject);
		}
		// 処理区分：変更
		else if (CHANGE.equalsIgnoreCase(processType)) {
			// Checked only on this branch. For example, "CHANGE" with a null destination throws,
			// while "add" with a null destination succeeds.
			if (destDBObject == null) {
				throw new IllegalArgumentException();
			}
			result.putToEditedMap(srcDBObject, destDBObject);
		} else {
			// Any other type, including an empty string, is rejected rather than silently ignored.
			throw new IllegalArgumentException();
		}
	}

	// DBカラム：DBカラム確認結果に追加
	public static void addToDBColumnConfirmationResult(DBColumnConfirmationResult result, String processType,
			DBColumn srcDBColumn, DBColumn destDBColumn) {
		// チェック
		// null不許可
		if (result == null || processType == null || srcDBColumn == null) {
			// Same rules as the object version: the destination is needed only for "change".
			throw new IllegalArgumentException();
		}
		// 処理区分：追加
		if (ADD.equalsIgnoreCase(processType)) {
			result.addToAddedSet(srcDBColumn);
		}
		// 処理区分：削除
		else if (REMOVE.equalsIgnoreCase(processType)) {
			result.addToRemovedSet(srcDBColumn);
		}
		// 処理区分：変更
		else if (CHANGE.equalsIgnoreCase(processType)) {
			if (destDBColumn == null) {
				throw new IllegalArgumentException();
			}
			result.putToEditedMap(srcDBColumn, destDBColumn);
		} else {
			throw new IllegalArgumentException();
		}
	}

	// DBオブジェクト：DB確認結果をセット
	public static void setDBObjectConfirmationResult(DBObjectConfirmationResult result,
			DBObjectDifference difference) {
		// チェック
		// null不許可
		if (result == null || difference == null) {
			throw new IllegalArgumentException();
		}
		// Only the added and removed sets are filled from the difference. The set methods never
		// touch the edited map.
		List<DBObject> addedList = difference.getAddedDBObjectList();
		List<DBObject> removedList = difference.getRemovedDBObjectList();
		result.addToAddedSet(addedList);
		result.addToRemovedSet(removedList);
	}

	// DBカラム：カラム確認結果をセット
	public static void setDBColumnConfirmationResult(DBColumnConfirmationResult result,
			DBColumnDifference difference) {
		// チェック
		// null不許可
		if (result == null || difference == null) {
			throw new IllegalArgumentException();
		}
		// Same copy as for objects, using the column difference's list getters.
		List<DBColumn> addedList = difference.getAddedList();
		List<DBColumn> removedList = difference.getRemovedList();
		result.addToAddedSet(addedList);
		result.addToRemovedSet(removedList);
	}

	// DBインデックス：インデックス確認結果をセット
	public static void setDBIndexConfirmationResult(DBIndexConfirmationResult result,
			DBIndexDifference difference) {
		// チェック
		// null不許可
		if (result == null || difference == null) {
			throw new IllegalArgumentException();
		}
		// Same copy for indexes. Added entries go in before removed ones.
		List<DBIndex> addedList = difference.getAddedList();
		List<DBIndex> removedList = difference.getRemovedList();
		result.addToAddedSet(addedList);
		result.addToRemovedSet(removedList);
	}

}
