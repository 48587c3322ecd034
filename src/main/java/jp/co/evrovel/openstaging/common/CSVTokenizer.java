/*
 * Splits one line of delimited text into fields, honouring a quote character that hides delimiters
 * and can be doubled to stand for itself. nextDelimiter is the shared scanner. countTokens walks
 * the whole line with it, while nextToken and hasMoreTokens use it from currentPosition, which
 * nextToken moves past each delimiter. Callers count first and then loop hasMoreTokens and
 * nextToken, as CSVFileUtil does.
 */
package jp.co.evrovel.openstaging.common;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * CSVファイルの一行分を読み込みます。
 *
 * @see StringTokenizer
 */
public class CSVTokenizer implements Enumeration {
    private String source;
    private char delimiter = ',';
    private char quote = '\"';
    /**
     * Start of the next field; it becomes maxPosition + 1 once the last field has been returned,
     * and that ends iteration.
     */
    private int currentPosition; 
    private int maxPosition;
    
    /**
     * デフォールトのデリミタ、クォートで初期化します。
     * 
     * @param source ＣＳＶファイルの一行情報
     */
    public CSVTokenizer(String source) {
        this.source = source;
        currentPosition = 0;
        maxPosition = source.length();
    }
    
    /**
     * デリミタ、クォートで初期化します。
     * 
     * @param source ＣＳＶファイルの一行情報
     * @param delimiter CSVファイルのデリミタ
     * @param quote CSVファイルのクォート
     */
    public CSVTokenizer(String source, char delimiter, char quote) {
        this.source = source;
        this.delimiter = delimiter;
        this.quote = quote;
        currentPosition = 0;
        maxPosition = source.length();
    }
    
    /**
     * source先頭から、指定された位置ind(currentPosition)以降で最初に
     * 現れるデリミタの位置を返します。
     * 
     * @param ind データの読み取り位置
     * @return 指定された位置ind以降の最初に現れるデリミタの位置
     */
    private int nextDelimiter(int ind) {
        boolean inquote = false;
        
        // Every quote flips the in-quote state, so a doubled quote flips it twice and leaves it
        // unchanged. Example: on "a,b",c from 0, the comma at 2 is ignored and 5 is returned; with
        // no delimiter left, maxPosition is returned.
        while (ind < maxPosition) {
            final char ch = source.charAt(ind);
            if (!inquote && ch == delimiter) {
                break;
            }
            if ( quote == ch ) {
                inquote = !inquote;
            }
            ind++;
        }

        return ind;
    }
    
    /**
     * 取り扱うCSVファイルの各レコードの項目数を返します。
     * 
     * @return CSVファイルの各レコードの項目数
     */
    public int countTokens() {
        int i = 0;
        // Starts at 1, so an empty line counts as one field and a trailing delimiter adds an empty
        // last field; currentPosition is not used.
        int ret = 1;

        while ((i = nextDelimiter(i)) < maxPosition) {
            i++;
            ret++;
        }
        
        return ret;
    }

    /**
     * CSVファイル情報を解析し、要素を一つ返します。
     * 
     * @return CSVファイルの要素
     */
    public String nextToken() {
        if (currentPosition > maxPosition) {
            throw new NoSuchElementException(toString() + "#nextToken");
        }
        int st = currentPosition;
        boolean valueStarted=false;
        
        currentPosition = nextDelimiter(currentPosition);
        final StringBuilder strb = new StringBuilder();
        
        for (; st < currentPosition;) {
            char ch = source.charAt(st++);
            // A lone quote is dropped; a doubled quote appends one quote character and skips the
            // second.
            if (ch == quote) {
                if (st < currentPosition && source.charAt(st) == quote) {
                    if (!valueStarted) {	// 値の最初に現れた場合
                        // A doubled quote opening a field, followed by the field end or by
                        // anything but a third quote, makes the whole field empty, and the rest of
                        // the field is skipped.
                        if (st+1 < currentPosition && source.charAt(st+1) != quote
                                || st+1 == currentPosition) {	// ex. , "" ｜｜ ""\n
                            currentPosition ++;
                            return "";
                        }
                    }
                    strb.append(ch);
                    st++;	// 飛ばす
                }
                continue;
            }
            // Spaces before the first kept character are trimmed; later spaces, including trailing
            // ones, are kept.
            if (!valueStarted) {
                if (ch != ' ') {
                    valueStarted = true;
                    strb.append(ch);
                }
                // 値が始まっていなければ、スペースをトリム
            } else {
                strb.append(ch);
            }
        }
        
        currentPosition ++;	// currentPosition は次のデリミターのインデックスで止まっているが一つずらしたい
        return new String(strb);    	
    }

    public Object nextElement() {
        return nextToken();
    }

    public boolean hasMoreTokens() {
        // True while currentPosition ≤ maxPosition, since nextDelimiter never returns less than
        // its argument; for example, "a," yields "a" and then a final empty field.
        if (nextDelimiter(currentPosition) <= maxPosition) {
            return true;
        }
        return false;
    }

    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    public String toString() {
        return "CSVTokenizer(\"" + source + "\")";
    }
    
}
