<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Confirm your order</h2>
<p class="message">${x2map.Message}</p>
<%@ include file="/WEB-INF/jspf/confirm.jspf" %>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
