package kr.co.norverio.x2framework.servlet.stream;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import kr.co.norverio.x2framework.datapath.X2Request;

/**
 * 별도의 StreamWriter가 설정되지 않았을때 사용되는 DefaultStreamWriter로 X2Map에 저장되어
 * 있는 identifier 키로 된 데이터를 Stream에 출력한다.
 *      
 */
public class DefaultStreamWriter implements StreamWriter{

	/**
	 * Holds no per-call state, so one shared instance is reused for every call.
	 */
	private static DefaultStreamWriter instance = null;
	
	public static DefaultStreamWriter getInstance(){
		if(instance == null){
			instance = new DefaultStreamWriter();
		}
		
		return instance;
	}

	/**
	 * identifier키로 X2Map에 저장된 데이터를 출력한다.
	 * @param output 데이터를 출력할 OutputStream
	 * @param identifier X2Map에 저장되어 있는 키값
	 * @param request X2Request Object
	 */
	public void write(OutputStream output, String identifier, X2Request request) throws Exception {
		String result = request.getX2Map().getString(identifier);
		// Encodes with the platform default charset.
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(output));
		writer.write(result);
		// Flushed but not closed, so the caller's output stream stays open for further writes.
		writer.flush();
	}
}
