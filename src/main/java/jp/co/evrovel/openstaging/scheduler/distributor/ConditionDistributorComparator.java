/*
 * Orders condition distributors from strictest to loosest match, so ascending order puts narrower
 * exit-code conditions first. Exact-code conditions come before except-code conditions, and those
 * come before the wildcard. Within each of the two code kinds, code 0 comes first and the other
 * codes follow in ascending order. Null arguments are rejected, and pairs these rules do not cover
 * compare as equal.
 */
package jp.co.evrovel.openstaging.scheduler.distributor;

import java.util.Comparator;

/**
 * {@link ConditionDistributor}がマッチ条件がより厳しいかを比較します.<br>
 */
public class ConditionDistributorComparator implements Comparator {

    /**
     * コンストラクタ
     */
    public ConditionDistributorComparator() {
        super();
    }
    
    /**
     * 実装クラス毎のマッチ条件の厳しさを返します.
     * 
     * @param obj1 比較対象1
     * @param obj2 比較対象2
     * @return マッチ条件の厳しさ
     */
    public int compare(Object obj1, Object obj2) {
        int result = 0;
        
        if (obj1 == null || obj2 == null) {
            throw new IllegalArgumentException();
        }
        if (!(obj1 instanceof ConditionDistributor && obj2 instanceof ConditionDistributor)) {
            return result;
        }
        
        // The wildcard matches every code, so it ranks after everything else and ties only with
        // another wildcard.
        if (obj1 instanceof AnyConditionDistributor) {
            if (obj2 instanceof AnyConditionDistributor) {
                result = 0;
            } else {
                result = 1;
            }
        } else if (obj1 instanceof ExceptConstantConditionDistributor) {
            if (obj2 instanceof AnyConditionDistributor) {
                result = -1;
            } else if (obj2 instanceof ExceptConstantConditionDistributor) {
                ExceptConstantConditionDistributor ec1 = (ExceptConstantConditionDistributor)obj1;
                ExceptConstantConditionDistributor ec2 = (ExceptConstantConditionDistributor)obj2;
                
                int const1 = ec1.getConstant();
                int const2 = ec2.getConstant();
                // Example: !0 versus !5 gives -1 because code 0 is placed first; !-3 versus !5
                // gives -1 by plain ascending order; !5 versus !0 gives 1.
                if (const1 == const2) {result = 0;}
                else if (const1 == 0) {result = -1;}
                else if (const2 == 0) {result = 1;}
                else if (const1 < const2) {result = -1;}
                else {result = 1;}
            } else {
                result = 1;
            }
        } else if (obj1 instanceof ConstantConditionDistributor) {
            if (obj2 instanceof AnyConditionDistributor) {
                result = -1;
            } else if (obj2 instanceof ExceptConstantConditionDistributor) {
                result = -1;
            } else if (obj2 instanceof ConstantConditionDistributor) {
                ConstantConditionDistributor con1 = (ConstantConditionDistributor)obj1;
                ConstantConditionDistributor con2 = (ConstantConditionDistributor)obj2;
                
                int const1 = con1.getConstant();
                int const2 = con2.getConstant();
                // Uses the same ranking as for except-codes, with 0 first and the rest ascending,
                // so 7, -2 and 0 sort as 0, -2, 7.
                if (const1 == const2) {result = 0;}
                else if (const1 == 0) {result = -1;}
                else if (const2 == 0) {result = 1;}
                else if (const1 < const2) {result = -1;}
                else {result = 1;}
            } else {
                result = 1;
            }
        }
        return result;
    }
}
