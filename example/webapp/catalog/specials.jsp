<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Today's specials</h2>
<p class="catalog">${x2map.catalog}</p>
<p class="build">Catalog build #${x2map.buildNo}</p>
<p class="live">Hello, ${empty x2map.name ? 'guest' : x2map.name}, served at <%= new java.util.Date() %></p>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
