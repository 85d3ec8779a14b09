<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Order ${x2map.orderNo} is confirmed</h2>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
