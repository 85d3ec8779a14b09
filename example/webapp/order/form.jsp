<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Order</h2>
<form method="post" action="${pageContext.request.contextPath}/x2/order">
	<p>Name <input name="name"></p>
	<p>Item <select name="item"><option>apple</option><option>book</option><option>pen</option><option>kiwi</option></select>
		Quantity <input name="quantity" value="1" size="3"></p>
	<p>Member <select name="member"><option>silver</option><option>gold</option></select>
		Language <select name="lang"><option value="">default</option><option>en</option><option>ko</option></select></p>
	<p><button>Order</button></p>
</form>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
