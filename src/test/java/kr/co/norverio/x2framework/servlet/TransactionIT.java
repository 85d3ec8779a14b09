/*
 * Drives the example's wish-list scenarios over HTTP and checks three outcomes. A plain post
 * commits its item. A post with rollback=yes is undone. An item added by a "-Open" request shows
 * in that request's own response but is gone from a later "-List" request. One helper runs these
 * checks against both the wish and wishmap scenarios. Another test rewrites the SQL map under
 * target/test-classes, polls the wishmap list until the changed query shows, then restores the
 * file.
 */
package kr.co.norverio.x2framework.servlet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.norverio.x2framework.processor.ExampleHome;

import org.junit.Test;

/**
 * The example's wish list scenarios on the JNDI (wish) and the iBATIS (wishmap) data source.
 */
public class TransactionIT {
	/**
	 * Returns the body from the wishes paragraph's opening tag up to its closing tag. If the
	 * paragraph is missing, the assertion fails with the whole body as its message.
	 */
	private static String wishes(Http response) {
		int start = response.body.indexOf("<p class=\"wishes\">");
		assertTrue(response.body, start >= 0);
		return response.body.substring(start, response.body.indexOf("</p>", start));
	}

	private static void commitRollbackAndRollbackOfWhatIsLeftOpen(String scenario) throws Exception {
		// A base-36 nanoTime suffix keeps each run's items apart from rows left by earlier runs,
		// so old data can neither satisfy nor spoil the checks.
		String mark = Long.toString(System.nanoTime(), 36);
		assertTrue(wishes(Http.postForm("/x2/" + scenario, "item=kept" + mark)).contains("kept" + mark));
		assertFalse(wishes(Http.postForm("/x2/" + scenario, "item=undone" + mark + "&rollback=yes")).contains("undone" + mark));

		// listed inside its open transaction, gone after the request
		assertTrue(wishes(Http.postForm("/x2/" + scenario + "-Open", "item=open" + mark)).contains("open" + mark));
		// This list request runs after the Open request has ended, so its item must be absent from
		// the list.
		String list = wishes(Http.get("/x2/" + scenario + "-List"));
		assertTrue(list.contains("kept" + mark));
		assertFalse(list.contains("undone" + mark));
		assertFalse(list.contains("open" + mark));
	}

	@Test
	public void jndiDataSourceCommitsAndRollsBack() throws Exception {
		commitRollbackAndRollbackOfWhatIsLeftOpen("wish");
		// The log line is checked only for the JNDI data source.
		assertTrue(ExampleHome.inPlace().log("x2shop").contains("A transaction left open at the end of the request was rolled back"));
	}

	@Test
	public void ibatisDataSourceCommitsAndRollsBack() throws Exception {
		commitRollbackAndRollbackOfWhatIsLeftOpen("wishmap");
	}

	@Test
	public void aChangedSqlMapFileRebuildsTheClient() throws Exception {
		// Long.toString in base 36 gives lower-case digits, so the upper-cased mark differs from
		// the stored one and shows that the rewritten query is in use.
		String mark = "lower" + Long.toString(System.nanoTime(), 36);
		Http.postForm("/x2/wishmap", "item=" + mark);
		File map = new File("target/test-classes/example/shop/sqlmap/Wish.xml");
		byte[] original = Files.readAllBytes(map.toPath());
		// The rewrite changes only how ITEM is selected, not what is stored, so restoring the file
		// brings back the lower-case text.
		String changed = new String(original, StandardCharsets.UTF_8).replace("SELECT ITEM", "SELECT UPPER(ITEM)");
		Files.write(map.toPath(), changed.getBytes(StandardCharsets.UTF_8));
		try {
			assertTrue(listedWithin(mark.toUpperCase()));
		} finally {
			// Restoring the original bytes in finally puts the map back even when the first wait
			// fails. The second wait then checks that the client was rebuilt again.
			Files.write(map.toPath(), original);
			assertTrue(listedWithin(mark));
		}
	}

	/**
	 * Whether the iBATIS list shows the text within 20 seconds; the update checker looks every
	 * updateCheckSeconds (5).
	 */
	private static boolean listedWithin(String text) throws Exception {
		// The loop makes up to 40 reads 500 ms apart, which is 20 seconds or four 5-second check
		// intervals. The read after the loop gives the result whether the loop ended early or ran
		// out.
		for (int i = 0; i < 40 && !wishes(Http.get("/x2/wishmap-List")).contains(text); i++) {
			Thread.sleep(500);
		}
		return wishes(Http.get("/x2/wishmap-List")).contains(text);
	}
}
