/*
 * Checks that an actor, and the manager it fetches through ManagerFactory, are loaded from a class
 * directory outside the JVM's class path and replaced when their class files change. The test
 * copies the example home, switches hot deploy on with that directory as its only class path, and
 * points the price scenario at hot.HotActor. It then compiles two generated sources into the
 * directory with the system Java compiler. It runs the price scenario once for v1, recompiles as
 * v2 with a later file time, and runs it again on the same processor.
 */
package kr.co.norverio.x2framework.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.tools.ToolProvider;

import kr.co.norverio.x2framework.datapath.X2Map;
import kr.co.norverio.x2framework.datapath.X2Param;
import kr.co.norverio.x2framework.scenario.Actor;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An actor and a manager loaded from a hot-deploy class path that is not on the JVM's class path,
 * and reloaded when their class files change.
 */
public class HotDeployTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Output directory for the compiled classes and also the hot-deploy class path entry; the test
	 * sets it before calling compile, which would otherwise hit a null path.
	 */
	private static File classes;

	/**
	 * Compiles both classes; modified is the time their class files then carry.
	 */
	private static void compile(String version, long modified) throws Exception {
		// Sources sit under src/hot so that package hot matches its directory; both files are
		// rewritten on each call, so the v2 call replaces the v1 text.
		File sources = new File(folder.getRoot(), "src/hot");
		sources.mkdirs();
		File actor = new File(sources, "HotActor.java");
		Files.write(actor.toPath(), ("package hot;\n"
				+ "public class HotActor extends kr.co.norverio.x2framework.scenario.Actor {\n"
				+ "  public void execute(kr.co.norverio.x2framework.datapath.X2Map<String, Object> data) throws Exception {\n"
				+ "    data.put(\"actor\", \"actor " + version + "\");\n"
				+ "    data.put(\"manager\", kr.co.norverio.x2framework.scenario.ManagerFactory.getInstance().getManager(\"hot.HotManager\").toString());\n"
				+ "  }\n}\n").getBytes(StandardCharsets.UTF_8));
		File manager = new File(sources, "HotManager.java");
		Files.write(manager.toPath(), ("package hot;\n"
				+ "public class HotManager {\n"
				+ "  public static HotManager getInstance() { return new HotManager(); }\n"
				+ "  public String toString() { return \"manager " + version + "\"; }\n}\n").getBytes(StandardCharsets.UTF_8));
		// The compiler sees only the location holding Actor and the one holding the servlet API;
		// location resolves each from the class's code source.
		String classpath = location(Actor.class) + File.pathSeparator + location(HttpServletRequest.class);
		// A return of 0 means the compile succeeded; -d writes hot/HotActor.class and
		// hot/HotManager.class under classes, and the lines below then stamp those two files.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(),
				"-cp", classpath, actor.getPath(), manager.getPath()));
		// Setting the times after compiling puts the file time under the test's control: a minute
		// in the past for v1 and five seconds in the future for v2.
		assertTrue(new File(classes, "hot/HotActor.class").setLastModified(modified));
		assertTrue(new File(classes, "hot/HotManager.class").setLastModified(modified));
	}

	private static String location(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	public void actorsAndManagersReloadFromTheHotDeployClassPath() throws Exception {
		ExampleHome home = ExampleHome.copyTo(folder.newFolder("home"));
		classes = folder.newFolder("classes");
		home.edit("x2config/x2config.xml", "<hot-deploy enabled=\"false\"/>",
				"<hot-deploy enabled=\"true\"><classpaths><classpath name=\"" + classes.getPath() + "\"/></classpaths></hot-deploy>");
		home.edit("x2scenario/price.x2", "example.shop.PriceActor", "hot.HotActor");
		compile("v1", System.currentTimeMillis() - 60000);

		// One processor serves both runs, so the second run can only see v2 by reloading the
		// classes it already loaded.
		X2Processor processor = new X2Processor();
		processor.init(home.root.getPath());
		try {
			X2Param param = new X2Param("price");
			X2Map<String, Object> result = processor.execute(param);
			assertEquals("actor v1", result.get("actor"));
			assertEquals("manager v1", result.get("manager"));

			// the reload compares the file's time with the time the class was loaded
			compile("v2", System.currentTimeMillis() + 5000);
			result = processor.execute(param);
			assertEquals("actor v2", result.get("actor"));
			assertEquals("manager v2", result.get("manager"));
		} finally {
			processor.destroy();
		}
	}
}
