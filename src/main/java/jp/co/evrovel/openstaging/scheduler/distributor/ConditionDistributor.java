package jp.co.evrovel.openstaging.scheduler.distributor;

/**
 * 条件分岐を表します.<br>
 * スケジュ－ル定義ファイルの条件分岐処理フローにおいて、「連結ジョブ」の終了コード毎に設定される条件式を表します。
 */
public interface ConditionDistributor {
    
    /**
     * 実装クラスに設定された条件とスケジュールスケジューラが管理する終了コードと比較し、終了コードが条件と合致するかを返します.
     * 
     * @param statusValue ジョブの終了コード 
     * @return 条件に合致する場合は<code>true</code>
     */
    public boolean isMatchedCondition(int statusValue);

}
