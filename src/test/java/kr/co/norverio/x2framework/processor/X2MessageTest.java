/*
 * Tests X2Message lookups against the example's shop bundle, with one X2Processor initialized on a
 * copied home for the whole class and destroyed afterwards. Before init, the update-check interval
 * in x2config.xml is cut from 5 seconds to 1 so that the bundle-file test waits less. loadedAtInit
 * records whether the ko bundle was loaded right after init, before any test asks for a message.
 * The lazy-loading test depends on that snapshot because JUnit does not fix the order of the
 * tests.
 */
package kr.co.norverio.x2framework.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import kr.co.norverio.x2framework.config.AppConfig;
import kr.co.norverio.x2framework.datapath.X2Message;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example's "shop" message bundle, as X2Processor's configuration loads it.
 */
public class X2MessageTest {
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ExampleHome home;
	private static X2Processor processor = new X2Processor();
	private static X2Message message = X2Message.getInstance();
	private static boolean loadedAtInit;

	@BeforeClass
	public static void init() throws Exception {
		home = ExampleHome.copyTo(folder.getRoot());
		home.edit("x2config/x2config.xml", "\"updateCheckSeconds\" value=\"5\"", "\"updateCheckSeconds\" value=\"1\"");
		processor.init(home.root.getPath());
		loadedAtInit = message.checkTargetedLanguageLoaded("shop", "ko");
	}

	@AfterClass
	public static void destroy() {
		processor.destroy();
	}

	@Test
	public void messagesByDefaultAndGivenLanguage() {
		assertEquals("Welcome to the shop", message.getMessage("shop", "greeting"));
		assertEquals("상점에 오신 것을 환영합니다", message.getMessage("shop", "greeting", "ko"));
		assertEquals("pen x 2 = 10", message.formatMessage("shop", "order.summary", "en", new Object[] {"pen", 2, 10}));
		// A missing key and a missing language each come back as a descriptive string rather than
		// as an exception.
		assertEquals("No Such Message Found[id=shop,language=ko, key=nothing]", message.getMessage("shop", "nothing", "ko"));
		assertEquals("No Such Message Bundle Language Found[id=shop,language=fr]", message.getMessage("shop", "greeting", "fr"));
	}

	@Test
	public void lazyBundlesLoadOnFirstUseAndEagerOnesAtLoad() throws Exception {
		assertFalse(loadedAtInit);
		message.getMessage("shop", "greeting", "ko");
		assertTrue(message.checkTargetedLanguageLoaded("shop", "ko"));

		// Turns lazy loading off and adds a bundle with id eager over the same shop files.
		// checkUpdateAndLoad is then called directly instead of waiting for the update checker,
		// and both languages must already be loaded.
		home.edit("x2config/x2config.xml", "<message-bundles lazy-Initialize=\"true\" internal-Language=\"en\">",
				"<message-bundles lazy-Initialize=\"false\"><bundle id=\"eager\" fileName=\"shop\" charset=\"UTF-8\"/>");
		try {
			AppConfig.getInstance().checkUpdateAndLoad();
			assertTrue(message.checkTargetedLanguageLoaded("eager", "ko"));
			assertTrue(message.checkTargetedLanguageLoaded("eager", "en"));
		} finally {
			// Puts the original element back so later tests see the lazy configuration; edit
			// asserts that the text is present, so this step fails if the first edit never
			// happened.
			home.edit("x2config/x2config.xml", "<message-bundles lazy-Initialize=\"false\"><bundle id=\"eager\" fileName=\"shop\" charset=\"UTF-8\"/>",
					"<message-bundles lazy-Initialize=\"true\" internal-Language=\"en\">");
		}
	}

	@Test
	public void aChangedBundleFileIsReadAgainByTheUpdateChecker() throws Exception {
		assertEquals("We do not sell this item: %1$s", message.getRawMessage("shop", "unknown.item", "en"));
		Thread.sleep(50);
		home.edit("x2config/messages/shop-en.properties", "We do not sell", "Sorry, we do not sell");
		home.file("x2config/messages/shop-en.properties").setLastModified(System.currentTimeMillis());
		// Polls up to 50 times at 100 ms, about 5 seconds, for the 1-second update checker to
		// reread the file; if it never does, the assert below reports the old text.
		for (int i = 0; i < 50 && message.getRawMessage("shop", "unknown.item", "en").startsWith("We"); i++) {
			Thread.sleep(100);
		}
		assertEquals("Sorry, we do not sell this item: kiwi", message.formatMessage("shop", "unknown.item", "en", new Object[] {"kiwi"}));
	}
}
