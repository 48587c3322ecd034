/*
 * Checked exception that carries only a message; it has no cause constructor, so any underlying
 * SQL error must be described in the text.
 */
package jp.co.evrovel.openstaging.exception;

/**
 * Load処理において、複数回実行しても SQL 実行の連続エラーとなる場合にスローされる例外.
 */
public class LoadSQLFailedException extends Exception {

    private static final long serialVersionUID = 8364397125589858197L;
    
    /**
     * コンストラクタ.
     * 
     * @param message
     *            エラーメッセージ
     */
    public LoadSQLFailedException(final String message) {
        super(message);
    }
}
