package kr.co.norverio.x2framework.servlet.stream;

import java.io.OutputStream;

import kr.co.norverio.x2framework.datapath.X2Request;

/**
 * FrontController에서 포워딩 처리시 stream data를 처리하고자 하는 개발자를 위해 
 * StreamWriter 인터페이스를 제공한다.
 *   
 */
public interface StreamWriter {
	
	/**
	 * 개발자가 정의된 부분에 따라서 데이터를 Stream Data로 기록한다.
	 * @param output HttpServletRequest 또는 소켓으로 부터 생성된 OutputStream
	 * @param identifier StreamWriter를 설정할때 정해진 Class의 write() 메소드를 호출할때
	 * 넘어올 identifier 값으로 stream data로 기록될 데이터를 X2Map에서 추출할때 쓰이는 키값
	 * @param request X2Request Object
	 * @throws Exception
	 */
	public void write(OutputStream output, String identifier, X2Request request) throws Exception;
}
