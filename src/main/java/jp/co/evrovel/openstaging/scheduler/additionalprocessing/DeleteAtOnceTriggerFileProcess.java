/*
 * Removes the run-once trigger file for one schedule as an after-step, by passing the schedule ID
 * given at construction to FileUtil.deleteAtOnceTriggerFile. Any exception from that call is
 * wrapped in AdditionalProcessingException. On success a debug line names the file as the ID
 * followed by .tgr, for example 12.tgr for schedule 12.
 */
package jp.co.evrovel.openstaging.scheduler.additionalprocessing;

import jp.co.evrovel.openstaging.common.FileUtil;
import jp.co.evrovel.openstaging.scheduler.LogManager;

/**
 * １回実行トリガファイル削除後処理.<br>
 */
public class DeleteAtOnceTriggerFileProcess implements AdditionalProcessing {
    
    /**
     * コンストラクタ.
     *
     * @param scheduleId スケジュールID
     */
    public DeleteAtOnceTriggerFileProcess(int scheduleId) {
        super();
        this.scheduleId = scheduleId;
    }

    /**
     * スケジュールID.
     */
    private int scheduleId;

    /**
     * スケジュールIDを返します.
     *
     * @return スケジュールIDを返します
     */
    public int getScheduleId() {
        return this.scheduleId;
    }

    /**
     * スケジュールIDを設定します.
     *
     * @param scheduleId スケジュールID
     */
    public void setScheduleId(int scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * {@inheritDoc}
     *
     */
    public void process(final LogManager logManager) throws AdditionalProcessingException {
        try {
            // Reads the ID through the getter, so a later setScheduleId changes which file this
            // step removes.
            FileUtil.deleteAtOnceTriggerFile(getScheduleId());
        } catch (Exception e) {
            throw new AdditionalProcessingException(e);
        }
        logManager.debug(
                new StringBuilder("ファイル \"").append(this.scheduleId).append(".tgr").append("\" を削除").toString()
        );
    }    
}
