/*
 * Runs the app under the eeApp configuration, which is set up before each test and deleted after
 * it. report publishes a report into the News week's folder, posts its metadata through the server
 * API and returns the home screen after a sync. It also keeps the document id so tests can read
 * the local database row and the server metadata. The tests cover the week-named folder tabs, page
 * links that either edit the report's title and lines or create a new document, and what a sync
 * sends back to the server.
 */
package com.zalvovo.app;

import android.webkit.WebView;
import android.widget.ListView;

import com.zalvovo.app.activities.MainFragmentActivity;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.persistance.model.Metadata;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static com.zalvovo.app.PraxisAppTest.follow;
import static com.zalvovo.app.PraxisAppTest.list;
import static com.zalvovo.app.PraxisAppTest.open;
import static com.zalvovo.app.PraxisAppTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The EE configuration: the shipped app.xml named appName="eeApp", delivered as appxml/app.xml.
 * Its folder tabs are weeks, and documents carry their title and lines as sbd:zalvovoTitle and
 * sbd:zalvovoLine1, 2 to and from the server and the pages.
 */
public class EeAppTest extends AppTest {

	/**
	 * Set by report; it is the key used with StaticMetadataDB.selectByNodeId and the server
	 * metadata endpoint.
	 */
	private String id;

	@Before
	public void eeConfiguration() throws Exception {
		// Swaps the appName value in the configuration before each test.
		PraxisAppTest.configure(server, "appName=\"zalvovo\"", "appName=\"eeApp\"");
	}

	@After
	public void dropConfiguration() {
		// Deleting the delivered app.xml means the next test starts without this configuration.
		new File(SystemInfo.getRootUrl(), "appxml/app.xml").delete();
	}

