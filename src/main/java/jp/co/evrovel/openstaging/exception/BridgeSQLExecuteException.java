package jp.co.evrovel.openstaging.exception;

import java.sql.SQLException;

/**
 * DBブリッジ作成時に SQLException を捕捉した際にスローされるException.
 * 
 */
public class BridgeSQLExecuteException extends Exception {

    private SQLException sqle = null;

    private static final long serialVersionUID = -1142734410395631654L;
    
    /**
     * コンストラクタ.
     * 
     * @param message エラーメッセージ
     * @param cause   原因
     */
    public BridgeSQLExecuteException(final String message, final Throwable cause) {
        super(message, cause);
        // sqle stays null unless the direct cause is an SQLException. A null cause or a deeper
        // nested one is not picked up.
        if (cause instanceof SQLException) {
            sqle = (SQLException) cause;
        }
    }
    
    /**
     * 捕捉した SQLException を返す.
     * @return SQLException
     */
    public SQLException getSQLException() {
        // May return null.
        return sqle;
    }
}
