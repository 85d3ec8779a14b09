package kr.co.norverio.x2framework.servlet.stream;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import kr.co.norverio.x2framework.datapath.X2Request;
import kr.co.norverio.x2framework.util.Log;

/**
 * 별도의 StreamReader가 설정되지 않았을때 사용되는 DefaultStreamReader로 수신한 Stream을 
 * Logging한다.
 *     
 */
public class DefaultStreamReader implements StreamReader{
	
	/**
	 * Holds no per-call state, so one shared instance serves every request.
	 */
	private static DefaultStreamReader instance = null;
	
	public static DefaultStreamReader getInstance(){
		if (instance == null){
			instance = new DefaultStreamReader();
		}
		
		return instance;
	}

	/**
	 * identifier를 Log에 표시하고 Stream 내용을 Logging 하고 X2Map에 identifier키로
	 * 읽어 들인 내용을 저장한다. 읽어 들인 내용이 없으면 "No Data Input"을 저장한다.
	 * @param input HttpServletRequest 또는 소켓으로 부터 생성된 InputStream
	 * @param identifier X2Map에 저장할 키 값
	 * @param request X2Request Object
	 */
	public void read(InputStream input, String identifier, X2Request request) throws Exception {
		// Decodes with the platform default charset. The stream is not closed here and stays owned
		// by the caller.
		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String line = null;
		StringBuffer inputString = new StringBuffer();
		
		Log.debug(new StringBuilder("Start Logging for [").append(identifier).append("] with DefaultStreamReader").toString());
		while((line = reader.readLine()) != null){
			// readLine drops line terminators, so "a\nb" is stored as "ab".
			inputString.append(line);
			Log.debug(new StringBuilder("\t").append(line).toString());
		}
		Log.debug(new StringBuilder("Logging for [").append(identifier).append("] with DefaultStreamReader").toString());
		
		// An empty stream, or one holding only line breaks, stores the placeholder instead of "".
		if (inputString.length() == 0){
			inputString.append("No Data Input");
		}
		
		request.getX2Map().put(identifier, inputString.toString());
	}
}
