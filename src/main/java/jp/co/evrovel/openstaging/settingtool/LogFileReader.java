/*
 * Reads a text log file incrementally. The reader is opened on the first read and kept open, so
 * each readLogFile call continues from where the previous one stopped. It returns the lines read,
 * joined with "\n". lastString keeps the last non-empty chunk, and a newline is prepended to a new
 * chunk when neither side has one at the joint, so callers can concatenate the chunks directly.
 * getLineNumber reports how many lines have been consumed so far.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class LogFileReader {
	/**
	 * ログファイルパス
	 */
	private String filePath;

	/**
	 * 文字セット
	 */
	private String charcterSet;

	/**
	 * 前回取得文字列(改行の制御に使用する)
	 */
	private String lastString = "";

	/**
	 * ファイルおよびその入力ストリームを読み込むためのLineNumberReaderオブジェクト
	 */
	private LineNumberReader lineNumberReader = null;

	/**
	 * コンストラクタ
	 * @param argFilePath ログファイルパス
	 * @param argCharcterSet 文字セット
	 */
	public LogFileReader(String argFilePath, String argCharcterSet) {
		// Nothing is validated here; a null path is rejected only when readLogFile runs.
		filePath = argFilePath;
		charcterSet = argCharcterSet;
	}

	/**
	 * LineNumberReaderのフィールドがnullの場合は生成して返す
	 * @return LineNumberReader
	 * @throws IOException
	 */
	private LineNumberReader getReader() throws IOException {
		/*
		 * リーダがnullなら生成
		 */
		if (lineNumberReader == null) {

			// パラメータに設定されたファイルパスのファイルを読み込むためのFileInputStreamのインスタンスを生成
			FileInputStream fileInputStream = new FileInputStream(filePath);

			// バイトストリームと文字ストリームをつなぐInputStreamReaderのインスタンスを生成
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, charcterSet);

			// LineNumberReaderのインスタンスを生成(ファイルから読み込まれた文字を行単位で読み取る)
			lineNumberReader = new LineNumberReader(inputStreamReader);
		}

		// The same reader is returned on every call, so the file position and line count carry
		// over between reads.
		return lineNumberReader;
	}

	/**
	 * ログファイル読み込み
	 * @return 前回の読み込み以降に追加されたデータ
	 * @throws IOException
	 */
	public synchronized String readLogFile() throws IOException {

		// ファイルパスが未設定の場合
		if (filePath == null) {
			throw new IllegalArgumentException();
		}

		// 取得データ格納用文字列
		StringBuilder resultData = new StringBuilder();

		LineNumberReader reader = getReader();

		String lineData = reader.readLine();
		while (lineData != null ) {

			// データが存在する場合、改行コードを付ける
			if (resultData.length() > 0) {
				// The separator goes only between lines, so a joined chunk never ends with "\n".
				resultData.append("\n");
			}

			// 行データを連結
			resultData.append(lineData);

			// 次のデータを読み込む
			lineData = reader.readLine();
		}

		// ファイルから読み込んだデータをStringに設定して渡す
		String ret = resultData.toString();

		// ret is never null here. An empty read returns "" and leaves lastString unchanged.
		if (ret != null && ret.length() > 0) {
			// 前回取得した文字列の最後、今回取得した文字列の先頭のいずれにも改行が存在しない場合、改行を付ける。
			if (!(lastString.endsWith("\n") || ret.startsWith("\n"))) {
				// For example, a first read of lines "a" and "b" gives "a\nb". lastString is ""
				// and does not end with "\n", so the call returns "\na\nb".
				ret = new StringBuilder("\n").append(ret).toString();
			}
			// 今回取得文字列を保持
			lastString = ret;
		}

		return ret;
	}

	/**
	 * 現在の行数を取得
	 * @return 行数
	 */
	public int getLineNumber() {
		// Returns 0 before the first read, because the reader does not exist yet.
		return lineNumberReader == null ? 0 : lineNumberReader.getLineNumber();
	}

	/**
	 * オブジェクト破棄
	 * @throws Throwable
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		lineNumberReader.close();
	}

}
