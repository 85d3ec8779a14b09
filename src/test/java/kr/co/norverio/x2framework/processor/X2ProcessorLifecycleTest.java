/*
 * Starts and stops X2Processor on a copied example home and reads that day's x2app log to see what
 * init and destroy wrote. One test swaps the startup extension's class name for a missing class
 * and expects init to throw an X2Exception caused by ClassNotFoundException. Another moves
 * x2config.xml aside and expects the missing-file message to appear exactly once in the log.
 */
package kr.co.norverio.x2framework.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import kr.co.norverio.x2framework.datapath.X2Message;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * X2Processor's init and destroy with the example application's extensions.
 */
public class X2ProcessorLifecycleTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ExampleHome home;

	@BeforeClass
	public static void copyHome() throws Exception {
		home = ExampleHome.copyTo(folder.getRoot());
	}

	@Test
	public void initDumpsTheConfigurationAndDestroyRunsTermApp() throws Exception {
		X2Processor processor = new X2Processor();
		processor.init(home.root.getPath());
		String log = home.log("x2app");
		assertTrue(log.contains("[Info] [map]"));
		assertTrue(log.contains("className: example.shop.EndOfRequestExtension"));
		assertTrue(log.contains("StartupExtension: update checkers started, every 5 seconds"));
		assertTrue(log.contains("x2app started"));

		processor.destroy();
		log = home.log("x2app");
		assertTrue(log.contains("ShutdownExtension: update checkers stopped"));
		assertTrue(log.contains("x2app stopped"));
	}

	@Test
	public void aFailingInitAppExtensionFailsInit() throws Exception {
		home.edit("x2config/x2config.xml", "example.shop.StartupExtension", "example.shop.MissingExtension");
		try {
			new X2Processor().init(home.root.getPath());
			fail();
		} catch (X2Exception e) {
			assertTrue(e.getCause() instanceof ClassNotFoundException);
		} finally {
			// Restored in finally because every test in this class shares the one copied home.
			home.edit("x2config/x2config.xml", "example.shop.MissingExtension", "example.shop.StartupExtension");
		}
	}

	@Test
	public void aMissingConfigFileIsLoggedOnceAndInitReturns() throws Exception {
		// The sections keep what was last loaded, so the good file is loaded first, whichever test ran before.
		X2Processor processor = new X2Processor();
		processor.init(home.root.getPath());
		processor.destroy();
		File config = home.file("x2config/x2config.xml");
		File aside = home.file("x2config/x2config.xml.aside");
		assertTrue(config.renameTo(aside));
		try {
			new X2Processor().init(home.root.getPath());
			// The expected log text is internal message M0002 followed by the config file's path.
			String missing = X2Message.getInstance().getInternalMessage("M0002") + config.getPath();
			String log = home.log("x2app");
			assertTrue(log.contains(missing));
			// Equal first and last positions mean the message occurs only once in the whole log.
			assertEquals(log.indexOf(missing), log.lastIndexOf(missing));
		} finally {
			// Asserted so that a failed rename back shows up here rather than in a later test that
			// needs the config file.
			assertTrue(aside.renameTo(config));
		}
	}
}
