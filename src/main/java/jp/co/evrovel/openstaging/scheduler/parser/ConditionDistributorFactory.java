/*
 * Converts an exit-code condition string from the schedule definition into the matching
 * ConditionDistributor. A plain integer such as "-1" gives an exact-code condition, a "!"-prefixed
 * integer such as "!3" gives an except-code condition, and "*" gives the wildcard. Null or any
 * other string raises IllegalArgumentException.
 */
package jp.co.evrovel.openstaging.scheduler.parser;

import java.util.regex.Pattern;

import jp.co.evrovel.openstaging.scheduler.distributor.AnyConditionDistributor;
import jp.co.evrovel.openstaging.scheduler.distributor.ConditionDistributor;
import jp.co.evrovel.openstaging.scheduler.distributor.ConstantConditionDistributor;
import jp.co.evrovel.openstaging.scheduler.distributor.ExceptConstantConditionDistributor;

/**
 * {@link ConditionDistributor}のファクトリークラス.
 * スケジュール定義ファイルから任意の終了コード、任意の1つの終了コードのみ、任意の1つの終了コード以外、のパターンを判断し<br>
 * {@link ConditionDistributor}に変換します。
 */

public class ConditionDistributorFactory {

    /**
     * matches() requires the whole string to fit, so the three patterns cannot overlap, and spaces
     * or a leading plus sign are rejected.
     */
    private static final Pattern CONSTANT_PATTERN = Pattern.compile("-?[0-9]+");
    private static final Pattern EXCEPT_CONSTANT_PATTERN = Pattern.compile("!-?[0-9]+");
    private static final Pattern ANY_PATTERN = Pattern.compile("\\*");
    
    /**
     * 条件文字列から {@link ConditionDistributor} のインスタンスを生成します.
     *
     * @param condition スケジュール定義ファイルから取得する終了コードの条件変換したい文字列（"*","-1","!-1"のような値）
     * 
     * @return {@link ConditionDistributor}
     */

    public static ConditionDistributor createConditionDistributor(final String condition) {
        if (condition == null) throw new IllegalArgumentException();
        if (CONSTANT_PATTERN.matcher(condition).matches()) {
            // Digits beyond int range, such as "99999999999", make parseInt throw
            // NumberFormatException, which is itself an IllegalArgumentException.
            int constant = Integer.parseInt(condition);
            return new ConstantConditionDistributor(constant);
        } else if (EXCEPT_CONSTANT_PATTERN.matcher(condition).matches()) {
            // substring(1) drops only the "!", so "!-1" yields an except-code condition for -1.
            int constant = Integer.parseInt(condition.substring(1));
            return new ExceptConstantConditionDistributor(constant);
        } else if (ANY_PATTERN.matcher(condition).matches()) {
            return new AnyConditionDistributor();
        } else throw new IllegalArgumentException();
    }
}
