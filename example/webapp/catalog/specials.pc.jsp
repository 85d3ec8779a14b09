<%@ taglib prefix="x2" uri="http://norverio.co.kr/x2framework/tags" %>
<x2:partialCache><%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %></x2:partialCache>
<%-- built into the partial page cache: the parts outside x2:partialCache are rendered once, the
     parts inside run on every request served from the cache --%>
<%@ include file="/WEB-INF/jspf/top.jspf" %>
<h2>Today's specials</h2>
<p class="catalog">${x2map.catalog}</p>
<p class="build">Catalog build #${x2map.buildNo}</p>
<x2:partialCache><p class="live">Hello, ${empty x2map.name ? 'guest' : x2map.name}, served at <%= new java.util.Date() %></p></x2:partialCache>
<%@ include file="/WEB-INF/jspf/bottom.jspf" %>
