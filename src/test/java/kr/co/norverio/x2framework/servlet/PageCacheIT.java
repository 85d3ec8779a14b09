/*
 * Requests the catalog scenario from the example running in Jetty and checks the page cache files
 * it leaves under example/webapp/x2pages/pagecache. The build number printed in each page tells a
 * freshly built page from a served copy. The x2shop-timing log, read from the example's own home,
 * shows which nodes ran. Each test first deletes the cache files it looks at, so it starts with no
 * cached page.
 */
package kr.co.norverio.x2framework.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.norverio.x2framework.processor.ExampleHome;

import org.junit.Test;

/**
 * The example's catalog scenario from a full (catalog) and a partial (catalog-Partial) page cache.
 */
public class PageCacheIT {
	private static File pageCache = new File("example/webapp/x2pages/pagecache");
	private static ExampleHome home = ExampleHome.inPlace();

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Takes the first "Catalog build #" number in the page; when the number is missing, the assert
	 * prints the whole page.
	 */
	private static String buildNo(String page) {
		Matcher build = Pattern.compile("Catalog build #(\\d+)").matcher(page);
		assertTrue(page, build.find());
		return build.group(1);
	}

	/**
	 * Deletes children first because File.delete removes only empty directories; a file that does
	 * not exist is passed over with no error.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}

	@Test
	public void fullCacheIsBuiltServedAndRebuilt() throws Exception {
		File cached = new File(pageCache, "catalog-Start.htm");
		delete(cached);
		delete(new File(pageCache, "catalog-Start"));

		assertEquals(200, Http.get("/x2/catalog").status);
		String build = buildNo(read(cached));
		// The log's length before the second request lets the next lines check only the text that
		// request added.
		String timing = home.log("x2shop-timing");
		assertTrue(Http.get("/x2/catalog").body.contains("Catalog build #" + build));
		String nodes = home.log("x2shop-timing").substring(timing.length());
		assertTrue(nodes.contains("\tUse pagecache"));
		assertFalse(nodes.contains("CatalogActor"));

		// The query string is cached as its own file, sort=price.htm, inside the single directory
		// created under catalog-Start.
		Http.get("/x2/catalog?sort=price");
		File[] buckets = new File(pageCache, "catalog-Start").listFiles();
		assertEquals(1, buckets.length);
		assertTrue(new File(buckets[0], "sort=price.htm").exists());

		// older than the scenario's 60 seconds
		cached.setLastModified(System.currentTimeMillis() - 3600 * 1000);
		Http.get("/x2/catalog");
		String rebuilt = buildNo(read(cached));
		assertNotEquals(build, rebuilt);

		File scenario = home.file("x2scenario/catalog.x2");
		long modified = scenario.lastModified();
		// Moving the scenario's time past the cached page's time is expected to cause a rebuild;
		// the original time is put back in finally.
		scenario.setLastModified(System.currentTimeMillis() + 1000);
		try {
			Http.get("/x2/catalog");
			assertNotEquals(rebuilt, buildNo(read(cached)));
		} finally {
			scenario.setLastModified(modified);
		}
	}

	@Test
	public void partialCacheKeepsTheTagBodyLive() throws Exception {
		File cached = new File(pageCache, "catalog-Partial.jsp");
		delete(cached);

		assertTrue(Http.postForm("/x2/catalog-Partial", "name=Kim").body.contains("Hello, Kim"));
		String page = read(cached);
		// The cached file keeps the EL expression and the scriptlet as source, so the greeting is
		// filled in on each request while the catalog part keeps the first build number.
		assertTrue(page.contains("Hello, ${empty x2map.name ? 'guest' : x2map.name}, served at <%= new java.util.Date() %>"));
		Http response = Http.postForm("/x2/catalog-Partial", "name=Lee");
		assertTrue(response.body.contains("Catalog build #" + buildNo(page)));
		assertTrue(response.body.contains("Hello, Lee, served at "));
	}

	@Test
	public void anActorErrorFailsTheBuildAndTheRequestFallsBackToTheScenario() throws Exception {
		// X2CacheControl=Create asks for a build; with an unknown sort the actor fails, the
		// response is 500, and no sort=bogus.htm file may be left behind.
		Http build = Http.get("/x2/catalog?sort=bogus&X2CacheControl=Create");
		assertEquals(500, build.status);
		assertTrue(build.body.contains("An actor failed while the page cache was being created"));

		assertTrue(Http.get("/x2/catalog?sort=bogus").body.contains("Unknown sort order: bogus"));
		assertFalse(pageCache.exists() && Files.walk(pageCache.toPath()).anyMatch(path -> path.endsWith("sort=bogus.htm")));
	}
}
