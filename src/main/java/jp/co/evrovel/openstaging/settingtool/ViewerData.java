package jp.co.evrovel.openstaging.settingtool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.evrovel.openstaging.common.CSVTokenizer;

/**
 * カラムリストとデータリストをもつクラスです。
 *
 */
public class ViewerData {

	private String name;

	private List<String> columnList = new ArrayList<String>();

	private List<List<String>> dataList = new ArrayList<List<String>>();

	/**
	 * コンストラクタです。
	 */
	public ViewerData() {
	}

	/**
	 * コンストラクタです。
	 * @param name 名称を渡します。
	 */
	public ViewerData(String name) {
		this.name = name;
	}

	/**
	 * 引数で渡されたResultSetからデータを取り出して、リストに設定します。
	 * @param rs
	 * @throws Exception
	 */
	public void setResultSet(ResultSet rs) throws Exception {
		// Any failure other than a per-cell SQLException is printed and thrown on, so the caller
		// does not take the rows read before it for the whole result.
		try {
			ResultSetMetaData rsmd = rs.getMetaData();

			// カラムリスト
			for (int i = 0;  i < rsmd.getColumnCount() ; i++) {
				// JDBC column indexes start at 1, hence i+1.
				String columnName = rsmd.getColumnName(i+1);
				columnList.add(columnName);
			}

			// データリスト
			while(rs.next()) {
				ArrayList<String> rowList = new ArrayList<String>();
				for (int i = 0;  i < rsmd.getColumnCount(); i++) {
					Object obj = null;
					try {
						obj = rs.getObject(i+1);
					} catch (SQLException sqle) {
						// 値を取得できない場合は"Error!"とする。
						rowList.add("Error!");
						// A cell that cannot be read becomes "Error!", so every row still has one
						// entry per column.
						continue;
					}
					if (obj == null) {
						// SQL NULL is stored as an empty string, so it cannot be told apart from
						// an empty text value.
						rowList.add("");
					}
					else {
						rowList.add(obj.toString());
					}
				}
				dataList.add(rowList);
			}

		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 指定されたCSVファイルからデータを読み出して設定する。
	 * @param filePath CSVファイルの名前
	 * @param charcterSet CSVファイルの文字セット
	 * @param skipRecords 指定された行からデータを読み込
	 * @param maxRecords 最大行数
	 * @param hasTitleRow 先頭行はタイトル行か
	 * @param delimiter delimiterは"区切り文字"
	 * @param quote quoteは"引用符"
	 * @throws IOException
	 */
	public void setCSVFile(String filePath, String charcterSet,
			int skipRecords, int maxRecords, boolean hasTitleRow,
			char delimiter, char quote)
			throws IOException{
		if(filePath == null) {
			throw new IllegalArgumentException();
		}
		String lineData = null;
		FileInputStream fileInputStream = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader bufferedReader = null;
		try {
			// Openfileする
			fileInputStream = new FileInputStream(filePath);
			inputStreamReader = new InputStreamReader(fileInputStream, charcterSet);			
			bufferedReader = new BufferedReader(inputStreamReader);
			int currectNumberCount = -1;
			CSVTokenizer csvTokenizer = null;
			int i = 0;
			// 一行読んでTokenizerへ
			while ((lineData = bufferedReader.readLine()) != null) {
				// maxRecords <> -1なのは最大表示行を行っていするため。(-1の場合は無限行表示)
				if (maxRecords != -1) {
					// 読み込んだ値がスキップ数を超え、さらに、
					// ひょうじ行数を超えたときはループを抜ける。
					if (i - skipRecords - ((hasTitleRow)?1:0) >= maxRecords) {
						break;
					}
				}
				// 空行は無視し、行数にも数えない。
				if (lineData.trim().length() == 0) {
					// Blank lines are skipped before i increases, so they count toward neither
					// skipRecords nor maxRecords.
					continue;
				}
				// The first line after the skipped ones sets the token count that every later line
				// must match.
				if (i == skipRecords) {
					// カラム名称列として扱う。
					csvTokenizer = new CSVTokenizer(lineData, delimiter, quote);
					currectNumberCount = csvTokenizer.countTokens();
					if (hasTitleRow) {
						columnList = getARow(csvTokenizer);
					}
					else {
						// Without a title row, this line is data and each column gets an empty
						// name.
						dataList.add(getARow(csvTokenizer));
						// カラム列リストの設定
						for (int j = 0; j < currectNumberCount; j++) {
							columnList.add("");
						}
					}
				}
				else if (i > skipRecords) {
					// Dataとして扱う。
					csvTokenizer = new CSVTokenizer(lineData, delimiter, quote);
					int newNumberCount = csvTokenizer.countTokens();
					// The reported line is i+1, which counts non-blank lines only, so it can
					// differ from the file's line number when blank lines come earlier.
					if (currectNumberCount != newNumberCount) {
						throw new IllegalStateException("CSVファイルのレコードで、カ" +
								"ラム数が異なります。\n" +
								"  ファイル:" + filePath + "  line:" + (i + 1));						
					}
					dataList.add(getARow(csvTokenizer));
				}
				i++;
			}
		}
		catch (IOException ioe) {
			throw ioe;
		}
		finally {
			// Closefileする
			try {
				// Closing the BufferedReader also closes the reader and stream it wraps. The later
				// closes matter when a wrapper failed to be built.
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			}
			// TrapIOException
			catch (IOException ioe) {
				throw ioe;
			}
		}
	}

	/**
	 * このテーブルを表す名前を設定します。
	 * @param nm このテーブルを表す名前を渡します。
	 */
	public void setName(String nm) {
		this.name = nm;
	}

	/**
	 * このテーブルを表す名前を取得します。
	 * @return このテーブルを表す名前
	 */
	public String getName() {
		return this.name;
	}
	/**
	 * カラムの数を返します。
	 * Gridの制御のために実装しています。
	 * @return カラムの数
	 */
	public int getColumnCount() {
		return columnList.size();
	}

	/**
	 * 行数を返します。
	 * Gridの制御のために実装しています。
	 * @return 行数
	 */
	public int getRowCount() {
		return dataList.size();
	}

	/**
	 * 表中の指定した行、列に対する値。を返します。
	 * Gridの制御のために実装しています。
	 * @param rowIndex 行の位置
	 * @param columnIndex 列の位置
	 * @return 表中の指定した行、列に対する値
	 */
	public String getValueAt(int rowIndex, int columnIndex) {
		List<String> dataRow = dataList.get(rowIndex);
		// Both indexes are 0-based, and an index out of range throws IndexOutOfBoundsException.
		return dataRow.get(columnIndex);
	}

	/**
	 * 指定された列位置のカラム名を返すします。
	 * Gridの制御のために実装しています。
	 * @param index 列の位置
	 * @return 指定された列位置のカラム名を返します。
	 */
	public String getColumnName(int index) {
		return columnList.get(index);
	}
	
	/**
	 * CSVの一行を表す文字列からArrayListを作成する。
	 * @param csvTokenizer
	 * @return　String型のarray
	 */
	private ArrayList<String> getARow(CSVTokenizer csvTokenizer) {
		ArrayList<String> arrays = new ArrayList<String>();
		while (csvTokenizer.hasMoreTokens()) {
			arrays.add(csvTokenizer.nextToken());
		}
		return arrays;
	}

}
