package jp.co.evrovel.openstaging.exception;

/**
 * ETLコマンド構築時に発生するExceptionクラス.
 * 
 */
public class ETLCommandCreateException extends AbstractCommandCreateException {

    /**
     * A checked exception for ETL command building. It adds no fields, so message and cause carry
     * all of the error detail.
     */
    private static final long serialVersionUID = 3071442478282210001L;

    /**
     * コンストラクタ
     */
    public ETLCommandCreateException() {
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     * @param cause   原因 
     */
    public ETLCommandCreateException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     */
    public ETLCommandCreateException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param cause 原因
     */
    public ETLCommandCreateException(final Throwable cause) {
        super(cause);
    }

}
