package jp.co.evrovel.openstaging.exception;

/**
 * SQLの型変換時に、未対応の型であった場合にスローされるException.
 * 
 */
public class SQLTypeConvertException extends RuntimeException {

    /**
     * Unchecked, so an unsupported type can propagate from any call without being declared.
     * Callers that want to recover must catch it explicitly.
     */
    private static final long serialVersionUID = -7995605063940860238L;

    /**
     * コンストラクタ
     */
    public SQLTypeConvertException() {
    }

    /**
     * コンストラクタ
     * 
     * @param message エラーメッセージ
     * @param cause 原因
     */
    public SQLTypeConvertException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     * 
     * @param message エラーメッセージ
     */
    public SQLTypeConvertException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ
     * 
     * @param cause　原因
     */
    public SQLTypeConvertException(final Throwable cause) {
        super(cause);
    }
}
