/*
 * Builds a config home in a temporary folder and points AppContext at it once. Each test then
 * rewrites x2config.xml and forces a reload before it reads AppConfig, X2Message or X2Map. All
 * tests share the singleton AppConfig and one file, so each writes the sections it relies on; as
 * everySectionIsRead shows, most sections left out return to their reset state.
 */
package kr.co.norverio.x2framework.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kr.co.norverio.x2framework.datapath.AppContext;
import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.datapath.X2Message;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads a small x2config.xml through AppConfig, the way the framework joins its sections.
 */
public class AppConfigTest {
	/**
	 * Created before setUpContext runs and deleted after the last test.
	 */
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	private static File configDir;
	/**
	 * Each write adds ten seconds, so the modification time always grows, even for two writes
	 * within the file system's timestamp resolution.
	 */
	private static long stamp = 1000000000000L;

	@BeforeClass
	public static void setUpContext() throws Exception {
		configDir = home.newFolder("x2config");
		// AppContext is set before anything reads AppConfig, with logs under the temporary root.
		AppContext.getInstance().setContextName("test");
		AppContext.getInstance().setDefaultConfigPath(configDir.getPath());
		AppContext.getInstance().setDefaultLogPath(home.getRoot().getPath() + "/x2log");
		new File(configDir, "messages").mkdirs();
		// The Korean file has only hello, which the missing-message check below relies on.
		write("messages/greet.properties", "hello=Hello\nwelcome=Welcome, %1$s\n");
		write("messages/greet-ko.properties", "hello=안녕하세요\n");
	}

	private static void write(String name, String text) throws Exception {
		File file = new File(configDir, name);
		// Written as UTF-8 to match charset="UTF-8" on the bundle.
		Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		out.write(text);
		out.close();
	}

	/** Writes x2config.xml with a new timestamp, so the next getter reloads it. */
	private static AppConfig config(String sections) throws Exception {
		write("x2config.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<x2config>\n" + sections + "</x2config>\n");
		new File(configDir, "x2config.xml").setLastModified(stamp += 10000);
		// The reload is forced here rather than waiting for an update checker.
		AppConfig.getInstance().checkUpdateAndLoad();
		return AppConfig.getInstance();
	}

	@Test
	public void everySectionIsRead() throws Exception {
		// Each section also has entries meant to be dropped: a classpath without a name, a JNDI
		// source without jndiName, an OTHER extension, an exception without a jsp, a reader
		// without a class, a bundle with an empty id and a variable without a value.
		AppConfig config = config("<start-node/><start-node type=\"pathinfo\"/>\n"
				+ "<logging debug=\"disabled\" info=\"enabled\"/>\n"
				+ "<hot-deploy enabled=\"true\"><classpaths><classpath name=\"/a\"/><classpath/><classpath name=\"/b\"/></classpaths></hot-deploy>\n"
				+ "<data-sources>\n"
				+ "  <data-source type=\"JNDI\" name=\"db\" transactionClassName=\"T\" jndiName=\"java:comp/env/jdbc/db\"/>\n"
				+ "  <data-source type=\"IBATIS\" name=\"map\" transactionClassName=\"S\" sqlMapConfig=\"cfg.xml\"/>\n"
				+ "  <data-source type=\"JNDI\" name=\"broken\"/>\n"
				+ "</data-sources>\n"
				+ "<extensions>\n"
				+ "  <extension type=\"INIT_APP\" className=\"a.Init\"/>\n"
				+ "  <extension type=\"TERM_APP\" className=\"a.Term\"/>\n"
				+ "  <extension type=\"PRE_PROC\" className=\"a.Pre\" enablerName=\"a.Enabler\"/>\n"
				+ "  <extension type=\"POST_PROC\" className=\"a.Post\"/>\n"
				+ "  <extension type=\"OTHER\" className=\"a.Other\"/>\n"
				+ "</extensions>\n"
				+ "<exceptions><exception jsp=\"error.jsp\"/><exception exception=\"java.io.IOException\" jsp=\"/io.jsp\"/><exception exception=\"x\"/></exceptions>\n"
				+ "<security><cross-site-scripting replaced=\"true\"/></security>\n"
				+ "<stream-interceptors>\n"
				+ "  <stream-readers enabled=\"true\"><stream-reader identifier=\"csv\" className=\"a.Reader\"/><stream-reader identifier=\"no-class\"/></stream-readers>\n"
				+ "  <stream-writers enabled=\"false\"><stream-writer identifier=\"csv\" className=\"a.Writer\"/></stream-writers>\n"
				+ "</stream-interceptors>\n"
				+ "<message-bundles lazy-Initialize=\"true\" internal-Language=\"en\"><bundle id=\"greet\" fileName=\"greet\" charset=\"UTF-8\"/><bundle id=\"\" fileName=\"x\"/></message-bundles>\n"
				+ "<map><variable name=\"title\" value=\"Shop\"/><variable name=\"year\" value=\"2026\"/><variable name=\"noValue\"/></map>\n");

		// The second start-node supplies the type.
		assertEquals("pathinfo", config.getStartNodeType());
		assertFalse(config.getLoggingConfig().isDebugLogEnabled());
		assertTrue(config.getLoggingConfig().isInfoLogEnabled());
		assertTrue(config.getHotDeployConfig().isEnabled());
		assertEquals("[/a, /b]", config.getHotDeployConfig().getClasspaths().toString());

		Map<Object, Object> dataSources = config.getDataSourcesConfig().getDataSourceMap();
		// Two, because "broken" has no jndiName.
		assertEquals(2, dataSources.size());
		assertEquals("java:comp/env/jdbc/db", ((DataSourceConfig) dataSources.get("db")).getJndiName());
		assertEquals("cfg.xml", ((DataSourceConfig) dataSources.get("map")).getSqlMapConfig());
		assertEquals("S", ((DataSourceConfig) dataSources.get("map")).getTransactionClassName());

		ExtensionsConfig extensions = config.getExtensionsConfig();
		assertEquals("[a.Init]", extensions.getInitAppExtensionList().toString());
		assertEquals("[a.Term]", extensions.getTermAppExtensionList().toString());
		assertEquals("a.Enabler", extensions.getPreProcExtensionList().get(0).getEnablerName());
		// An extension without enablerName keeps null.
		assertEquals(null, extensions.getPostProcExtensionList().get(0).getEnablerName());

		assertEquals(2, config.getExceptionsConfig().getExceptionList().size());
		// The exception without a class name defaults to java.lang.Throwable; the one without a
		// jsp is gone.
		assertEquals("java.lang.Throwable", config.getExceptionsConfig().getExceptionList().get(0).getException());
		assertTrue(config.getSecurityConfig().isCrossSiteScriptingReplaced());
		assertEquals("a.Reader", config.getStreamInterceptorConfig().getStreamReaderMap().get("csv").getClassName());
		assertEquals(1, config.getStreamInterceptorConfig().getStreamReaderMap().size());
		// The writers are disabled, so the listed writer is not kept.
		assertEquals(0, config.getStreamInterceptorConfig().getStreamWriterMap().size());
		assertEquals("[greet]", config.getMessageBundleConfig().getBundleMap().keySet().toString());
		assertEquals("en", config.getMessageBundleConfig().getInternalLanguage());
		// The LinkedHashMap keeps document order, and noValue is skipped.
		assertEquals("{title=Shop, year=2026}", config.getMapConfig().getVariableMap().toString());

		// a reload without the sections resets those that reset, and keeps the start-node type
		config = config("<logging/>\n");
		// A logging element without attributes enables debug.
		assertTrue(config.getLoggingConfig().isDebugLogEnabled());
		// The start-node type survives a reload that lacks start-node.
		assertEquals("pathinfo", config.getStartNodeType());
		assertTrue(config.getMapConfig().getVariableMap().isEmpty());
		assertFalse(config.getSecurityConfig().isCrossSiteScriptingReplaced());
	}

