/*
 * Runs the app's first start end to end. Launching MainActivity with a prepared
 * ReadContactsService shows ReadContactsActivity, whose finished read leaves the foreground and
 * stops the service. Pressing OK returns to MainActivity, whose Contacts list must hold exactly
 * the seven phone book names.
 */
package com.norrozo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.lps.norrozo.R;
import com.norrozo.data.Contact;
import com.norrozo.services.ReadContactsService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.host.Phone;
import stubs.host.WebServerStub;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@After
	public void tearDown() {
		WebServerStub.stop();
	}

	/** A first run reads the phone book through ReadContactsActivity and its service and lists it on the Contacts tab. */
	@Test
	public void firstRunReadsPhoneBookIntoContactsTab() throws Exception {
		// This class has no @Before method, so Phone.setUp is called here. prepareService is
		// called before launch, and the service it returns is the one whose stop is checked below.
		Phone.setUp();
		ReadContactsService service = Phone.prepareService(ReadContactsService.class);
		Phone.launch(MainActivity.class, null);
		assertTrue(Phone.top() instanceof ReadContactsActivity);
		// the finished read leaves the foreground and stops its service
		assertTrue(shadowOf(service).isForegroundStopped());
		assertTrue(shadowOf(service).isStoppedBySelf());

		((ReadContactsActivity) Phone.top()).okClicked(null);
		Phone.settle();
		assertTrue(Phone.top() instanceof MainActivity);

		ListView list = (ListView) Phone.top().findViewById(R.id.phoneBookContacts);
		ListAdapter adapter = list.getAdapter();
		List<String> names = new ArrayList<String>();
		// Items that are not Contact are skipped, and the names are sorted so the list's own order
		// does not matter.
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Contact)
				names.add(((Contact) adapter.getItem(i)).getName());
		Collections.sort(names);
		// Anna Berg appears twice because, before any merge, each account's copy is listed on its
		// own.
		assertEquals(Arrays.asList("Anna Berg", "Anna Berg", "B. Okafor", "Ben Okafor", "Carla M", "Carla Mendes", "Dev Patel"), names);
	}
}
