package kr.co.norverio.x2framework.datapath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.config.MessageBundle;
import kr.co.norverio.x2framework.config.MessageBundleConfig;
import kr.co.norverio.x2framework.util.Log;

/**
 * X2Framework에서 메시지 자원을 관리하기 위한 클래스
 */
public class X2Message {
	private static X2Message instance = null;
	private static final String CHARSET_ISO_8859_1 = "ISO-8859-1";
	private static final String DEFAULT_LANGUAGE = "DEFAULT_LANGUAGE";
	private static final String EMPTY_LANGUAGE = "";
	private static final String LANGUAGE_SEPARATOR = "-";
	private static final String PERIOD = ".";
	private static final String LANG_KO = "ko";
	private static final String LANG_EN = "en";
	private static final String MESSAGE_DIRECTORY = "messages";
	
	private static final String INTERNAL_MESSAGE_KO = "kr/co/norverio/x2framework/datapath/messages/_X2_INTERNAL-ko.properties";
	private static final String INTERNAL_MESSAGE_EN = "kr/co/norverio/x2framework/datapath/messages/_X2_INTERNAL-en.properties";
	public static final String INTERNAL_MESSAGE_ID = "_X2_INTERNAL";
	private static final String PROPERTIES_EXTENTION = ".properties";
	private static final String MISSING_BUNDLE = "No Such Message Bundle Found[id=%1$s]";
	private static final String MISSING_LANGUAGE = "No Such Message Bundle Language Found[id=%1$s,language=%2$s]";
	private static final String MISSING_RESOURCE = "No Such Message Found[id=%1$s,language=%2$s, key=%3$s]";
	/**
	 * Read once at class load. Later changes to the system property do not affect decoding in
	 * getEncodedMessage.
	 */
	private static final String SYSTEM_FILE_ENCODING = System.getProperty("file.encoding");
	
	/*
	 * bundleMap and updatedMap, and the maps inside bundleMap, are shared by request threads and
	 * the update checker, so they are read and written under this object's lock. The lock is held
	 * for the map work alone, never while logging or reading AppConfig, which take other locks.
	 */
	
	/**
	 * bundleMap 은 Bundle ID 별로 언어 코드와 메시지 자원을 갖는 Map 으로서, 물리적인 properties 파일로부터 로드한다.
	 */
	private HashMap<String, HashMap<String, X2ResourceBundle>> bundleMap = null;
	
	/**
	 * updatedMap 은 모니터링 목적의 별도의 Map 으로서,
	 * key = [messageFileId]:[languageCode] 을 키로 하여 최종 로딩 시간 (timestamp) 값을 갖는다.
	 */
	private HashMap<String, Long> updatedMap = null;
	
	/**
	 * updateChecker는 메시지 파일의 최종 로딩 시간을 주기적으로 확인하는 역할을 수행한다.
	 */
	private UpdateChecker updateChecker = null;
	
	private X2Message() {
		bundleMap = new HashMap<String, HashMap<String, X2ResourceBundle>>();
		updatedMap = new HashMap<String, Long>();
	}
	
	
	/**
	 * 국제화 메시지 로딩을 관리하기 위한 X2Message 객체를 획득한다.
	 * 
	 * @return X2Message singleton 객체
	 */
	public static synchronized X2Message getInstance() {
		if(instance == null) {
			instance = new X2Message();
		}
		
		return instance;
	}
	
	/**
	 * True only when both the id entry and a non-null bundle under that language key exist. A null
	 * stored bundle counts as not loaded.
	 */
	public synchronized boolean checkTargetedLanguageLoaded(String id, String language) {
		/* Bundle Map 에 id(Bundle ID) 항목이 존재하지 않음 */
		if(bundleMap.get(id) == null) {
			return false;
		}
		
		/* Bundle Map 에는 해당 id 항목은 있으나, language 항목은 존재하지 않음 */
		if(bundleMap.get(id).get(language) == null) {
			return false;
		}
		
		return true;
	}

