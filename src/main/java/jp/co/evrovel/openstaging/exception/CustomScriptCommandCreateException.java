package jp.co.evrovel.openstaging.exception;

/**
 * カスタムスクリプトコマンド構築時に発生するExceptionクラス.
 * 
 */
public class CustomScriptCommandCreateException extends AbstractCommandCreateException {

    /**
     * A checked exception for custom script command building. Callers outside this package have to
     * name this class, not its package-private base.
     */
    private static final long serialVersionUID = 7607085172635929035L;

    /**
     * コンストラクタ
     */
    public CustomScriptCommandCreateException() {
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     * @param cause   原因 
     */
    public CustomScriptCommandCreateException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     */
    public CustomScriptCommandCreateException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param cause 原因
     */
    public CustomScriptCommandCreateException(final Throwable cause) {
        super(cause);
    }

}
