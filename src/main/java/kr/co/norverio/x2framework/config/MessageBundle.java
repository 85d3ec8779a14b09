package kr.co.norverio.x2framework.config;

/**
 * One message bundle: its id, the file name prefix under the messages directory, its default
 * language and the charset of its files.
 */
public class MessageBundle {
	private String id;
	private String fileName;
	private String defaultLanguage;
	private String charset;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(String defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}
}
