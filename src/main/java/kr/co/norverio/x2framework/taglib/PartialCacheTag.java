package kr.co.norverio.x2framework.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * JSP에서 partialCache tag의 body부분을 설정하기 위해 이 tag를 사용한다.
 * <p> &nbsp;&nbsp; Usage)
 *  <pre>
 *  &nbsp;   &lt;x2:partialCache>
 *  &nbsp;       JSP tags in here
 * &nbsp;   &lt;/x2:partialCache></pre>
 *      
 */
public class PartialCacheTag extends BodyTagSupport{
	private static final long serialVersionUID = 1L;

	public int doAfterBody() throws JspException{
		BodyContent bc = getBodyContent();
		String tagBody = bc.getString();
		// The body is cleared before reprinting, because print appends and the body would
		// otherwise be emitted twice.
		bc.clearBody();
		
		try{
			bc.print(tagBody);
			bc.writeOut(getPreviousOut());
		}catch(IOException e) {
			throw new JspException("Can't write to BodyContent");
		}
		
		// The body is evaluated once and passed to the enclosing writer unchanged.
		return SKIP_BODY;
	}	
}
