package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stand-in for the phone that hosts the app under Robolectric: it registers the device's and the
 * servers' stand-ins (contacts provider, SIM, Play billing, web services), fills the phone book from
 * stubs/data/contacts.json, adds its accounts, grants the permissions the manifest asks for, and then
 * plays the system's part: it starts the activities and services the app asks for, hands results back
 * to the caller and waits for the app's background work. Used by the launcher and the tests.
 */
public final class Phone {

	private static final long SETTLE_TIMEOUT_MS = 60000;

	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final Map<Activity, Integer> requestCodes = new HashMap<>();
	private static final Map<Activity, Intent> startIntents = new HashMap<>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final Set<String> prepared = new HashSet<>();
	private static final Map<String, Integer> lastStartIds = new HashMap<>();
	private static final List<Intent> otherAppIntents = new ArrayList<>();
	private static BillingServiceStub billing;
	private static int startId;

	private Phone() {
	}

	/** Registers the stand-ins and fills the phone book, as a phone holds them before the app starts. */
	public static Application setUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		stack.clear();
		requestCodes.clear();
		startIntents.clear();
		services.clear();
		prepared.clear();
		lastStartIds.clear();
		otherAppIntents.clear();
		Robolectric.setupContentProvider(ContactsProviderStub.class, "com.android.contacts");
		Robolectric.setupContentProvider(SimProviderStub.class, "icc");
		ContactsProviderStub.fill(app.getContentResolver(), new File(ContactsProviderStub.DATA_FILE));