	/**
	 * ID, KEY 로 검색한 메시지 문자열을 (ISO-8859-1 포함) 원본 문자열을 반환한다.
	 * @param id Resource Bundle ID
	 * @param key Resource Key
	 * @return Raw Message
	 */
	public String getRawMessage(String id, String key) {
		// DEFAULT_LANGUAGE is a map key, not a language code. It resolves to the file of the
		// bundle's configured default language.
		return getRawMessage(id, key, DEFAULT_LANGUAGE);
	}
	
	/**
	 * ID, KEY, Language 로 검색한 메시지 문자열을 (ISO-8859-1 포함) 원본 문자열을 반환한다.
	 * @param id Resource Bundle ID
	 * @param key Resource Key
	 * @param language Language Code
	 * @return Raw Message
	 */
	public String getRawMessage(String id, String key, String language) {
		return getEncodedMessage(id, key, language, false);
	}
	
	/**
	 * ID, KEY 로 검색한 메시지 문자열을 인코딩된 문자열로 반환한다.
	 * @param id Resource Bundle ID
	 * @param key Resource Key
	 * @return Message
	 */
	public String getMessage(String id, String key) {
		return getMessage(id, key, DEFAULT_LANGUAGE);
	}
	
	/**
	 * ID, KEY, Language 로 검색한 메시지 문자열을 인코딩된 문자열로 반환한다.
	 * @param id Resource Bundle ID
	 * @param key Resource Key
	 * @param language Language Code
	 * @return Message
	 */
	public String getMessage(String id, String key, String language) {
		return getEncodedMessage(id, key, language, true);
	}
	
	public String getInternalMessage(String key) {
		// Only "ko" and "en" are ever registered for the internal bundle, both from the classpath.
		return getMessage(INTERNAL_MESSAGE_ID, key, AppConfig.getInstance().getMessageBundleConfig().getInternalLanguage());
	}
	
	public String getInternalFormatMessage(String key, Object[] args) {
		return formatMessage(INTERNAL_MESSAGE_ID, key, AppConfig.getInstance().getMessageBundleConfig().getInternalLanguage(), args);
	}
	
	private String getEncodedMessage(String id, String key, String language, boolean encoding) {
		String message = EMPTY_LANGUAGE;

		/* Bundle Map 에서 id(Bundle ID) 하위에 language 에 해당하는 Map 이 존재하는지 여부를 확인한다. */
		if(checkTargetedLanguageLoaded(id, language) == false) {
			try {
				load(id, language);
			}catch(Exception e) {
				Log.exception(e);
			}
		}
		
		// Checked after the load attempt. A null id or key yields an empty string.
		if(id == null)
			return message;
		
		if(key == null)
			return message;
		
		HashMap<String, X2ResourceBundle> resourceMap;
		X2ResourceBundle resourceBundle;
		synchronized(this) {
			resourceMap = bundleMap.get(id);
			resourceBundle = (resourceMap == null) ? null : resourceMap.get(language);
		}
		// Missing data is reported as returned text rather than thrown, e.g. "No Such Message
		// Bundle Found[id=abc]".
		if(resourceMap == null) {
			/* 에러메시지를 생성한다.(%1$s는 Bundle ID) */
			return errorMessage(MISSING_BUNDLE, id);
		}
		
		if(resourceBundle == null) {
			/* Resource Bundle이 없는 Language 지정이므로, 에러메시지를 생성한다.
			 * (%1$s는 Bundle ID, %2$s는 Language Code) */
			return errorMessage(MISSING_LANGUAGE, id, language);
		}
		
		try {
			String rawMessage = resourceBundle.getString(key);
			if(encoding == true) {
				// Each char is turned back into one ISO-8859-1 byte, and the bytes are re-decoded
				// with file.encoding. For example, a 3-byte UTF-8 character held as three Latin-1
				// chars becomes one char. Chars above U+00FF become '?' first.
				message = new String(rawMessage.getBytes(CHARSET_ISO_8859_1), SYSTEM_FILE_ENCODING);
			}else {
				// 원본 문자열
				message = rawMessage;
			}
		}catch(MissingResourceException mre) {
			/* Reource 메시지가 없으므로, 에러메시지를 생성한다.(%1$s는 Bundle ID, %2$s는 Language Code, %3$s 는 Message Key) */
			return errorMessage(MISSING_RESOURCE, id, language, key);
		}catch(Exception e) {
		}
		return message;
	}
	
