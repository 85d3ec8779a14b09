package kr.co.norverio.x2framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Static helpers that the configuration sections use, backed by XML2DOM.
 */
public class XmlUtils {

	/**
	 * Parses the file, or returns null when it cannot be read or parsed. Nothing is logged here,
	 * because Log reads the configuration that is being loaded; the caller reports the failure.
	 */
	public static Document load(File file) {
		InputStream in= null;
		try {
			in= new FileInputStream(file);
			return new XML2DOM().load(in);
		} catch(Exception e) {
			return null;
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(Exception e) {
				}
			}
		}
	}

	public static Node getChildNode(Node node, String name) {
		return XML2DOM.getAChildNode(node, name);
	}
}
