/*
 * Issues the next numeric ID, as a string, for database objects in a repository and for the
 * columns or indexes of one object. All three methods use the same scan: skip null entries and
 * null IDs, parse the rest with Integer.parseInt, and return the largest value plus one. An empty
 * list gives "0". Gaps below the maximum are never reused.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.util.List;

import jp.co.evrovel.openstaging.connectmanager.model.DBColumn;
import jp.co.evrovel.openstaging.connectmanager.model.DBIndex;
import jp.co.evrovel.openstaging.connectmanager.model.DBObject;
import jp.co.evrovel.openstaging.connectmanager.model.DBRepository;

/**
 * NewIDCreator このクラスは新規の各IDを渡す
 *
 */
public class NewIDCreator
{
	/**
	 * 新規DBオブジェクトID作成
	 * @param dbRepository DBリポジトリ
	 * @return 新しいDBオブジェクトID
	 */
	public static String getNewDBObjectId(DBRepository dbRepository)
	{
		// 受け取ったDBRepositoryがnullの場合
		if (dbRepository == null) {
			// A null repository is rejected. The list it returns is iterated as is.
			throw new IllegalArgumentException();
		}

		// 新しいID(初期値 -1:文字の0から使用するため)
		int maxId = -1;

		// パラメータで渡されたDBRepositoryからDBオブジェクトの一覧を取得
		List<DBObject> list = dbRepository.getDBObjectList();
		for(DBObject dbObject : list){
			// DBオブジェクトが取得出来なかった場合次の処理へ
			if (dbObject == null || dbObject.dbObjectId == null) {
				continue;
			}

			// DBオブジェクトIDを整数値に変換して取得
			int id = Integer.parseInt(dbObject.dbObjectId);
			// 一覧から取得したIDの方が大きい場合は最大値を更新する
			if (id > maxId) {
				// For example, IDs "0", "3" and "1" leave maxId at 3 and the result is "4". A
				// non-numeric ID such as "x" makes parseInt throw NumberFormatException and aborts
				// the call.
				maxId = id;
			}
		}
		// 最大値に1を加えて返す
		return String.valueOf(maxId + 1);
	}

	/**
	 * 新規DBカラムID作成
	 * @param dbObject DBオブジェクト
	 * @return 新しいカラムID　（DBオブジェクトがnullの場合例外を出す）
	 */
	public static String getNewDBColumnId(DBObject dbObject)
	{
		// DBオブジェクトがnullなら例外を出す
		if (dbObject == null) {
			throw new IllegalArgumentException();
		}

		// 新しいID(初期値 -1:文字の0から使用するため)
		int maxId = -1;

		// DBオブジェクトからDBカラムの一覧を取得
		List<DBColumn> list = dbObject.getColumnList();
		// Only this object's columns are scanned, so column IDs are unique within one object, not
		// across objects.
		for(DBColumn dbColumn : list){
			// DBカラムがnullもしくは、DBカラムIDがnullの時は次の処理へ
			if (dbColumn == null || dbColumn.dbColumnId == null) {
				continue;
			}

			// DBカラムIDを整数値に変更してIDを取得
			int id = Integer.parseInt(dbColumn.dbColumnId);
			// 一覧から取得したIDの方が大きい場合は最大値を更新する
			if (id > maxId) {
				// If every ID is negative, for example "-5", maxId stays -1 and the result is "0".
				maxId = id;
			}
		}
		// 最大値に1を加えて返す
		return String.valueOf(maxId + 1);
	}

	/**
	 * 新規DBインデックスID作成
	 * @param dbObject DBオブジェクト
	 * @return 新しいインデックスID　（DBオブジェクトがnullの場合例外を出す）
	 */
	public static String getNewDBIndexId(DBObject dbObject)
	{
		// DBオブジェクトがnullなら例外を出す
		if (dbObject == null) {
			throw new IllegalArgumentException();
		}

		// 新しいID(初期値 -1:文字の0から使用するため)
		int maxId = -1;

		// DBオブジェクトからDBインデックスの一覧を取得
		List<DBIndex> list = dbObject.getIndexList();
		// Same scan over the object's index list. Index IDs are counted separately from column
		// IDs.
		for(DBIndex dbIndex : list){
			// DBインデックスがnullもしくは、DBインデックスIDがnullの時は次の処理へ
			if (dbIndex == null || dbIndex.dbIndexId == null) {
				continue;
			}

			// DBインデックスIDを整数値に変更してIDを取得
			int id = Integer.parseInt(dbIndex.dbIndexId);
			// 一覧から取得したIDの方が大きい場合は最大値を更新する
			if (id > maxId) {
				// If the largest ID is 2147483647, maxId + 1 overflows to -2147483648.
				maxId = id;
			}
		}
		// 最大値に1を加えて返す
		return String.valueOf(maxId + 1);
	}

}