	/**
	 * 에러메시지를 생성한다.
	 * 
	 * @param message
	 * @param args
	 * @return
	 */
	private String errorMessage(String message, Object... args) {
		StringBuilder builder = new StringBuilder();
		try {
			Formatter formatter = new Formatter(builder);
			formatter.format(message, args);
		}catch(Exception fe) {
			builder.append(fe.getMessage());
			Log.exception(fe);
		}
		return builder.toString();
	}
	
	/**
	 * 파라미터화된 메시지를 변환하여 반환한다.
	 * 
	 * @param id Resource Bundle ID
	 * @param key Resource Key
	 * @param language Language Code
	 * @param args Message Format Parameters
	 * @return formatted Message
	 */
	public String formatMessage(String id, String key, String language, Object[] args) {
		String message = getMessage(id, key, language);
		StringBuilder builder = new StringBuilder();
		try {
			Formatter formatter = new Formatter(builder);
			formatter.format(message, args);
		}catch(Exception fe) {
			builder.append(fe.getMessage());
			Log.exception(fe);
		}
		return builder.toString();
	}
	
	/**
	 * id, key 로 찾은 메시지를 파리미터화 된 메시지로 변환한다.
	 * 
	 * @param id Resource Bundle ID
	 * @param key Resource Key
	 * @param args Message Format Parameters
	 * @return formatted Message
	 */
	public String formatMessage(String id, String key, Object[] args) {
		return this.formatMessage(id, key, DEFAULT_LANGUAGE, args);
	}
	
	/**
	 * Does nothing once any internal language is present. A missing classpath resource is skipped
	 * silently, so ko, en, or neither may end up registered.
	 */
	public synchronized void loadInternalBundle() throws Exception {
		/* 내부 메시지 파일을 Load 한다. */
		if(bundleMap.get(INTERNAL_MESSAGE_ID) != null) {
			return;
		}
		
		/* 한국어 메시지 객체를 Load 하고 해당하는 Map 을 가져온다.(없으면 생성한다.) */
		InputStream internalKoreanStream = 
			this.getClass().getClassLoader().getResourceAsStream(INTERNAL_MESSAGE_KO);
		if(internalKoreanStream != null) {
			X2ResourceBundle koBundle = new X2ResourceBundle(internalKoreanStream);
			/* 내부 메시지 파일에 대한 한국어 메시지 Map 속성 세팅(해당 Map이 기 생성되어 있으면, 수정한다.) */
			HashMap<String, X2ResourceBundle> resourceMap = bundleMap.get(INTERNAL_MESSAGE_ID);
			if(resourceMap == null) {
				resourceMap = new HashMap<String, X2ResourceBundle>();
				bundleMap.put(INTERNAL_MESSAGE_ID, resourceMap);
			}
			resourceMap.put(LANG_KO, koBundle);
		}
		if(internalKoreanStream != null) {
			try {
				internalKoreanStream.close();
			}catch(Exception ie) {}
		}
		
		/* 영문 메시지 객체를 Load 한다. */
		InputStream internalEnglishStream = 
			this.getClass().getClassLoader().getResourceAsStream(INTERNAL_MESSAGE_EN);
		if(internalEnglishStream != null) {
			X2ResourceBundle enBundle = new X2ResourceBundle(internalEnglishStream);
			/* 내부 메시지 파일에 대한 영어 메시지 Map 속성 세팅(해당 Map이 기 생성되어 있으면, 수정한다.) */
			HashMap<String, X2ResourceBundle> resourceMap = bundleMap.get(INTERNAL_MESSAGE_ID);
			if(resourceMap == null) {
				resourceMap = new HashMap<String, X2ResourceBundle>();
				bundleMap.put(INTERNAL_MESSAGE_ID, resourceMap);
			}
			resourceMap.put(LANG_EN, enBundle);
		}
		if(internalEnglishStream != null) {
			try {
				internalEnglishStream.close();
			}catch(Exception ie) {}
		}
	}
	
