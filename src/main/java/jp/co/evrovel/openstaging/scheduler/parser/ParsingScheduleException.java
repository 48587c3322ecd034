/*
 * Checked exception that signals a malformed schedule definition; it can carry a message or none,
 * and no constructor keeps a cause.
 */
package jp.co.evrovel.openstaging.scheduler.parser;

/**
 * スケジュール定義情報のパースで発生した例外.<br>
 */
public class ParsingScheduleException extends Exception {
    
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 9179440567164265513L;

    /**
     * コンストラクタ.
     *
     */
    public ParsingScheduleException() {
        super();
    }
    
    /**
     * コンストラクタ.
     *
     * @param msg メッセージ
     */
    public ParsingScheduleException(final String msg) {
        super(msg);
    }

}