	/** The week the given number of weeks before the current one (Monday to Sunday), as its folder is named. */
	private static String week(int weeksBack) {
		// previousOrSame returns today when today is a Monday. A week from the 3rd to the 9th of
		// one month gives "3. - 9. <month>". A week that crosses months, from the 28th to the 3rd,
		// gives "28. <first month> - 3. <second month>".
		LocalDate from = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).minusWeeks(weeksBack), till = from.plusDays(6);
		// The English locale keeps month names independent of the device's locale.
		DateTimeFormatter month = DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH);
		return from.getDayOfMonth() + "." + (from.getMonth() == till.getMonth() ? "" : " " + month.format(from)) + " - " + till.getDayOfMonth() + ". "
				+ month.format(till);
	}

	/**
	 * The home screen after a sync that brought a report published in the week of the News tab,
	 * the first of the twelve root frames, so eleven weeks back.
	 */
	private MainFragmentActivity report() throws Exception {
		// The folder name contains raw spaces here, while the link tests encode them as %20.
		id = PraxisAppTest.publish("/news/" + week(11), "report.xml", "application/vnd.zalvovo.sam",
				"<sam layout=\"list\"><html title=\"Report\"><![CDATA[<p>Done</p>]]></html></sam>");
		// The title and the two lines are posted as sbd:title and an sbd:subtitle array; locally,
		// the subtitle later reads back as a JSON array string.
		AppDriver.api("POST", "/sync/1/metadata?id=" + id, "application/json",
				"{\"sbd:title\":\"Report\",\"sbd:subtitle\":[\"Site A\",\"Open\"],\"sbd:wbsElement\":\"W-7\",\"sbd:orderCode\":\"O-1\"}");
		return AppDriver.home(true).get();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Every list item is assumed to be a Metadata; any other item makes the cast throw.
			titles.add(((Metadata) list.getItemAtPosition(i)).getMetadataValue(Metadata.Item.TITLE));
		}
		return titles;
	}

	@Test
	public void folderTabsAreConsecutiveWeeksListingTheirWeeksDocuments() throws Exception {
		MainFragmentActivity main = report();
		List<String> screen = AppDriver.screen(main);
		// The whole screen dump is the failure message, so a wrong week label is visible in the
		// report.
		assertTrue(screen.toString(), screen.contains("tab: " + week(11) + " (selected)"));
		assertTrue(screen.contains("tab: " + week(10)));
		assertEquals(List.of("Report"), titles(list(main)));
		// started again from the launcher while the app still runs: the same week still lists it
		main = AppDriver.launch().get();
		assertEquals(List.of("Report"), titles(list(main)));
	}

	@Test
	public void pageLinksMapTheLinesToTheDocumentsSubtitles() throws Exception {
		MainFragmentActivity main = report();
		open(main, "Report");
		WebView page = page(main);
		// The week label has spaces, which must be percent-encoded to form a valid link.
		String folder = "/news/" + week(11).replace(" ", "%20");
		assertTrue(follow(page, "metadata://" + folder + "/report.xml?sbd%3AzalvovoLine2=Closed"));
		assertEquals("[\"Site A\",\"Closed\"]", StaticMetadataDB.selectByNodeId(main, id).getMetadataValue(Metadata.Item.SUBTITLE));

		// A sam link creates a new document in the same folder, with its title and lines taken
		// from the query.
		assertTrue(follow(page, "sam://" + folder + "/report.xml?sbd%3AzalvovoTitle=Follow-up&sbd%3AzalvovoLine1=Site%20B&sbd%3AzalvovoLine2=New&sbd%3AgoBack=true"));
		// The creation runs asynchronously, so the test polls up to ten seconds for the row count
		// it expects once the new document is stored.
		AppDriver.waitFor(() -> StaticMetadataDB.selectAll(main).size() == 7, 10000);
		Metadata followUp = null;
		for (Metadata metadata : StaticMetadataDB.selectAll(main)) {
			// The last row titled Follow-up wins. If none matches, followUp stays null and the
			// next line fails with an exception.
			followUp = "Follow-up".equals(metadata.getMetadataValue(Metadata.Item.TITLE)) ? metadata : followUp;
		}
		assertEquals("[\"Site B\",\"New\"]", followUp.getMetadataValue(Metadata.Item.SUBTITLE));
		assertFalse(followUp.metadataMap.containsKey("sbd:goBack"));
	}

	@Test
	public void changesUploadTitleLinesAndOrderFieldsButANewDocumentLeavesTheOrderFieldsOut() throws Exception {
		MainFragmentActivity main = report();
		open(main, "Report");
		String report = "/news/" + week(11).replace(" ", "%20") + "/report.xml";
		follow(page(main), "metadata://" + report + "?sbd%3AzalvovoLine2=Closed&sbd%3AwbsElement=W-8&sbd%3AorderCode=O-2");
		// The link creates a document and passes a wbsElement, which the server must not receive.
		follow(page(main), "sam://" + report + "?sbd%3AzalvovoTitle=Follow-up&sbd%3AwbsElement=W-9");
		AppDriver.sync(main);
		// After the sync, the report's fields are read under the zalvovo keys, even though it was
		// posted with sbd:title and sbd:subtitle.
		JSONObject changed = new JSONObject(AppDriver.api("GET", "/sync/1/metadata?id=" + id, null, null));
		assertEquals("Report", changed.getString("sbd:zalvovoTitle"));
		assertEquals("Site A", changed.getString("sbd:zalvovoLine1"));
		assertEquals("Closed", changed.getString("sbd:zalvovoLine2"));
		assertEquals("W-8", changed.getString("sbd:wbsElement"));
		assertEquals("O-2", changed.getString("sbd:orderCode"));
		JSONArray created = new JSONObject(AppDriver.api("GET", "/sync/1/delta", null, null)).getJSONArray("new");
		for (int i = 0; i < created.length(); i++) {
			// New documents are found in the delta's "new" list by a name ending in _report.xml.
			if (created.getJSONObject(i).getString("name").endsWith("_report.xml")) {
				JSONObject followUp = new JSONObject(AppDriver.api("GET", "/sync/1/metadata?id=" + created.getJSONObject(i).getString("id"), null, null));
				assertEquals("Follow-up", followUp.getString("sbd:title"));
				assertFalse(followUp.has("sbd:wbsElement"));
				return;
			}
		}
		// Reached only when no entry in the delta matched.
		throw new AssertionError("no new document on the server");
	}
}
