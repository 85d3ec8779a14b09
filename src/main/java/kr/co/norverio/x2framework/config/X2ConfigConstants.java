/*
 * Collects the element and attribute names that the config readers look up in the XML document,
 * grouped by section.
 */
package kr.co.norverio.x2framework.config;

public class X2ConfigConstants {
	public static final String STR_X2_CONFIG = "x2config";
	public static final String STR_ENABLED = "enabled";

	// stream interceptors
	public static final String STR_STREAM_INTERCEPTORS = "stream-interceptors";
	/**
	 * The readers compare these container names ignoring case. The stream-reader and stream-writer
	 * element names and the identifier and className attributes must match exactly.
	 */
	public static final String STR_STREAM_READERS = "stream-readers";
	public static final String STR_STREAM_WRITERS = "stream-writers";
	public static final String STR_STREAM_READER = "stream-reader";
	public static final String STR_STREAM_WRITER = "stream-writer";
	public static final String STR_STREAM_IDENTIFIER = "identifier";
	public static final String STR_STREAM_CLASSNAME = "className";
	public static final String STR_STREAM_KEY_NAME = "keyName";

	public static final String STR_NO_IDENTIFIER = "_NO_IDENTIFIER_";
	public static final String STR_IDENTIFIER_KEY = "_X2_IDENTIFIER_KEY_";

	// message-bundles
	public static final String STR_MESSAGE_BUNDLES = "message-bundles";
	public static final String STR_BUNDLE = "bundle";
	/**
	 * Attribute names are looked up through NamedNodeMap.getNamedItem, which matches exactly, so
	 * the document must spell lazy-Initialize and internal-Language with these capitals.
	 */
	public static final String STR_LAZY_INITIALIZE = "lazy-Initialize";
	public static final String STR_INTERNAL_LANGUAGE = "internal-Language";
	public static final String STR_BUNDLE_ID = "id";
	public static final String STR_BUNDLE_FILE_NAME = "fileName";
	public static final String STR_BUNDLE_DEFAULT_LANGUAGE = "defaultLanguage";
	public static final String STR_BUNDLE_CHARSET = "charset";

}
