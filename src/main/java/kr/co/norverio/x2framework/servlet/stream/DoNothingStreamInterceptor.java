package kr.co.norverio.x2framework.servlet.stream;

import java.io.InputStream;
import java.io.OutputStream;

import kr.co.norverio.x2framework.datapath.X2Request;

/**
 * StreamReader 또는 StreamWriter가 등록되어 있지 않은 경우 사용되는, 아무 기능도 수행하지 않는
 * DoNothingStreamInterceptor 클래스로 StreamReader와 StreamWriter를 모두 구현한다. 
 * Stream으로 부터 데이터를 읽어 들이거나 스트림으로 데이터를 기록하지 않는다.
 *     
 */
public class DoNothingStreamInterceptor implements StreamReader, StreamWriter{
	
	/**
	 * Implementing both interfaces lets the factory return this one instance for either role.
	 */
	private static DoNothingStreamInterceptor instance = null;
	
	/**
	 * Input is never consumed and nothing is written, so the streams stay exactly as the caller
	 * passed them.
	 */
	public static DoNothingStreamInterceptor getInstance(){
		if (instance == null) {
			instance = new DoNothingStreamInterceptor();
		}
		
		return instance;
	}

	/**
	 * 해당 StreamReader가 없기 때문에 아무런 동작을 수행하지 않는다.
	 * @param input 입력 Stream 객체로 서버로 부터 전송된 InputStream을 나타낸다.
	 * @param identifier 사용안함
	 * @param request 사용안함
	 */
	public void read(InputStream input, String identifier, X2Request request) throws Exception { }

	/**
	 * 해당 StreamWriter가 없기 때문에 아무런 동작을 수행하지 않는다.
	 * @param output 출력 Stream 객체로 서버로 전송할 OutputStream을 나타낸다.
	 * @param identifier 사용안함
	 * @param request 사용안함
	 */
	public void write(OutputStream output, String identifier, X2Request request) throws Exception { }
}
