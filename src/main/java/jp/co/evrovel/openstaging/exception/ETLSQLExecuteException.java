package jp.co.evrovel.openstaging.exception;

import java.sql.SQLException;

/**
 * ETLの実行において、 SQLException が発生した場合にスローされる例外.
 */
public class ETLSQLExecuteException extends Exception {
    
    /** 原因となった SQLException */
    private SQLException sqle = null;

    private static final long serialVersionUID = -9123669802545901749L;
    
    /**
     * コンストラクタ.
     * 
     * @param message
     *            エラーメッセージ
     * @param cause
     *            原因
     */
    public ETLSQLExecuteException(final String message, final Throwable cause) {
        super(message, cause);
        // Only a direct SQLException cause is kept. For any other cause, including null,
        // getSQLException returns null.
        if (cause instanceof SQLException) {
            sqle = (SQLException) cause;
        }
    }
    
    /**
     * 原因となった SQLException を返す.
     * 
     * @return SQLException
     */
    public SQLException getSQLException() {
        // Null when the cause was not an SQLException.
        return sqle;
    }
}
