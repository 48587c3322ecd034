package jp.co.evrovel.openstaging.scheduler.distributor;

/**
 * 指定の終了コード以外の場合合致する条件分岐を表します.
 */
public class ExceptConstantConditionDistributor implements ConditionDistributor {
    
    /**
     * コンストラクタ.
     */
    @SuppressWarnings("unused")
    private ExceptConstantConditionDistributor() {
        // Not callable from outside; the final field still needs a value here.
        this.constant = 0;
    }

    /**
     * コンストラクタ.
     *
     * @param constant この値を除いた終了コードの場合
     */
    public ExceptConstantConditionDistributor(final int constant) {
        super();
        this.constant = constant;
    }

    /**
     * この値を除いた終了コードの場合.
     */
    private final int constant;
    
    /**
     *  <code>statusCode</code> とこのインスタンスが保持している {@link ExceptConstantConditionDistributor#constant} が等しくない場合、<code>true</code> を返します.
     *  
     * @return <code>statusCode</code> と {@link ExceptConstantConditionDistributor#constant} が等しくない場合、<code>true</code>
     */
    public boolean isMatchedCondition(final int statusCode) {
        // Matches every exit code except the constant, e.g. "!0" matches 1 and -1 but not 0.
        if(this.constant != statusCode){
            return true;
        }else{
            return false;
        }
    }
    
    /**
     * 渡されたオブジェクトの {@link ExceptConstantConditionDistributor#constant} の値と、このインスタンスの {@link ExceptConstantConditionDistributor#constant} が一致するかを返します.
     *
     * @param obj 値を比較する対象
     * @return <code>obj</code> の {@link ExceptConstantConditionDistributor#constant} の 値と、このインスタンスの {@link ExceptConstantConditionDistributor#constant} の値が一致する場合、true。
     */
    @Override
    public boolean equals(final Object obj) {
        // Equality needs the same class and constant; a ConstantConditionDistributor with the same
        // value is not equal.
        if( obj == null || !(obj instanceof ExceptConstantConditionDistributor)){
            return false;
        }
       ExceptConstantConditionDistributor distributor = (ExceptConstantConditionDistributor) obj; 
       if(this.constant == distributor.constant){
           return true;
       }else{
           return false;
       }
    }
    
    /**
     * {@link ExceptConstantConditionDistributor#constant} の値をハッシュコードとして返します.
     *
     * @return ハッシュコード
     */
    @Override
    public int hashCode() {
        return this.constant;
    }
    
    /**
     * オブジェクトの文字列表現を返します。
     * プロパティ {@link ExceptConstantConditionDistributor#constant} に "!" がついた文字列を返します。
     * @return オブジェクトの文字列表現
     */
    @Override
    public String toString() {
        // The "!" prefix gives the form the factory parses back, e.g. constant 3 gives "!3".
        return new StringBuilder("!").append(this.constant).toString();
    }
    
    /**
     * この値を除いた終了コードの場合を返します.
     *
     * @return この値を除いた終了コードの場合を返します
     */
    public int getConstant() {
        return constant;
    }
}
