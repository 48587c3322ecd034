package jp.co.evrovel.openstaging.exception;

/**
 * DBBridgeコマンド構築時に発生するExceptionクラス.
 * 
 */
public class DBBridgeCommandCreateException extends AbstractCommandCreateException {

    /**
     * A checked exception for DBBridge command building. Its constructors only pass their
     * arguments through to AbstractCommandCreateException without any extra state.
     */
    private static final long serialVersionUID = 800285028003029612L;

    /**
     * コンストラクタ
     */
    public DBBridgeCommandCreateException() {
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     * @param cause   原因 
     */
    public DBBridgeCommandCreateException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     */
    public DBBridgeCommandCreateException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param cause 原因
     */
    public DBBridgeCommandCreateException(final Throwable cause) {
        super(cause);
    }
}