		Set<String> accounts = new HashSet<>();
		JSONArray contacts = new JSONObject(new String(Files.readAllBytes(new File(ContactsProviderStub.DATA_FILE).toPath()),
				StandardCharsets.UTF_8)).getJSONArray("contacts");
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.getJSONObject(i);
			String name = contact.optString("accountName"), type = contact.optString("accountType");
			if (name.length() > 0 && type.length() > 0 && accounts.add(name + "\n" + type))
				shadowOf(AccountManager.get(app)).addAccount(new Account(name, type));
		}

		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
		shadowOf(app).grantPermissions(info.requestedPermissions);

		billing = new BillingServiceStub();
		Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billingIntent,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);

		int port = WebServerStub.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		System.setProperty("http.nonProxyHosts", "");
		return app;
	}

	/** The intents for other apps (share, call, store page) that settle dropped, oldest first. */
	public static List<Intent> otherAppIntents() {
		return otherAppIntents;
	}

	/**
	 * The user leaves the top activity for another app (the one an intent for another app opens),
	 * which does whileAway, and then comes back to it.
	 */
	public static void visitOtherApp(Runnable whileAway) {
		ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
		controller.pause().stop();
		if (whileAway != null)
			whileAway.run();
		controller.restart().resume();
		settle();
	}

	public static BillingServiceStub billing() {
		return billing;
	}

	/**
	 * Creates a service of the app ahead of its start, so that an activity that starts and binds it
	 * at once gets its binder, as Android's service manager gives it.
	 */
	public static <T extends Service> T prepareService(Class<T> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, serviceClass);
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create();
		services.put(serviceClass.getName(), controller);
		prepared.add(serviceClass.getName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
				controller.get().onBind(intent));
		return controller.get();
	}

	/** Starts an activity as the launcher or the system would, then lets the app settle. */
	public static Activity launch(Class<? extends Activity> activityClass, Intent intent) {
		start(activityClass, intent, -1);
		settle();
		return top();
	}

	private static <T extends Activity> void start(Class<T> activityClass, Intent intent, int requestCode) {
		if (intent == null)
			intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
		int existing = -1;
		for (int i = 0; (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && i < stack.size(); i++)
			if (stack.get(i).get().getClass() == activityClass)
				existing = i;
		if (existing >= 0) {
			// CLEAR_TOP: what lies above the existing instance goes; a single-top one gets the
			// intent, any other is finished and created afresh.
			boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
			stack.get(stack.size() - 1).pause().stop();
			while (stack.size() > existing + (singleTop ? 1 : 0)) {
				ActivityController<? extends Activity> cleared = stack.remove(stack.size() - 1);
				requestCodes.remove(cleared.get());
				startIntents.remove(cleared.get());
				cleared.destroy();
			}
			if (singleTop) {
				stack.get(existing).newIntent(intent).restart().resume();
				return;
			}
		} else if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup().windowFocusChanged(true);
		stack.add(controller);
		requestCodes.put(controller.get(), requestCode);
		startIntents.put(controller.get(), intent);
	}

	/** The activity on top of the app's back stack. */
	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Presses Back on the top activity. */
	public static void back() {
		top().onBackPressed();
		settle();
	}

	/**
	 * Runs the app until it is idle: posted UI work, AsyncTasks, services started and activities
	 * started or finished.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void settle() {
		long end = System.currentTimeMillis() + SETTLE_TIMEOUT_MS;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < end) {
			boolean worked = false;
			shadowOf(Looper.getMainLooper()).idle();

			// Every start is logged twice, with and without its request code: both logs are read.
			ShadowActivity.IntentForResult started;
			while (!stack.isEmpty() && (started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				worked = true;
				try {
					String name = started.intent.getComponent() != null ? started.intent.getComponent().getClassName() : null;
					if (name == null) {
						System.out.println("[phone] intent for another app: " + started.intent);
						otherAppIntents.add(started.intent);
						continue;
					}
					start((Class) Class.forName(name), started.intent, started.requestCode);
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
				}
			}

			// A bind is logged as a start too: the same intent right after a start of a service
			// prepared for binding is that bind.
			Intent serviceIntent, previous = null;
			while ((serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				worked = true;
				if (previous == null || !previous.filterEquals(serviceIntent) || serviceIntent.getComponent() == null
						|| !prepared.contains(serviceIntent.getComponent().getClassName()))
					deliverService(serviceIntent);
				previous = serviceIntent;
			}

			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				Activity activity = controller.get();
				if (activity.isFinishing()) {
					worked = true;
					boolean wasTop = i == stack.size() - 1;
					stack.remove(i);
					int requestCode = requestCodes.remove(activity);
					Intent intent = startIntents.remove(activity);
					ShadowActivity shadow = shadowOf(activity);
					if (wasTop)
						controller.pause().stop();
					controller.destroy();
					if (wasTop && !stack.isEmpty()) {
						ActivityController<? extends Activity> caller = stack.get(stack.size() - 1);
						if (requestCode >= 0)
							shadowOf(caller.get()).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
						caller.restart().resume();
					}
				}
			}

			// A started service that stopped itself (stopSelf, or a stopSelf of its latest start id)
			// is destroyed, as Android does; its next start creates it afresh. A service prepared
			// for binding stays bound.
			for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, ServiceController<? extends Service>> service = it.next();
				ShadowService shadow = shadowOf(service.getValue().get());
				int stoppedId = Math.max(shadow.getStopSelfId(), shadow.getStopSelfResultId());
				if (!prepared.contains(service.getKey()) && shadow.isStoppedBySelf()
						&& (stoppedId == 0 || stoppedId == lastStartIds.get(service.getKey()))) {
					service.getValue().destroy();
					it.remove();
					worked = true;
				}
			}

			ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
			if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
					|| !shadowOf(Looper.getMainLooper()).isIdle()) {
				worked = true;
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			quiet = worked ? 0 : quiet + 1;
			// A task just handed to the pool counts as active only once its thread runs it: quiet
			// rounds are spaced out so that such a task is seen.
			if (!worked) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void deliverService(Intent intent) {
		if (intent.getComponent() == null)
			return;
		String name = intent.getComponent().getClassName();
		ServiceController controller = services.get(name);
		try {
			if (controller == null) {
				controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
				services.put(name, controller);
			}
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		lastStartIds.put(name, startId);
	}

	/** The texts of the visible text views on the top activity's screen, one a line. */
	public static String screenText() {
		StringBuilder text = new StringBuilder();
		collectText(top().getWindow().getDecorView(), text);
		for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (dialog.isShowing()) {
				text.append("-- dialog --\n");
				collectText(dialog.getWindow().getDecorView(), text);
			}
		return text.toString();
	}

	private static void collectText(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			CharSequence s = ((TextView) view).getText();
			if (s != null && s.length() > 0)
				text.append(s).append('\n');
			CharSequence hint = ((TextView) view).getHint();
			if ((s == null || s.length() == 0) && hint != null)
				text.append('[').append(hint).append("]\n");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collectText(group.getChildAt(i), text);
		}
	}

	/** Saves a picture of the top activity's screen. */
	public static void screenshot(File file) throws Exception {
		View root = top().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
