/*
 * Reads an XML file through the Digester in the protected field, which starts as null and so must
 * be set by a subclass before parse is called, and returns the object the Digester builds.
 */
package jp.co.evrovel.openstaging.common.dao;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.digester.Digester;
import org.apache.log4j.Logger;

/**
 * デジスタさせるXMLを管理します。
 */
public abstract class AbstractDAO {

	protected Digester digester = null;

	public Object parse(String path) throws Exception {

		Object ret = null;

		try {

			ret = digester.parse(new BufferedInputStream(new FileInputStream(path)));

		} catch (IOException ioe) {

			Logger.getLogger("commonLogger").error("XMLファイルの読み込みに失敗 ファイル名="+path, ioe);

			throw ioe;

		} catch (Exception e) {

			Logger.getLogger("commonLogger").error("XMLのバインディングに失敗 ファイル名="+path, e);

			// On a binding failure, the class name of the object on top of the Digester's stack is
			// added to the message; if the stack is empty, the original exception is rethrown
			// unchanged.
			Object peek = digester.peek();

			if (peek == null) {

				throw e;
			}

			String errorMessage=e.getMessage()+"\n  Digester's stack root : "+peek.getClass().getName();

			throw new Exception(errorMessage, e);
		}

		return ret;
	}
}
