package jp.co.evrovel.openstaging.exception;

/**
 * Jobの XML 解析時のエラーを示す例外.
 * 
 */
public class JobXMLParseException extends Exception {

    /**
     * A checked exception, unlike SQLTypeConvertException and DuplicateIdException, so every
     * caller that parses job XML must catch or declare it.
     */
    private static final long serialVersionUID = 4806385257290721611L;

    /**
     * コンストラクタ.
     */
    public JobXMLParseException() {
    }

    /**
     * コンストラクタ.
     * 
     * @param message
     *            メッセージ
     */
    public JobXMLParseException(final String message) {
        super(message);
    }

    /**
     * コンストラクタ.
     * 
     * @param message
     *            エラーメッセージ
     * @param cause
     *            原因
     */
    public JobXMLParseException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * コンストラクタ.
     * 
     * @param cause
     *            原因
     */
    public JobXMLParseException(final Throwable cause) {
        super(cause);
    }

}
