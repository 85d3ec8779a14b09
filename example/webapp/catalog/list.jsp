<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Catalog</h2>
<p class="catalog">${x2map.catalog}</p>
<p class="build">Catalog build #${x2map.buildNo}</p>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
