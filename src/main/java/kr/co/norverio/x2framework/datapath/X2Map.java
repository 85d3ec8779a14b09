package kr.co.norverio.x2framework.datapath;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.norverio.x2framework.config.AppConfig;

/**
 * The data of one request, shared by every node, actor, extension and template. Request
 * parameters are entries of the map itself; template variables live in a separate config map.
 */
public class X2Map<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = -5127389512361042117L;

	private Map<String, Object> configMap = new HashMap<String, Object>();
	private HttpServletRequest request;
	private HttpServletResponse response;
	private Map<String, Object> paramMap;

	private boolean actorExceptionThrown = false;
	private Throwable actorException;

	private List<String> pageCacheDependenceFiles = new ArrayList<String>();
	/**
	 * 0 until set; CacheControlNode reads 1 as rebuild and 2 as use the cache.
	 */
	private int pageCacheControl = 0;
	/**
	 * In seconds, 0 until set.
	 */
	private long pageCacheValidInterval = 0;

	/**
	 * Copies the map variables of x2config.xml into the config map.
	 */
	public void initialize() {
		configMap.putAll(AppConfig.getInstance().getMapConfig().getVariableMap());
	}

	public Map<String, Object> getConfigMap() {
		return configMap;
	}

	/**
	 * Puts each request parameter's first value into the map as a String, escaped for HTML when
	 * the security section asks for cross-site-scripting replacement.
	 */
	@SuppressWarnings("unchecked")
	public void setRequest(HttpServletRequest request) {
		this.request = request;
		boolean replaced = AppConfig.getInstance().getSecurityConfig().isCrossSiteScriptingReplaced();
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			String value = request.getParameter(name);
			if (replaced && value != null) {
				value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
						.replace("\"", "&quot;").replace("'", "&#39;");
			}
			put((K) name, (V) value);
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	@SuppressWarnings("unchecked")
	public void setParamMap(Map<String, Object> paramMap) {
		this.paramMap = paramMap;
		Iterator<Map.Entry<String, Object>> iter = paramMap.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			put((K) entry.getKey(), (V) entry.getValue());
		}
	}

	public Map<String, Object> getParamMap() {
		return paramMap;
	}

	/**
	 * The value as a String, or "" when the key is absent or its value is null.
	 */
	public String getString(String key) {
		Object value = get(key);
		return value == null ? "" : value.toString();
	}

	public boolean isActorExceptionThrown() {
		return actorExceptionThrown;
	}

	public void setActorExceptionThrown(boolean actorExceptionThrown) {
		this.actorExceptionThrown = actorExceptionThrown;
	}

	public Throwable getActorException() {
		return actorException;
	}

	public void setActorException(Throwable actorException) {
		this.actorException = actorException;
	}

	public void addPageCacheDependenceFile(String filename) {
		pageCacheDependenceFiles.add(filename);
	}

	public List<String> getPageCacheDependenceFiles() {
		return pageCacheDependenceFiles;
	}

	public int getPageCacheControl() {
		return pageCacheControl;
	}

	public void setPageCacheControl(int pageCacheControl) {
		this.pageCacheControl = pageCacheControl;
	}

	public long getPageCacheValidInterval() {
		return pageCacheValidInterval;
	}

	public void setPageCacheValidInterval(long pageCacheValidInterval) {
		this.pageCacheValidInterval = pageCacheValidInterval;
	}
}
