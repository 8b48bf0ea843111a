/*
 * Follows a group from a Manage screen into MergeContactActivity and checks what a merge leaves
 * behind on that screen, in the contacts and merged lists, and on the Manage counts. Each test
 * calls openOption first: it fills the main and appData fields and opens the chosen option's
 * screen. The other steps come from ManageFlow, and the extra contacts are added before openOption
 * so they are part of the first read. One test drags a row in the merge screen with synthetic
 * touch events to reorder the preview.
 */
package com.norrozo.ui.manage;

import static com.norrozo.ui.manage.ManageFlow.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lps.norrozo.R;
import com.norrozo.data.ApplicationData;
import com.norrozo.data.Contact;
import com.norrozo.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Phone;

/** From a screen's group to the merge screen, the save of one merge, merge-all and Inside Duplicacy. */
@RunWith(RobolectricTestRunner.class)
public class MergeTest {
	/**
	 * Null until openOption sets it; the tests read it only after that call.
	 */
	private ApplicationData appData;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	/** The Manage tab with "All" accounts, the backup prompt declined, then the option row tapped. */
	private void openOption(int row) {
		main = toManageTab();
		press("No thanks");
		appData = ApplicationData.getSharedInstance();
		tapRow((ListView) main.findViewById(R.id.manageOptionsList), row);
	}

	@Test
	public void groupOpensMergeScreenWhereDraggingReordersThePreview() {
		// Row 3 opens the duplicate-emails screen, and tapping its group 0 opens the merge screen.
		openOption(3);
		tapRow(R.id.duplicateEmailList, 0);
		assertTrue(Phone.top() instanceof MergeContactActivity);
		assertEquals(Arrays.asList("C Carla M", "C Carla Mendes"), rows(R.id.selectedContactsList));
		// The first row of the preview list is the contact that leads the merge.
		assertEquals("C Carla M", rows(R.id.mergeContactList).get(0));

		// Carla M's row is dragged by its handle below Carla Mendes: Carla Mendes now leads the merge.
		ListView list = (ListView) Phone.top().findViewById(R.id.selectedContactsList);
		View handle = list.getChildAt(0).findViewById(R.id.icon);
		View target = list.getChildAt(1);
		// The handle's position is relative to its row and the row's position is relative to the
		// list, so both offsets are added and the centre is taken; a handle at left 8, width 48,
		// in a row at left 0 gives x = 8 + 0 + 24 = 32.
		int x = handle.getLeft() + list.getChildAt(0).getLeft() + handle.getWidth() / 2;
		int y = handle.getTop() + list.getChildAt(0).getTop() + handle.getHeight() / 2;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		// The release lands on the centre of the second row with no move events in between, so the
		// reorder must come from the down and up events alone.
		touch(list, MotionEvent.ACTION_UP, x, target.getTop() + target.getHeight() / 2);
		Phone.settle();
		assertEquals(Arrays.asList("C Carla Mendes", "C Carla M"), rows(R.id.selectedContactsList));
		assertEquals("C Carla Mendes", rows(R.id.mergeContactList).get(0));
	}

	private static void touch(View view, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// Recycled once dispatch returns; the event must not be used after this line.
		event.recycle();
	}

	@Test
	public void savingTheMergeMovesItFromTheScreenToContactsAndMergedTabs() {
		openOption(3);
		// Copies the first group's contacts before the merge, so the later comparison does not see
		// any change the merge makes to the map's list.
		List<Contact> sources = new ArrayList<>(appData.getHashMap().values().iterator().next());
		tapRow(R.id.duplicateEmailList, 0);
		// The merge screen's merge action needs no confirmation, and the flow ends back on the
		// duplicate-emails screen.
		menu(R.id.action_merge);

		assertTrue(Phone.top() instanceof DuplicateEmailsActivity);
		assertEquals(0, rows(R.id.duplicateEmailList).size());
		assertEquals(1, appData.getMergedContacts().size());
		Contact merged = appData.getMergedContacts().get(0);
		assertEquals(sources, merged.getDuplicateContacts());
		for (Contact source : sources)
			assertFalse(appData.getContacts().contains(source));

		Phone.back();
		assertEquals("Duplicate emails 0", options(main).get(3));
		selectTab(0);
		// Only one contact matching the name remains in the contacts tab, since the two sources
		// were replaced by the merged one.
		assertEquals(1, count(rows(R.id.phoneBookContacts), "Carla"));
		selectTab(2);
		assertEquals(Arrays.asList("C Carla M"), rows(R.id.listview));
	}

