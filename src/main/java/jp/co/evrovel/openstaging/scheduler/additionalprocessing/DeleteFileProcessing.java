/*
 * Deletes one file as an after-step; its full path is set through setTarget before process runs.
 * process fails with AdditionalProcessingException when no path is set, when the path is missing
 * or not a regular file, or when File.delete returns false. Any other exception is wrapped, and
 * the info log is written only after a successful delete.
 */
package jp.co.evrovel.openstaging.scheduler.additionalprocessing;

import java.io.File;

import jp.co.evrovel.openstaging.scheduler.LogManager;

/**
 * ファイル削除後処理.<br>
 */
public class DeleteFileProcessing implements AdditionalProcessing {
    
    /**
     * コンストラクタ.
     *
     */
    public DeleteFileProcessing() {
        super();
    }

    /**
     * 削除対象ファイルのフルパス.
     */
    private String target = null;    

    /**
     * {@inheritDoc}
     *
     */
    public void process(final LogManager logManager) throws AdditionalProcessingException {
        if (this.target == null) {
            throw new AdditionalProcessingException("削除するファイルが設定されていません。");
        }

        try {
            File targetFile = new File(this.target);
            // Directories are rejected here even though File.delete could remove an empty one.
            if (!(targetFile.exists() && targetFile.isFile())) {
                throw new AdditionalProcessingException(
                        new StringBuilder("ファイル \"").append(this.target).append("\" が存在しません。").toString());
            }
            boolean success = targetFile.delete();
            if (!success) {
                throw new AdditionalProcessingException("ファイルの削除に失敗しました。");
            }
        } catch (AdditionalProcessingException ape) {
            // Rethrown unchanged so the generic catch below does not wrap it again.
            throw ape;
        } catch (Exception e) {
            throw new AdditionalProcessingException(e);
        }
        logManager.info(new StringBuilder("ファイル \"").append(this.target).append("\" を削除").toString());
    }

    /**
     * 削除対象ファイルのフルパスを返します.
     *
     * @return 削除対象ファイルのフルパスを返します
     */
    public String getTarget() {
        return this.target;
    }

    /**
     * 削除対象ファイルのフルパスを設定します.
     *
     * @param target 削除対象ファイルのフルパス
     */
    public void setTarget(String target) {
        this.target = target;
    }


}
