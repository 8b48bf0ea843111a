/*
 * Tests the Manage tab's FAQ button and FAQListActivity, starting each test on the Manage tab
 * reached through ManageFlow helpers. openFAQ sends a touch-down and touch-up pair to the button
 * and checks that the FAQ screen opened. faqs() reads back each group's question with its first
 * child's answer. WebServerStub.setAnswering switches the FAQ server on or off, and the @After
 * method switches it back on so a test that takes the server down leaves the next test unaffected.
 */
package com.norrozo.ui.manage;

import static com.norrozo.ui.manage.ManageFlow.*;
import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lps.norrozo.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.parser.ParseManager;
import com.norrozo.ui.FAQListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Phone;
import stubs.host.WebServerStub;

/** The Manage tab's FAQ button and FAQListActivity against the FAQ web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FAQTest {
	private ApplicationData appData;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
		toManageTab();
		press("No thanks");
		appData = ApplicationData.getSharedInstance();
	}

	@After
	public void serverUp() {
		WebServerStub.setAnswering(true);
	}

	/** Presses and releases the tab's FAQ button. */
	private static void openFAQ() {
		View button = Phone.top().findViewById(R.id.btnFAQ);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Both events share the same timestamps and land at point 5,5 inside the button; each
			// one is recycled after dispatch.
			MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0);
			button.dispatchTouchEvent(event);
			event.recycle();
		}
		Phone.settle();
		assertTrue(Phone.top() instanceof FAQListActivity);
	}

	/** Each shown question followed by its answer. */
	private static List<String> faqs() {
		ExpandableListView list = (ExpandableListView) Phone.top().findViewById(R.id.expandableListView);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> shown = new ArrayList<>();
		// A null adapter gives an empty list; only child 0 of each group is read as its answer.
		for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++)
			shown.add(((TextView) adapter.getGroupView(i, false, null, list).findViewById(R.id.txtQuestion)).getText() + " / "
					+ ((TextView) adapter.getChildView(i, 0, true, null, list).findViewById(R.id.txtAnswer)).getText());
		return shown;
	}

	@Test
	public void firstOpenFetchesAndStoresTheFAQsAndSearchFiltersThem() {
		openFAQ();
		assertEquals(2, appData.getFAQVersion());
		// Six entries are stored while four are shown; the next test shows the list narrowed to
		// the app's language.
		assertEquals(6, appData.getFaqs().size());
		// A newer version without its list, or with a malformed entry, keeps the stored FAQs and version.
		for (String answer : new String[] { "{\"code\":1,\"version\":\"3\"}", "{\"code\":1,\"version\":\"3\",\"faqlist\":"
				+ "[{\"faqID\":7,\"language\":\"en\",\"question\":\"Q\",\"answer\":\"A\"},{\"faqID\":8}]}" }) {
			// parseFAQResponse is called directly, without the network, so only the parsing rules
			// decide whether the stored FAQs change.
			ParseManager.parseFAQResponse(answer);
			assertEquals(2, appData.getFAQVersion());
			assertEquals(6, appData.getFaqs().size());
		}
		List<String> shown = faqs();
		assertEquals(4, shown.size());
		assertEquals("How are duplicate contacts found? / Contacts count as duplicates when they share a name, a phone number "
				+ "or an email address. The Manage tab lists each kind.", shown.get(0));

		((SearchView) Phone.top().findViewById(R.id.search)).setQuery("vcf", false);
		Phone.settle();
		assertEquals(1, faqs().size());
		assertTrue(faqs().get(0).startsWith("How do I back up my contacts?"));
	}

	@Test
	public void questionsComeInTheAppLanguageOrEnglishFromTheStore() {
		// The language is set before opening, so the screen shows only the two German entries.
		appData.setAppLanguage("de");
		openFAQ();
		assertEquals(Arrays.asList("Wie werden doppelte Kontakte gefunden? / Kontakte gelten als doppelt, wenn Name, Telefonnummer "
				+ "oder E-Mail-Adresse gleich sind.", "Wie sichere ich meine Kontakte? / Auf dem Tab Sicherung Export wählen. "
				+ "Die Kontakte werden in eine VCF-Datei geschrieben."), faqs());
		Phone.back();

		// Stored from the first open: shown again with the server down; no French ones, so English.
		WebServerStub.setAnswering(false);
		appData.setAppLanguage("fr");
		openFAQ();
		// With no French entries stored, the four English ones are shown.
		assertEquals(4, faqs().size());
		assertTrue(faqs().get(0).startsWith("How are duplicate contacts found?"));
	}

	@Test
	public void serverDownGivesTheErrorAlertAndRefreshAsksAgain() {
		WebServerStub.setAnswering(false);
		openFAQ();
		assertTrue(Phone.screenText().contains("Could not reach the server."));
		// With the server down and nothing stored yet, the list stays empty.
		assertEquals(0, faqs().size());
		press("OK");

		WebServerStub.setAnswering(true);
		menu(R.id.action_refresh);
		// With the server answering again, the refresh item fetches the list, and the four English
		// entries appear.
		assertEquals(4, faqs().size());
	}
}
