package kr.co.norverio.x2framework.scenario.node;

/**
 * 부분 페이지 캐시를 파일로 쓸 때 발생하는 예외
 *
 */
public class PageCacheWritingException extends Exception {
	/**
	 * Checked exception that only has a default constructor.
	 */
	private static final long serialVersionUID = 3568146315181487386L;
}
