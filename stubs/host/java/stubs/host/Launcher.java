package stubs.host;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.lps.norrozo.R;
import com.norrozo.services.ReadContactsService;
import com.norrozo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app the way a phone would, with Robolectric as its host (`mvn test -Dtest=Launcher`):
 * the phone's stand-ins are set up, the launcher activity that the manifest names is started and the
 * first-start read of the phone book runs to its end. It then prints the texts on the screen of each
 * of the app's tabs and saves pictures of them under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		Phone.setUp();
		Phone.prepareService(ReadContactsService.class);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.lps.norrozo", MainActivity.class.getName());
		Phone.launch(MainActivity.class, launch);
		show("read");

		// The read's finish panel: OK leads back to the contacts list.
		View ok = Phone.top().findViewById(R.id.finishContainer);
		if (ok != null && ok.getVisibility() == View.VISIBLE) {
			((com.norrozo.ui.ReadContactsActivity) Phone.top()).okClicked(ok);
			Phone.settle();
		}
		show("contacts");

		if (Phone.top() instanceof MainActivity) {
			TabLayout tabs = (TabLayout) Phone.top().findViewById(R.id.tabLayout);
			for (int i = 1; i < tabs.getTabCount(); i++) {
				tabs.getTabAt(i).select();
				Phone.settle();
				show("tab" + i);
			}
		}
		WebServerStub.stop();
	}

	private static void show(String name) throws Exception {
		System.out.println("==== screen " + name + ": " + Phone.top().getClass().getSimpleName());
		System.out.println(Phone.screenText());
		File file = new File("target/screens/" + name + ".png");
		Phone.screenshot(file);
		System.out.println("(picture: " + file + ")");
	}
}