	@Test
	public void internalMessagesFollowTheInternalLanguage() throws Exception {
		config("<message-bundles internal-Language=\"en\"/>\n");
		// The same key gives English or Korean text, following only internal-Language.
		assertEquals("Scenario not found: ", X2Message.getInstance().getInternalMessage("M0013"));
		assertEquals(" started", X2Message.getInstance().getInternalMessage("M0011"));
		config("<message-bundles internal-Language=\"ko\"/>\n");
		assertEquals("시나리오를 찾을 수 없습니다: ", X2Message.getInstance().getInternalMessage("M0013"));
	}

	@Test
	public void userBundleGivesDefaultLanguageAndFormattedMessages() throws Exception {
		// No default-language is set, so a lookup without a language reads the base file.
		config("<message-bundles lazy-Initialize=\"true\"><bundle id=\"greet\" fileName=\"greet\" charset=\"UTF-8\"/></message-bundles>\n");
		X2Message message = X2Message.getInstance();
		assertEquals("Hello", message.getMessage("greet", "hello"));
		assertEquals("안녕하세요", message.getMessage("greet", "hello", "ko"));
		assertEquals("Welcome, Kim", message.formatMessage("greet", "welcome", new Object[] {"Kim"}));
		// The Korean file lacks welcome and there is no fallback to the base file; a marker string
		// comes back instead of an exception.
		assertEquals("No Such Message Found[id=greet,language=ko, key=welcome]", message.getMessage("greet", "welcome", "ko"));
		assertEquals("No Such Message Bundle Found[id=nothing]", message.getMessage("nothing", "hello"));
	}

	@Test
	public void x2MapGivesRequestParameters() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		// The value holds all five characters that setRequest escapes.
		params.put("name", "<b>\"Tom\" & 'Jerry'</b>");

		config("<security><cross-site-scripting replaced=\"false\"/></security>\n");
		X2Map<String, Object> x2map = new X2Map<String, Object>();
		x2map.setRequest(request(params));
		assertEquals("<b>\"Tom\" & 'Jerry'</b>", x2map.getString("name"));
		// An absent parameter reads as "".
		assertEquals("", x2map.getString("absent"));

		config("<security><cross-site-scripting replaced=\"true\"/></security>\n");
		// setRequest reads the security setting on each call, so a fresh map picks up the reloaded
		// value.
		x2map = new X2Map<String, Object>();
		x2map.setRequest(request(params));
		// '&' is replaced first, so the '&' of "&lt;" is not escaped twice.
		assertEquals("&lt;b&gt;&quot;Tom&quot; &amp; &#39;Jerry&#39;&lt;/b&gt;", x2map.getString("name"));
	}

	/**
	 * A dynamic proxy answers getParameterNames and getParameter from params; every other method
	 * returns null.
	 */
	private static HttpServletRequest request(final Map<String, String> params) {
		return (HttpServletRequest) Proxy.newProxyInstance(AppConfigTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
					if (method.getName().equals("getParameterNames")) {
						// A fresh enumeration is made on each call, so repeated reads start from
						// the first name.
						return Collections.enumeration(params.keySet());
					}
					if (method.getName().equals("getParameter")) {
						return params.get(args[0]);
					}
					return null;
				});
	}
}
