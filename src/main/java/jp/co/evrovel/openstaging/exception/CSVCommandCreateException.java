package jp.co.evrovel.openstaging.exception;

/**
 * CSVコマンド構築時に発生するExceptionクラス
 * 
 */
public class CSVCommandCreateException extends AbstractCommandCreateException {

    /**
     * A checked exception for CSV command building. It shares its constructors and base class with
     * the other command-create exceptions.
     */
    private static final long serialVersionUID = -8416198258115976670L;

    /**
     * コンストラクタ
     */
    public CSVCommandCreateException() {
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     * @param cause   原因 
     */
    public CSVCommandCreateException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ
     *
     * @param message エラーメッセージ
     */
    public CSVCommandCreateException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ
     *
     * @param cause 原因
     */
    public CSVCommandCreateException(final Throwable cause) {
        super(cause);
    }
}
