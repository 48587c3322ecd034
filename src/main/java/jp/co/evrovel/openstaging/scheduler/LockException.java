package jp.co.evrovel.openstaging.scheduler;

/**
 * ロックファイルの作成・削除に失敗した場合の例外です。
 */
public class LockException extends Exception {

	/** シリアルバージョンID */
	private static final long serialVersionUID = -3150632938514407710L;

	/**
	 * コンストラクタ
	 * @param msg メッセージ
	 */
	public LockException(final String msg) {
		super(msg);
	}

	/**
	 * コンストラクタ
	 * @param msg メッセージ
	 * @param t 原因
	 */
	public LockException(final String msg, final Throwable t) {
		super(msg, t);
	}
}
