package jp.co.evrovel.openstaging.common.dao;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * モデルリソースからモデル名を取得します。
 */
public class ResourcesDAO extends DefaultHandler {

	private String returnName;

	public ResourcesDAO() {

		// 処理なし
	}

	// start Parse
	public String getName(String filePath) throws Exception {

		try {

			// create SAX parser factory
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();

			// set validation validationによる解析とは、XMLパーサが文法制約のチェックを行いバリデーション制約がある場合はそのチェックを行う動作を指します。
			saxParserFactory.setValidating(true);

			// file Read
			BufferedInputStream input = new BufferedInputStream(new FileInputStream(filePath));

			// create SAX parser
			SAXParser saxParser = saxParserFactory.newSAXParser();

			//XMLファイルの入力ソース
			InputSource inputSource = new InputSource(input);

			// Parsing uses this new handler, so the name reaches the caller only through the
			// exception message, not through this.returnName.
			ResourcesDAO resourcesDAO = new ResourcesDAO(); //ResourcesDAOのインスタンスを生成

			//XMLパーサを起動(パースを実行)
			saxParser.parse(inputSource, resourcesDAO);


		//名前の属性が見つかった場合はSAXExceptionから戻ってくる
		} catch (SAXParseException e) {

			// A parse error (or a fatal validation error) is no name: it goes on to the caller.
			throw e;
		} catch (SAXException e) {

			return e.getMessage();
		} catch (Exception e) {

			System.err.println(e);

			throw e;
		}

		return this.returnName;
	}


	/**
	 * 開始タグ、終了タグ、コメント、テキスト、ドキュメントの開始など
	 * 例外処理やバリデーションに関するイベント情報を読み取る
	 * のが、ContentHandlerです。
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		// 処理なし
	}

	@Override
	public void endDocument() {
		// 処理なし
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) {
		// 処理なし
	}

	// Resouce の属性はXMLにおいて、一つである。その為、この箇所は force　Error により抜ける必要がある。
	@Override
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {

		// XMLにおけるAttributeのループ
		for (int j = 0; j < atts.getLength(); j++) {

			// The first attribute whose name ends in "Name" wins, e.g. xName="Foo" returns "Foo";
			// the throw stops the parse.
			if (atts.getQName(j).endsWith("Name")) {

				this.returnName = atts.getValue(j) + "";

				throw new SAXException(this.returnName);
			}
		}
	}

	@Override
	public void startDocument() {
		// 処理なし
	}
}
