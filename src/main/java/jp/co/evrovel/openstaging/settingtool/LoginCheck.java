/*
 * Decides whether a login is allowed by scanning a credentials file line by line for a
 * comma-separated name and password pair that matches exactly. Only lines that split into exactly
 * two tokens are compared. The scan runs to the end of the file even after a match. Read errors
 * are logged and rethrown to the caller.
 */
package jp.co.evrovel.openstaging.settingtool;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

import jp.co.evrovel.openstaging.common.FileUtil;

import org.apache.log4j.Logger;

/**
 * LoginCheck
 * ログイン可能かどうかを判定するクラス
 *  ①ログイン情報ファイルを読込む。
 *  　　読み込み可能な場合、パスワード判定処理へ。
 *  　　読み込みできない場合、例外を投げる。
 *  ②パスワード判定
 *  　　ファイル内のログイン名&パスワードを判定。
 *
 */
public class LoginCheck {
	/**
	 * Returns true if any qualifying line matches both values with case-sensitive equals.
	 */
	public static boolean isLoginCertify(String strPath, String characterSet,String loginName,String loginPassword) throws IOException
	{

		boolean loginFlg=false;
	    String user;
	    String password;

		// 文字を受けるオブジェクト
		BufferedReader br = null;

		try {
			br = FileUtil.getBufferedReader(strPath, characterSet);

			// 文字の格納
			String line = "";


			//ファイルから1行ずつ読み込む
			while(line != null) {

				line = br.readLine();

				// ファイル終端の場合はループ条件で終了する
				if (line == null && !"".equals(line)) {
					continue;
				}

				// StringTokenizer skips empty tokens. So "u,,p" counts as 2 tokens, "u," as 1, and
				// a password containing a comma yields 3 or more tokens and can never match.
				StringTokenizer st = new StringTokenizer(line, ",");

				// カラム数取得
				int stCount = st.countTokens();

				//USER設定行取得（カンマ区切りのカラムが2つの行を対象とする）
			    if (stCount == 2)
			    {
			    	//USERとPWを取得
			    	user = st.nextToken();
			        password = st.nextToken();

			        if (loginName.equals(user) && loginPassword.equals(password))
			        {
			        	loginFlg = true;
			        }
			    }
			}
				// The finally block calls close again on the same reader.
				br.close();
		} catch (IOException e) {

			Logger logger = Logger.getLogger("commonLogger");
			logger.error("ファイルからの読み込みで入出力例外が発生しました。", e);
			throw e;

		} finally {

			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					Logger logger = Logger.getLogger("commonLogger");
					logger.warn("ファイルのストリームのクローズに失敗しました。", ioe);
					throw ioe;
				}
			}
		}
		//ログイン処理の結果を返す
		return loginFlg;
	}

}
