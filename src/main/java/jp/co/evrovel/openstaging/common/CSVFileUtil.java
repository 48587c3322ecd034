/*
 * Loads a delimited text file into memory once, in the constructor, and then serves its header row
 * and data rows to callers. Each non-blank line is split by CSVTokenizer, filtered column by
 * column through the extract flags in getARow, and kept either as the header or as a data row.
 * Rows are gathered in a local list and appended to the csvRecords field only after the streams
 * are closed, so the getters and the iterator see the finished result. Both setCSVRecords and
 * addCSVRecords append further rows to that same list later.
 */
package jp.co.evrovel.openstaging.common;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * CSVファイル情報を保持するクラス。
 *
 * この実装は{@link CSVTokenizer}に依存します。
 *
 * @see CSVTokenizer
 */
public class CSVFileUtil {
    /** CSVタイトル行 */
    private List<String> csvHeaders = new ArrayList<String>();
    /** CSVデータ行を保持するList */
    private List<List<String>> csvRecords = new ArrayList<List<String>>();

    /**
     * filePathのCSVファイルを読み込みます。
     * @param filePath 読み込むCSVファイルのパス
     * @param charcterSet CSVファイルの文字コード
     * @param skipRecords 読み飛ばす行数
     * @param maxRecords 読み込む最大レコード数（-1は無制限）
     * @param hasTitleRow タイトル行の有無
     * @param columnExtractFLGArray カラムごとの抽出フラグ
     * @param delimiter CSVファイルのデリミタ
     * @param quote CSVファイルのクォート
     * @throws IOException
     */
    public CSVFileUtil(String filePath, String charcterSet, int skipRecords,
            int maxRecords, boolean hasTitleRow, List<Boolean> columnExtractFLGArray,
            char delimiter, char quote) throws IOException {
        if (filePath == null) {
            throw new IllegalArgumentException();
        }
        String lineData = null;
        // Local list that shadows the field; setCSVRecords copies it into the field once reading
        // has finished.
        List<List<String>> csvRecords = new ArrayList<List<String>>();

        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;

        try {
            fileInputStream = new FileInputStream(filePath);
            inputStreamReader = new InputStreamReader(fileInputStream, charcterSet);
            bufferedReader = new BufferedReader(inputStreamReader);
            CSVTokenizer csvTokenizer = null;
            // Token count of the first kept line (the header or the first data row); every later
            // row must match it.
            int colCount = -1;
            // Counts non-blank lines only, since blank lines leave the loop body before i is
            // incremented.
            int i = 0;
            // The limit counts data rows only: i minus the skipped lines minus the header.
            // Example: with skipRecords 2, a title row and maxRecords 3, lines i=3,4,5 are kept,
            // and at i=6 the test 3 < 3 fails. A line is read before the test, so one more line is
            // consumed but not used.
            while ((lineData = bufferedReader.readLine()) != null
                    && (maxRecords == -1 || (i - skipRecords - (hasTitleRow ? 1 : 0)) <
                            maxRecords)) {
                // Whitespace-only lines are dropped without advancing i, so they count toward
                // neither skipRecords, maxRecords nor the reported line number.
                if (lineData.trim().length() == 0) {
                    continue;
                }

                // The first line after the skipped ones fixes colCount and becomes either the
                // header or the first data row.
                if (i == skipRecords) {
                    csvTokenizer = new CSVTokenizer(lineData, delimiter, quote);
                    colCount = csvTokenizer.countTokens();
                    if (hasTitleRow) {
                        csvHeaders = getARow(csvTokenizer, columnExtractFLGArray);
                    } else {
                        csvRecords.add(getARow(csvTokenizer, columnExtractFLGArray));
                    }
                } else if (i <= skipRecords) {
                    // Lines before skipRecords are only counted, never tokenized.
                    i++;
                    continue;
                } else {
                    csvTokenizer = new CSVTokenizer(lineData, delimiter, quote);
                    int tokens = csvTokenizer.countTokens();
                    // A mismatch aborts the whole load. The reported line is i + 1, which is the
                    // position among non-blank lines, not the physical line.
                    if (colCount != tokens) {
                        throw new IllegalStateException(
                                "CSVファイルのレコードで、項目数が異なります。\n  ファイル:" + filePath
                                        + "  line:" + (i + 1));
                    }
                    csvRecords.add(getARow(csvTokenizer, columnExtractFLGArray));
                }
                i++;
            }
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                throw e;
            }
        }
        // Reached only when reading succeeded; any exception above leaves no object built.
        setCSVRecords(csvRecords);
    }

    /**
     * CSVレコード行数を返します。
     *
     * @return CSVレコード行数。
     */
    public int getCSVRecordRows() {
        return csvRecords.size();
    }

    /**
     * CSVレコードを保持するIteratorを返します。
     *
     * @return CSVレコードを保持するIterator
     */
    public Iterator<List<String>> csvRecordsIterator() {
        return csvRecords.iterator();
    }

    /**
     * CSVファイルから、一行分のCSVデータを読み込み戻します。
     *
     * @param csvTokenizer CSVファイルからの一行分にわけたデータ
     * @param columnExtractFLGArray CSVファイルのカラムにそって、対応するカラムを抽出するか示すBoolean配列
     * @return 一行分のCSVデータ
     */
    private List<String> getARow(CSVTokenizer csvTokenizer,
            List<Boolean> columnExtractFLGArray) {
        List<String> row = new ArrayList<String>();
        // Every row, the header included, needs exactly one flag per column as countTokens counts
        // them, with quoted delimiters not counted.
        if (columnExtractFLGArray.size() != csvTokenizer.countTokens()) {
            throw new IllegalStateException("CSVのカラム数と、Extract定義列のカラム数が異なります。"
                    + " CSVのカラム数：" + csvTokenizer.countTokens()
                    + ", Extract定義列のカラム数" + columnExtractFLGArray.size());
        }
        int i = 0;
        while (csvTokenizer.hasMoreTokens()) {
            // Flags are matched by position: flags [true, false, true] with the line a,b,c give
            // the row [a, c].
            Boolean extractFLG = columnExtractFLGArray.get(i);
            String columnData = csvTokenizer.nextToken();
            if (columnExtractFLGArray == null || extractFLG) {
                row.add(columnData);
            }
            i++;
        }
        return row;
    }

    /**
     * 指定されたレコード行数にあるCSVデータを返します。
     *
     * @param row 指定レコード行数
     * @return 指定されたレコード行数にあるCSVデータ
     */
    public List<String> getCSVRedord(int row) {
        // Zero-based over data rows only; the header is not in this list.
        return csvRecords.get(row);
    }
    /**
     * CSVファイルの行数を返します。
     *
     * @return CSVファイルの行数
     */
    public int getCSVRows() {
        // Gives the same value as getCSVRecordRows.
        return csvRecords.size();
    }

    /**
     * CSVデータを返します。
     *
     * @return CSVデータ
     */
    public List<List<String>> getCSVRecords() {
        // Returns the field itself, so callers that change this list change the stored rows.
        return csvRecords;
    }

    /**
     * CSVタイトルを返します。
     *
     * @return CSVタイトル
     */
    public List<String> getCSVHeader() {
        return csvHeaders;
    }

    /**
     * CSVデータを追加します。
     *
     * @param csvRecords CSVデータ
     */
    public void setCSVRecords(List<List<String>> csvRecords) {
        // Appends rather than replaces; the constructor relies on this to move its local rows into
        // the field.
        this.csvRecords.addAll(csvRecords);
    }

    /**
     * CSVデータを追加します。
     *
     * @param csvRecords CSVデータ
     */
    public void addCSVRecords(ArrayList<String> csvRecords) {
        // Adds one row as given, without the column-count check applied to rows read from the
        // file.
        this.csvRecords.add(csvRecords);
    }
}