	/**
	 * Bundle Config 파일에서 하나의 Bundle ID를 LOAD 한다.
	 * 
	 * 해당 ID에 대하여, 사용자의 언어 (language)가 지정될 경우,
	 * 해당 언어에 대한 properties 파일들을 로드하되,
	 * 해당 ID에 대한 default language가 별도로 설정되어 있다면, 
	 * 해당 언어의 properties 파일을 기본 메시지로도 등록한다.
	 * 
	 * @param id Resource Bundle ID
	 * @param language Language Code
	 * @throws Exception Exception 발생
	 */
	public void load(String id, String language) throws Exception {
		long startTime = System.currentTimeMillis();
		
		/* 내부 메시지 파일을 Load 한다. */
		if(INTERNAL_MESSAGE_ID.equals(id) && bundleMap.get(INTERNAL_MESSAGE_ID) == null) {
			this.loadInternalBundle();
			
			return;
		}
		
		File resourceDirectory = new File(AppContext.getInstance().getDefaultConfigPath(),
				MESSAGE_DIRECTORY);
		
		if(resourceDirectory.exists() == true && resourceDirectory.isDirectory() == true) {
			File[] resourceFiles = resourceDirectory.listFiles();
			
			/* MessageBundleConfig 에서, Bundle MetaInfo를 읽어들임 */
			MessageBundleConfig config = AppConfig.getInstance().getMessageBundleConfig();
			// Ids not registered in MessageBundleConfig return without loading, so later lookups
			// report MISSING_BUNDLE. A null id loads every registered bundle.
			if(id != null && config.getBundleMap().keySet().contains(id) == false) {
				/* config에 등록되어 있지 않은 ID 이므로, 무시 */
				return;
			}
			Iterator<Map.Entry<String, MessageBundle>> iter = 
				config.getBundleMap().entrySet().iterator();
			
			String defaultLanguageKey = DEFAULT_LANGUAGE;
			boolean isResourceBundleMade = false;
			
			while(iter.hasNext()) {
				Map.Entry<String, MessageBundle> entry = iter.next();
				MessageBundle bundle = entry.getValue();
				String currentId = bundle.getId();
				String fileName = bundle.getFileName();
				String defaultLanguage = bundle.getDefaultLanguage();
				String charset = bundle.getCharset();
				
				/* id가 null 이면 모든 메시지 파일을 Load 하는 것이고, 그렇지 않으면 특정 메시지 파일만 Load 한다. */
				if(id != null && currentId.equals(id) == false) {
					continue;
				}
				
				File bundleFile = null;
				for(int i=0;i < resourceFiles.length;i++) {
					bundleFile = resourceFiles[i];
					
					if(bundleFile.isFile() == false)
						continue;
					
					if(bundleFile.canRead() == false)
						continue;

					/* 해당하는 메시지 파일을 읽어들인다. "messsages.properties" 또는 "messages-ko.properties" 형식(파일명 + LANG CODE)이다. */
					// Other names, such as a backup "messages.properties.bak", are skipped.
					if(bundleFile.getName().endsWith(PROPERTIES_EXTENTION) && (bundleFile.getName().startsWith(fileName + PERIOD) || 
							bundleFile.getName().startsWith(fileName + LANGUAGE_SEPARATOR))) {
						String bundleFileName = bundleFile.getName();
						// Cuts at the first period and takes the text after the first hyphen.
						// "messages-ko.properties" gives "ko"; "messages.properties" gives "".
						String onlyFileName = bundleFileName.substring(0, bundleFileName.indexOf(PERIOD));
						String currentLanguage = EMPTY_LANGUAGE;
						if(onlyFileName.indexOf(LANGUAGE_SEPARATOR) != -1) {
							currentLanguage = onlyFileName.substring(onlyFileName.indexOf(LANGUAGE_SEPARATOR) + 1);
						}
						// && binds tighter than ||. Loads all languages when language is null, the
						// exact match otherwise, and for a DEFAULT_LANGUAGE request the file of
						// the configured default language.
						if(language == null || currentLanguage.equals(language) || 
								language.equals(DEFAULT_LANGUAGE) && currentLanguage.equals(defaultLanguage)) {
							X2ResourceBundle resourceBundle = loadResourceBundle(bundleFile, charset);
							synchronized(this) {
	 							/* 해당 ID에 대한 메시지맵이 이미 존재하면 기존 Map을 가져오고, 그렇지 않으면 새로 생성함. */
								HashMap<String, X2ResourceBundle> resourceMap = bundleMap.get(currentId);
								if(resourceMap == null) {
									resourceMap = new HashMap<String, X2ResourceBundle>();
									bundleMap.put(currentId, resourceMap);
								}
								resourceMap.put(currentLanguage, resourceBundle);
								// Key format "id:language", e.g. "msg:ko". checkUpdate compares this
								// load time with the file's lastModified.
								updatedMap.put(currentId + ":" + currentLanguage, System.currentTimeMillis());
							
								/* 기본 언어에 해당하는 메시지 파일은 DEFAULT_LANGUAGE 키로도 메시지맵에 등록한다. */
								if((defaultLanguage.length() == 0 && currentLanguage.equals(defaultLanguageKey)) || 
										(defaultLanguage.equals(currentLanguage))) {
									resourceMap.put(defaultLanguageKey, resourceBundle);
									updatedMap.put(currentId + ":" + defaultLanguageKey, System.currentTimeMillis());
								}
							}
							isResourceBundleMade = true;
						}
					}
				}
			}

			if(isResourceBundleMade == true) {
				String loadTarget = (id == null) ? "All Bundles" : id + "-" + language;
				Log.debug("MessageBundle[" + loadTarget + "] Loading Time = [" + (System.currentTimeMillis() - startTime) + "]ms");
			}
			
			return;
		}

		// Reached only when the messages directory is absent. getEncodedMessage logs this and
		// returns an error text.
		throw new Exception("Cannot load Resource Bundle");
	}
	
