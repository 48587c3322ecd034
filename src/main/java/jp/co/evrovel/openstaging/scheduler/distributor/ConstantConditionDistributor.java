package jp.co.evrovel.openstaging.scheduler.distributor;

/**
 * 指定の終了コードの場合合致する条件分岐を表します.
 */
public class ConstantConditionDistributor implements ConditionDistributor {
    
    /**
     * コンストラクタ.
     */
    @SuppressWarnings("unused")
    private ConstantConditionDistributor() {
        // Not callable from outside; the final field still needs a value here.
        this.constant = 0;
    }
    
    /**
     * コンストラクタ.
     *
     * @param constant ジョブの終了コードのint型表現
     */
    public ConstantConditionDistributor(final int constant) {
        super();
        this.constant = constant;
    }

    /**
     * ジョブの終了コードのint型表現.
     */
    private final int constant;
    
    /**
     *  <code>statusCode</code> とこのインスタンスが保持している {@link ConstantConditionDistributor#constant} が等しい場合、<code>true</code> を返します.
     *  
     * @return <code>statusCode</code> と {@link ConstantConditionDistributor#constant} が等しい場合、<code>true</code>
     */
    public boolean isMatchedCondition(final int statusCode) {
        // Exact match only, e.g. constant -1 matches status -1 and nothing else.
        if(this.constant == statusCode){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * 渡されたオブジェクトの {@link ConstantConditionDistributor#constant} の値と、このインスタンスの {@link ConstantConditionDistributor#constant} が一致するかを返します.
     *
     * @param obj 値を比較する対象
     * @return <code>obj</code> の {@link ConstantConditionDistributor#constant} の 値と、このインスタンスの {@link ConstantConditionDistributor#constant} の値が一致する場合、true。
     */
    @Override
    public boolean equals(final Object obj) {
        // Only another ConstantConditionDistributor can be equal, so an except-distributor with
        // the same value is not.
        if( obj == null || !(obj instanceof ConstantConditionDistributor)){
            return false;
        }
       ConstantConditionDistributor distributor = (ConstantConditionDistributor) obj; 
       if(this.constant == distributor.constant){
           return true;
       }else{
           return false;
       }
    }
    
    /**
     * {@link ConstantConditionDistributor#constant} の値をハッシュコードとして返します.
     *
     * @return ハッシュコード
     */
    @Override
    public int hashCode() {
        return this.constant;
    }
    
    /**
     * オブジェクトの文字列表現を返します。
     * プロパティ {@link ConstantConditionDistributor#constant} の値をそのまま返します。
     * @return オブジェクトの文字列表現
     */
    @Override
    public String toString() {
        // Gives the text form the factory parses back, e.g. constant -1 gives "-1".
        return Integer.toString(this.constant);
    }
    /**
     * ジョブの終了コードのint型表現を返します.
     *
     * @return ジョブの終了コードのint型表現を返します
     */
    public int getConstant() {
        return constant;
    }
}