	private static int count(List<String> rows, String text) {
		// Matching is by substring, so a row with a longer name that holds the text also counts.
		int n = 0;
		for (String row : rows)
			n += row.contains(text) ? 1 : 0;
		return n;
	}

	@Test
	public void mergeAllMergesEveryGroupAfterTheInterstitial() throws Exception {
		addContact("Ola Nord", null, null, null, null, "+1 555 0188 010");
		// A second phone group, so the duplicate-phones screen lists two groups.
		addContact("Ola N.", null, null, null, null, "+1 555 0188 010");
		openOption(2);
		assertEquals(2, rows(R.id.duplicatePhonesList).size());
		menu(R.id.action_checkbox);
		menu(R.id.action_merge);
		press("OK");

		assertSame(main, Phone.top());
		assertEquals(2, appData.getMergedContacts().size());
		for (Contact merged : appData.getMergedContacts()) {
			assertEquals(2, merged.getDuplicateContacts().size());
			// The merged contact joins the contacts list, while its two sources are kept inside
			// it.
			assertTrue(appData.getContacts().contains(merged));
		}
		assertEquals("Duplicate phone numbers 0", options(main).get(2));
	}

	/** After one group's merge and its interstitial, a group opened and left unmerged stays. */
	@Test
	public void groupLeftUnmergedAfterMergingAnotherStaysListed() throws Exception {
		addContact("Ola Nord", null, null, null, null, "+1 555 0188 010");
		addContact("Ola N.", null, null, null, null, "+1 555 0188 010");
		openOption(2);
		ListView list = (ListView) Phone.top().findViewById(R.id.duplicatePhonesList);
		// The checkbox of a view freshly rendered by the adapter is clicked, so only group 0 is
		// picked for the merge.
		list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox).performClick();
		menu(R.id.action_merge);
		press("OK");
		assertEquals(1, rows(R.id.duplicatePhonesList).size());
		tapRow(R.id.duplicatePhonesList, 0);
		assertTrue(Phone.top() instanceof MergeContactActivity);
		// Leaving the merge screen without merging must not drop the group from the list.
		Phone.back();
		assertEquals(1, rows(R.id.duplicatePhonesList).size());
	}

	@Test
	public void insideDuplicacyRemovesTheRepeatedNumber() throws Exception {
		// One contact whose two numbers differ only by the leading country code.
		addContact("Gus Hale", null, null, null, null, "+1 555 0177 001", "555 0177 001");
		openOption(5);
		// The single inside-duplicacy group holds that one contact.
		Contact gus = appData.getHashMap().values().iterator().next().get(0);
		tapRow(R.id.insideDuplicatePhonesList, 0);
		assertTrue(Phone.top() instanceof MergeContactActivity);
		menu(R.id.action_merge);

		assertTrue(Phone.top() instanceof InsideDuplicacy);
		assertEquals(0, rows(R.id.insideDuplicatePhonesList).size());
		Contact merged = appData.getMergedContacts().get(0);
		assertEquals("Gus Hale", merged.getName());
		// After the merge, the Phone group of the merged contact keeps a single number.
		assertEquals(1, appData.getGroupByName(merged, "Phone").getFields().size());
		assertFalse(appData.getContacts().contains(gus));
		Phone.back();
		assertEquals("Duplicates inside a contact 0", options(main).get(5));
	}

	@Test
	public void selectMergeContactsActivityOpensWithThePositionExtra() {
		openOption(4);
		// Launched directly with position 0; the expected rows show that it forwards to
		// MergeContactActivity with the first similar-names group.
		Phone.launch(SelectMergeContactsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SelectMergeContactsActivity.class).putExtra("position", 0));
		assertTrue(Phone.top() instanceof MergeContactActivity);
		assertEquals(Arrays.asList("Anna Berg", "A Anna Berg"), rows(R.id.selectedContactsList));
	}
}
