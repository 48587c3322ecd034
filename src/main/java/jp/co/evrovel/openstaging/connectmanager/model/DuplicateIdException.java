package jp.co.evrovel.openstaging.connectmanager.model;

/**
 * ID が既に存在していることを示すExceptionクラス
 */
public class DuplicateIdException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. The fixed serialVersionUID keeps the serialized
     * form stable across rebuilds.
     */
    private static final long serialVersionUID = -8877242533788868493L;

    /**
     * コンストラクタ
     */
    public DuplicateIdException() {
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     */
    public DuplicateIdException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     * @param cause   原因
     */
    public DuplicateIdException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     *
     * @param cause 原因
     */
    public DuplicateIdException(final Throwable cause) {
        super(cause);
    }

}
