package jp.co.evrovel.openstaging.scheduler.additionalprocessing;

/**
 * 後処理で発生した例外.<br>
 */
public class AdditionalProcessingException extends Exception {
    
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 4205705900287005159L;
    
    /**
     * コンストラクタ.
     *
     */
    public AdditionalProcessingException() {
        super();
    }

    /**
     * コンストラクタ.
     * 
     * @param msg メッセージ
     */
    public AdditionalProcessingException(final String msg) {
        super(msg);
    }
    
    /**
     * コンストラクタ.
     * 
     * @param msg メッセージ
     * @param t 原因
     */
    public AdditionalProcessingException(final String msg, final Throwable t) {
        // Keeps the cause, so wrapped I/O or security failures from the file operations stay in
        // the stack trace.
        super(msg, t);
    }

    /**
     * コンストラクタ.
     * 
     * @param t 原因
     */
    public AdditionalProcessingException(final Throwable t) {
        // With only a cause, the message becomes the cause's toString, as Throwable defines.
        super(t);
    }
}
