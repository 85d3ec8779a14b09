<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Please check your order</h2>
<p class="message">${x2map.Message}</p>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
