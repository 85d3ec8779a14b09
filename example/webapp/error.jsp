<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Sorry, something went wrong</h2>
<p class="message">${x2map.X2Exception}</p>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
