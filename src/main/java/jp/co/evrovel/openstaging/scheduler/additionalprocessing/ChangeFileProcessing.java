/*
 * Renames or moves one file as an after-step, from the path in target to the path in changeTo.
 * Both paths are set through the setters before process runs; AdditionalProcessingFactory fills
 * them from the Target and ChangeTo child elements. process checks that both are set and that the
 * source is an existing regular file, then calls File.renameTo. Every failure becomes an
 * AdditionalProcessingException, and the info line is logged only after a successful rename.
 */
package jp.co.evrovel.openstaging.scheduler.additionalprocessing;

import java.io.File;

import jp.co.evrovel.openstaging.scheduler.LogManager;

/**
 * ファイル変更後処理.<br>
 */
public class ChangeFileProcessing implements AdditionalProcessing {
    
    /**
     * コンストラクタ.
     *
     */
    public ChangeFileProcessing() {
        super();
    }

    /**
     * 変更する対象ファイルのフルパス.
     */
    private String target = null;    

    /**
     * 変更後のファイルのフルパス.
     */
    private String changeTo = null;    
    
    /**
     * {@inheritDoc}
     *
     */
    public void process(final LogManager logManager) throws AdditionalProcessingException {
        // Checked before any File is built, so an unconfigured instance fails with a message
        // instead of a NullPointerException from the File constructor.
        if (this.target == null || this.changeTo == null) {
            throw new AdditionalProcessingException("変更するファイル、もしくは変更後のファイルが設定されていません。");
        }
        try {
            File targetFile = new File(this.target);
            File changeToFile = new File(this.changeTo);
            
            // A missing path or a directory is rejected here, so renameTo is only tried on a
            // regular file.
            if (!(targetFile.exists() && targetFile.isFile())) {
                throw new AdditionalProcessingException(
                        new StringBuilder("ファイル \"").append(this.target).append("\" が存在しません。").toString());
            }
            
            // renameTo reports failure by returning false rather than by throwing, so the flag
            // must be checked.
            boolean success = targetFile.renameTo(changeToFile);
            if (!success) {
                throw new AdditionalProcessingException(
                        new StringBuilder("ファイル \"").append(this.target).append("\" から \"").append(this.changeTo).append("\" への変更に失敗しました。").toString());
            }
        } catch (AdditionalProcessingException ape) {
            // Rethrown unchanged so the generic handler below does not wrap these messages a
            // second time.
            throw ape;
        } catch (Exception e) {
            throw new AdditionalProcessingException(e);
        }
        logManager.info(
                new StringBuilder("ファイル \"").append(this.target).append("\" を、\"").append(this.changeTo).append("\" に変更完了").toString());
    }    

    /**
     * 変更後のファイルのフルパスを返します.
     *
     * @return 変更後のファイルのフルパスを返します
     */
    public String getChangeTo() {
        return this.changeTo;
    }

    /**
     * 変更後のファイルのフルパスを設定します.
     *
     * @param changeTo 変更後のファイルのフルパス
     */
    public void setChangeTo(String changeTo) {
        this.changeTo = changeTo;
    }

    /**
     * 変更する対象ファイルのフルパスを返します.
     *
     * @return 変更する対象ファイルのフルパスを返します
     */
    public String getTarget() {
        return this.target;
    }

    /**
     * 変更する対象ファイルのフルパスを設定します.
     *
     * @param target 変更する対象ファイルのフルパス
     */
    public void setTarget(String target) {
        this.target = target;
    }
}