	/**
	 * 설정된 모든 메시지 Bundle을 로드한다.
	 * 
	 * @throws Exception
	 */
	public void load() throws Exception {
		load(null, null);
	}
	
	/**
	 * Decodes the file with the bundle's declared charset and re-encodes it with the platform
	 * default charset before parsing. Returns null if any step fails.
	 */
	private X2ResourceBundle loadResourceBundle(File bundleFile, String charset) {
		InputStreamReader reader = null;
		FileInputStream in = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		OutputStreamWriter writer = null;
		ByteArrayInputStream bis = null;
		X2ResourceBundle resourceBundle = null;
		
		try {
			reader = new InputStreamReader(in = new FileInputStream(bundleFile), charset);
			writer = new OutputStreamWriter(baos);
			char[] buffer = new char[4096];
			int cnt = -1;
			while((cnt = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, cnt);
			}
			writer.flush();
			
			bis = new ByteArrayInputStream(baos.toByteArray());
			resourceBundle = new X2ResourceBundle(bis);
		} catch (Exception e) {
			Log.exception(e);
		}finally {
			if(reader != null) {
				try {reader.close();}catch(Exception e) {Log.exception(e);}
			} else if(in != null) {
				// the charset was refused, so only the file stream is open
				try {in.close();}catch(Exception e) {Log.exception(e);}
			}
			
			if(writer != null) {
				try {writer.close();}catch(Exception e) {Log.exception(e);}
			}
			
			if(baos != null) {
				try {baos.close();}catch(Exception e) {Log.exception(e);}
			}
			
			if(bis != null) {
				try {bis.close();}catch(Exception e) {Log.exception(e);}
			}
		}
		
		return resourceBundle;
	}
	
	/**
	 * update 주기가 설정되어 있을 경우, 해당 주기마다 메시지 파일의 최종 변경 시간을 확인하여
	 * 메시지를 다시 읽어들이기 위해 UpdateChecker Thread를 실행한다.
	 */
	public void initUpdateChecker(int updateCheckTimeoutInSec) {
		// Timeout is in seconds, e.g. 60 gives sleep(60000). Each call starts a new thread.
		this.updateChecker = new UpdateChecker(updateCheckTimeoutInSec);
		updateChecker.start();
		
		Log.info("X2Message UpdateChecker 시작됨: " + "timeout=" + updateCheckTimeoutInSec + "(seconds)");
	}
	
