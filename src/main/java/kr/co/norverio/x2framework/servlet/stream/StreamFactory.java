package kr.co.norverio.x2framework.servlet.stream;

import java.util.Map;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.config.StreamInterceptor;
import kr.co.norverio.x2framework.util.Log;

/**
 * StreamFactory는 StreamReader 객체와 StreamWriter 객체를 생성하여 반환하는 Factory 패턴을 
 * 구현한 클래스로 StreamReader 또는 StreamWriter가 설정되지 않은 경우 DoNothing객체를 생성하여 
 * 반환하게 된다.
 *     
 */
public class StreamFactory {

	/**
	 * 설정된 정보에 해당하는 StreamReader 객체를 생성하여 반환한다. identifier가 null, "null" 
	 * 또는 빈 문자열인 경우 identifier를 "_NO_IDENTIFIER_"으로 변경하여
	 * StreamReader 객체를 찾는다.
	 * 해당 identifier에 대한 StreamReader가 설정되어 있지 않거나 생성에 실패한 경우에는
	 * DefaultStreamReader를 반환하게 된다.
	 * StreamReader가 아무것도 설정되어 있지 않은 경우에는 DoNothingStreamInterceptor 객체를 
	 * 반환하게 된다.
	 * @param identifier StreamReader를 찾기위한 키값 
	 * @return StreamReader Object
	 */
	public static StreamReader getStreamReader(String identifier){
		Map<String, StreamInterceptor> readerMap =  
			AppConfig.getInstance().getStreamInterceptorConfig().getStreamReaderMap();
		
		// The literal string "null" is treated like null, so all three cases look up the
		// "_NO_IDENTIFIER_" entry.
		if (identifier == null || identifier.equals("null") || identifier.length() == 0){
			identifier = "_NO_IDENTIFIER_";
		}
		
		// When no readers are configured at all, the no-op instance is returned. When readers are
		// configured but this key is missing, DefaultStreamReader is returned instead.
		if (readerMap == null || readerMap.size() == 0){
			return DoNothingStreamInterceptor.getInstance();
		}
		
		StreamInterceptor reader = readerMap.get(identifier);
		if (reader == null) {
			return DefaultStreamReader.getInstance();
		}
		
		try{
			// A new instance is created on every call, so the configured class needs an accessible
			// no-arg constructor. Only the defaults are shared.
			Class<?> clazz = Class.forName(reader.getClassName());
			Object returnClass =  clazz.newInstance();
			if ( returnClass instanceof StreamReader ){
				return (StreamReader)returnClass;
			}else{
				throw new Exception(new StringBuilder("Class[").append(reader.getClassName()).append("] is not instanceof \"StreamReader\"").toString());
			}
		}
		catch(Exception e){
			// Any Exception, including the type mismatch thrown above, falls back to the default.
			// Errors such as ExceptionInInitializerError are not caught here.
			Log.exception(e);
			return DefaultStreamReader.getInstance();
		}
	}
	
	/**
	 * 설정된 정보에 해당하는 StreamWriter 객체를 생성하여 반환한다. identifier가 null, "null" 
	 * 또는 빈 문자열인 경우 identifier를 "_NO_IDENTIFIER_"으로 변경하여
	 * StreamWriter 객체를 찾는다.
	 * 해당 identifier에 대한 StreamWriter가 설정되어 있지 않거나 생성에 실패한 경우에는
	 * DefaultStreamWriter를 반환하게 된다.
	 * StreamWriter가 아무것도 설정되어 있지 않은 경우에는 DoNothingStreamInterceptor 객체를 
	 * 반환하게 된다.
	 * @param identifier StreamWriter를 찾기위한 키값 
	 * @return StreamWriter Object
	 */
	public static StreamWriter getStreamWriter(String identifier){
		Map<String, StreamInterceptor> writerMap =  
			AppConfig.getInstance().getStreamInterceptorConfig().getStreamWriterMap();
		
		if (identifier == null || identifier.equals("null") || identifier.length() == 0){
			identifier = "_NO_IDENTIFIER_";
		}
		
		// Same fallbacks as getStreamReader: an empty config gives the no-op instance, and a
		// missing key gives DefaultStreamWriter.
		if (writerMap == null || writerMap.size() == 0){
			return DoNothingStreamInterceptor.getInstance();
		}
		
		StreamInterceptor writer = writerMap.get(identifier);
		if (writer == null) {
			return DefaultStreamWriter.getInstance();
		}
		
		try{
			// A new writer is created per call. A failure, or a class that is not a StreamWriter,
			// is logged and falls back to the default.
			Class<?> clazz = Class.forName(writer.getClassName());
			Object returnClass =  clazz.newInstance();
			if ( returnClass instanceof StreamWriter ){
				return (StreamWriter)returnClass;
			}else{
				throw new Exception(new StringBuilder("Class[").append(writer.getClassName()).append("] is not instanceof \"StreamWriter\"").toString());
			}
		}
		catch(Exception e){
			Log.exception(e);
			return DefaultStreamWriter.getInstance();
		}
	}
}
