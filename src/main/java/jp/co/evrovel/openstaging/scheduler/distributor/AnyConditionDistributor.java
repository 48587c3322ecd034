package jp.co.evrovel.openstaging.scheduler.distributor;

/**
 * 任意の終了コードの場合合致する条件分岐を表します.<br>
 * 終了コードの条件指定に <code>*</code> が指定された場合に使用されます。
 */
public final class AnyConditionDistributor implements ConditionDistributor {

    /**
     * 常に <code>true</code> を返します.
     * 
     * @param statusValue 終了コード
     * @return 常に <code>true</code>
     */
    public boolean isMatchedCondition(int statusValue) {
        // Matches every exit code, so the comparator ranks it as the loosest condition.
        return true;
    }
    
    /**
     * オブジェクトの文字列表現を返します。
     * 任意の値を表すため常に"*"を返します。
     * 
     * @return オブジェクトの文字列表現
     */
    @Override
    public String toString() {
        return "*";
    }
}