	/**
	 * UpdateChecker의 작업을 종료시킨다. 
	 */
	public void terminateUpdateChecker() {
		// An interrupt that arrives outside sleep leaves the flag set, so the next sleep throws at
		// once and the loop still ends.
		this.updateChecker.interrupt();
	}
	
	static class UpdateChecker extends Thread {
		private int timeout;
		
		public UpdateChecker(int timeout) {
			this.timeout = timeout;
		}
		
		@Override
		public void run() {
			while(true) {
				try {
					Thread.sleep(timeout * 1000);
					
					X2Message.getInstance().checkUpdate();
				}catch(InterruptedException ie) {
					Log.info("X2Message UpdateChecker를 종료합니다.");
					
					break;
				}catch(Throwable t) {
					Log.exception(t);
				}
			}
		}
	}
	
	/**
	 * Rebuilds each loaded file's name from config: DEFAULT_LANGUAGE with an empty default gives
	 * "messages.properties", and "ko" gives "messages-ko.properties". lastModified is 0 for a
	 * missing file, so no reload happens then.
	 */
	private void checkUpdate() {
		// The maps are copied under the lock, as load changes them while this goes through them.
		Iterator<Map.Entry<String, HashMap<String, X2ResourceBundle>>> iter;
		synchronized(this) {
			iter = new HashMap<String, HashMap<String, X2ResourceBundle>>(bundleMap).entrySet().iterator();
		}
		HashMap<String, MessageBundle> bundleConfig = 
			AppConfig.getInstance().getMessageBundleConfig().getBundleMap();
		HashMap<String, X2ResourceBundle> currentMap = null;
		String currentId = null;
		String currentLanguage = null;
		String targetKey = null;
		long previousLoadingTime;
		long checkingTime;
		
		File resourceDirectory = new File(AppContext.getInstance().getDefaultConfigPath(),
				MESSAGE_DIRECTORY);
		
		if(resourceDirectory.exists() == true && resourceDirectory.isDirectory() == true) {
			String targetFileName = null;
			File currentFile = null;
			
			boolean emptyDefaultLanguage = false;
			while(iter.hasNext()) {
				Map.Entry<String, HashMap<String, X2ResourceBundle>> entry = iter.next();
				currentId = entry.getKey();
				currentMap = entry.getValue();
				
				/* 내부 메시지인 _X2_INTERNAL-???.properties는 업데이트 대상에서 제외한다. */
				if(currentId.equals(INTERNAL_MESSAGE_ID))
					continue;
				
				Iterator<Map.Entry<String, X2ResourceBundle>> bundles;
				synchronized(this) {
					bundles = new HashMap<String, X2ResourceBundle>(currentMap).entrySet().iterator();
				}
				while(bundles.hasNext()) {
					Map.Entry<String, X2ResourceBundle> target = bundles.next();
					currentLanguage = target.getKey();
					targetKey = currentId + ":" + currentLanguage;
					
					/* 실제 로딩된 메시지 파일명 앞부분(공통)을 구해야 한다. */
					String fileName = bundleConfig.get(currentId).getFileName();
					String defaultLanguage = bundleConfig.get(currentId).getDefaultLanguage();
					emptyDefaultLanguage = (defaultLanguage == null || defaultLanguage.length() == 0) ? true : false;
					if(currentLanguage.equals(DEFAULT_LANGUAGE) && emptyDefaultLanguage) {
						targetFileName = fileName + PROPERTIES_EXTENTION;
					}else {
						targetFileName = fileName + LANGUAGE_SEPARATOR + currentLanguage + PROPERTIES_EXTENTION;
					}
					
					synchronized(this) {
						previousLoadingTime = updatedMap.get(targetKey);
					}
					
					currentFile = new File(resourceDirectory, targetFileName);
					checkingTime = currentFile.lastModified();
					
					if(previousLoadingTime < (checkingTime)) {
						try {
							Log.debug("Reloading Message File [" + currentFile.getName() + "]");
							X2Message.getInstance().load(currentId, currentLanguage);
						} catch (Exception e) {
							Log.exception(e);
						}
					}
				}
			}
			
		}
	}
}
