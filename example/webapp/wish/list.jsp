<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Wish list (${x2map.dataSource})</h2>
<p class="wishes">${x2map.wishes}</p>
<form method="post" action="${pageContext.request.contextPath}/x2/${x2map.getConfigMap().X2ScenarioName}">
	<p>Item <input name="item">
		<label><input type="checkbox" name="rollback" value="yes"> roll back</label>
		<button>Add</button></p>
</form>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
