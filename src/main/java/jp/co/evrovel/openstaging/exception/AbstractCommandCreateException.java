package jp.co.evrovel.openstaging.exception;

/**
 * コマンド構築時に発生するExceptionの抽象クラス.
 */
abstract class AbstractCommandCreateException extends Exception {

    /**
     * コンストラクタ
     */
    public AbstractCommandCreateException() {
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     * @param cause   原因 
     */
    public AbstractCommandCreateException(final String message, final Throwable cause) {
        // The class is package-private, so code outside this package must catch the public
        // subclasses by name. All of them are checked exceptions.
        super(message, cause);
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     */
    public AbstractCommandCreateException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param cause 原因
     */
    public AbstractCommandCreateException(final Throwable cause) {
        super(cause);
    }

}
