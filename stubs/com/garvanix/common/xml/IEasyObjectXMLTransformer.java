// Stand-in for the framework maker's library, which no registry serves: only the members the tools call.
package com.garvanix.common.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writes a bean as XML and reads it back.
 */
public interface IEasyObjectXMLTransformer {

	/**
	 * Writes obj as the element rootTag to out, with an XML declaration when xmlDeclaration is
	 * true; out is flushed, not closed.
	 */
	void export(Object obj, String rootTag, OutputStream out, String encoding,
			boolean xmlDeclaration) throws IOException;

	<T> T parse(InputStream in, Class<T> type) throws IOException;

	<T> T parse(URL url, Class<T> type) throws IOException;
}
