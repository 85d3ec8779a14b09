package kr.co.norverio.x2framework.servlet.stream;

import java.io.InputStream;

import kr.co.norverio.x2framework.datapath.X2Request;

/**
 * FrontController로 다중건 관리 데이터와 같은 stream data를 수신할 경우
 * 개발자는 원하는 stream data를 읽는 부분을 정의하고자 할때 인터페이스를 상속받아 
 * 정의한다.
 *        
 */
public interface StreamReader {
	
	/**
	 * 개발자가 정의된 부분에 따라서 Stream Data로부터 읽어 들인 데이터를 처리한다.
	 * @param input HttpServletRequest 또는 소켓으로 부터 생성된 InputStream
	 * @param identifier StreamReader를 설정할때 정해진 Class의 read() 메소드를 호출할때
	 * 넘어올 identifier 값으로 stream data를 식별
	 * @param request X2Request Object
	 * @throws Exception
	 */
    public void read(InputStream input, String identifier, X2Request request) throws Exception;

}
