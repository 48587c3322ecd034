package jp.co.evrovel.openstaging.scheduler;

/**
 * 未終了処理例外を定義します。
 */
public class UnfinishedProcessException extends RuntimeException {

	/** シリアルバージョンID */
	private static final long serialVersionUID = 2175127327072277559L;

}
