/*
 * Builds two maps of StreamInterceptor entries, readers and writers, each keyed by identifier,
 * from the stream-readers and stream-writers elements inside stream-interceptors under the
 * x2config root. A group is read only when its enabled attribute is exactly "true". The getters
 * return the maps themselves, so callers see later loads and share any changes they make. load
 * does not clear the maps: loading twice merges entries, and a repeated identifier keeps the later
 * class name.
 */
package kr.co.norverio.x2framework.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kr.co.norverio.x2framework.util.Log;
import kr.co.norverio.x2framework.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamInterceptorsConfig {

	private HashMap<String, StreamInterceptor> streamReaderMap;
	private HashMap<String, StreamInterceptor> streamWriterMap;

	public StreamInterceptorsConfig() {
		init();
	}

	private void init() {
		streamReaderMap = new HashMap<String, StreamInterceptor>();
		streamWriterMap = new HashMap<String, StreamInterceptor>();
	}

	public void load(Document doc) {
		// The maps are created only when missing, so existing entries survive, unlike
		// LoggingConfig and SecurityConfig, which reset on every load.
		if (streamReaderMap == null || streamWriterMap == null)
			init();

		if (doc == null)
			return;

		Node rootNode = XmlUtils.getChildNode(doc, X2ConfigConstants.STR_X2_CONFIG);
		if (rootNode == null)
			return;

		NodeList nodeList = rootNode.getChildNodes();
		Node streamInterceptors = null;
		for (int i = 0; i < nodeList.getLength(); i++) {
			if (nodeList.item(i)
			    .getNodeName()
			    .equalsIgnoreCase(X2ConfigConstants.STR_STREAM_INTERCEPTORS)) {
				streamInterceptors = nodeList.item(i);
				break;
			}
		}

		if (streamInterceptors == null)
			return;

		NodeList interceptorList = streamInterceptors.getChildNodes();
		Node streamReaders = null;
		Node streamWriters = null;
		// This loop does not stop at the first match: if several stream-readers or stream-writers
		// elements exist, the last one of each kind is used.
		for (int i = 0; i < interceptorList.getLength(); i++) {
			if (interceptorList.item(i).getNodeName().equalsIgnoreCase(X2ConfigConstants.STR_STREAM_READERS)) {
				streamReaders = interceptorList.item(i);
			} else if (interceptorList.item(i)
			    .getNodeName()
			    .equalsIgnoreCase(X2ConfigConstants.STR_STREAM_WRITERS)) {
				streamWriters = interceptorList.item(i);
			}
		}

		// A stream-readers element that exists must carry an enabled attribute, because its value
		// is read without a null check. A value such as "TRUE" or "false" skips the whole group.
		if (streamReaders != null
		    && streamReaders.getAttributes().getNamedItem(X2ConfigConstants.STR_ENABLED).getNodeValue().equals("true")) {

			NodeList readerList = streamReaders.getChildNodes();
			Node reader = null;
			NamedNodeMap attributes = null;
			for (int i = 0; i < readerList.getLength(); i++) {
				reader = readerList.item(i);
				// Child elements are matched case-sensitively against stream-reader, unlike the
				// container names above.
				if (reader.getNodeName().equals(X2ConfigConstants.STR_STREAM_READER)) {
					attributes = reader.getAttributes();

					StreamInterceptor streamReader = new StreamInterceptor();
					Node identifierNode = attributes.getNamedItem(X2ConfigConstants.STR_STREAM_IDENTIFIER);
					Node classNameNode = attributes.getNamedItem(X2ConfigConstants.STR_STREAM_CLASSNAME);
					streamReader.setIdentifier(identifierNode == null ? null : identifierNode.getNodeValue());
					streamReader.setClassName(classNameNode == null ? null : classNameNode.getNodeValue());

					// Entries lacking identifier or className are dropped, but empty values are
					// accepted. For example, identifier="" together with a className is stored
					// under the empty key.
					if (streamReader.getIdentifier() == null || streamReader.getClassName() == null)
						continue;

					streamReaderMap.put(streamReader.getIdentifier(), streamReader);
				}
			}
		}

		// Writers follow the same rules as readers, including the required enabled attribute.
		if (streamWriters != null
		    && streamWriters.getAttributes().getNamedItem(X2ConfigConstants.STR_ENABLED).getNodeValue()
		        .equals("true")) {

			NodeList writerList = streamWriters.getChildNodes();
			Node writer = null;
			NamedNodeMap attributes = null;
			for (int i = 0; i < writerList.getLength(); i++) {
				writer = writerList.item(i);
				if (writer.getNodeName().equals(X2ConfigConstants.STR_STREAM_WRITER)) {
					attributes = writer.getAttributes();

					StreamInterceptor streamWriter = new StreamInterceptor();
					Node identifierNode = attributes.getNamedItem(X2ConfigConstants.STR_STREAM_IDENTIFIER);
					Node classNameNode = attributes.getNamedItem(X2ConfigConstants.STR_STREAM_CLASSNAME);
					streamWriter.setIdentifier(identifierNode == null ? null : identifierNode.getNodeValue());
					streamWriter.setClassName(classNameNode == null ? null : classNameNode.getNodeValue());

					if (streamWriter.getIdentifier() == null || streamWriter.getClassName() == null)
						continue;

					streamWriterMap.put(streamWriter.getIdentifier(), streamWriter);
				}
			}
		}
	}

	/**
	 * Prints all readers, then all writers, each group in HashMap iteration order.
	 */
	public void dump() {
		Log.info("[stream-interceptors]");
		Iterator<Map.Entry<String, StreamInterceptor>> iter = streamReaderMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, StreamInterceptor> entry = iter.next();
			StreamInterceptor reader = entry.getValue();
			Log.info("	reader: ");
			Log.info("		identifier: " + reader.getIdentifier());
			Log.info("		className: " + reader.getClassName());
		}

		iter = streamWriterMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, StreamInterceptor> entry = iter.next();
			StreamInterceptor writer = entry.getValue();
			Log.info("	writer: ");
			Log.info("		identifier: " + writer.getIdentifier());
			Log.info("		className: " + writer.getClassName());
		}
	}

	public Map<String, StreamInterceptor> getStreamReaderMap() {
		return streamReaderMap;
	}

	public Map<String, StreamInterceptor> getStreamWriterMap() {
		return streamWriterMap;
	}
}
