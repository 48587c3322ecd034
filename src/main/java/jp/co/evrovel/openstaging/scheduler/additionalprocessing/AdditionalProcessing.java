package jp.co.evrovel.openstaging.scheduler.additionalprocessing;

import jp.co.evrovel.openstaging.scheduler.LogManager;

/**
 * 後処理インタフェース.<br>
 */
public interface AdditionalProcessing {

    /**
     * 後処理を実行します.
     *
     * @param logManager ログ出力に使用される LogManager
     *
     * @throws AdditionalProcessingException 後処理の実行に失敗した場合
     */
    void process(final LogManager logManager) throws AdditionalProcessingException;
}
