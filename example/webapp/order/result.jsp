<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Thank you, ${x2map.name}</h2>
<p class="summary">${x2map.summary} ${x2map.currency}</p>
<p class="shipping">Shipping is charged below 100.</p>
<%@ include file="/WEB-INF/jspf/confirm.jspf" %>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
