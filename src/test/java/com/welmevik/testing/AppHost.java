package com.welmevik.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.preference.PreferenceManager;

import com.welmevik.dialer.SipService;
import com.welmevik.stubs.Softswitch;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Test helper playing the part of the app's host: it starts the activities and services the app
 * asks for, moves them through their lifecycles and runs the main looper, so a test drives the app
 * as the phone would. It also shares one softswitch stand-in for the whole run.
 */
public final class AppHost {

	/**
	 * Static, so every AppHost in the JVM shares one softswitch; nothing here stops it.
	 */
	private static Softswitch softswitch;

	public final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<Class<?>, ServiceController<? extends Service>>();
	/** Prints each screen as it opens (the start command). */
	public boolean printScreens;
	/** Intents for other apps (the phone's dialler, a share chooser). */
	public final List<Intent> external = new ArrayList<Intent>();

	/** The softswitch stand-in, started once, with the app pointed at it. */
	public static synchronized Softswitch softswitch() {
		// Assigned only after start() succeeds, so a failed start is tried again on the next call.
		if (softswitch == null) {
			try {
				Softswitch started = new Softswitch(new File("stubs/com/welmevik/stubs/softswitch-accounts.properties"),
						new File("target/softswitch"));
				// Each port comes from binding port 0, which makes the system choose a free one.
				started.start(freeUdpPort(), freeTcpPort());
				softswitch = started;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return softswitch;
	}

	public AppHost() {
		// Registered before the app can query contacts.
		PhoneContacts.install();
		// The phone's ringtone and notification sound.
		for (Uri sound : new Uri[] { Settings.System.DEFAULT_RINGTONE_URI, Settings.System.DEFAULT_NOTIFICATION_URI }) {
			// Robolectric's MediaPlayer plays only sources registered this way; 1000 ms long, no
			// preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		// The app reaches the softswitch's HTTPS port through "ProductIP".
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("ProductIP", Softswitch.HOST + ":" + softswitch().httpsPort()).commit();
	}

	/** Signs in as the stand-in's user, the way a finished sign-in leaves the preferences. */
	public void signIn(String user, String sipPassword) {
		// commit() writes at once, so the app sees the sign-in on its next read.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SipId", user).putString("AuthId", user)
				.putString("Password", sipPassword).putString("ServerIP", Softswitch.HOST)
				.putString("RemotePort", String.valueOf(softswitch().sipPort())).putString("useremail", user + "@example.com")
				.putBoolean("signin", true).putBoolean("signinpref", true).commit();
	}

	/** Lets the app's clock run on, then pumps. */
	public void advance(long millis) {
		// idleFor moves the looper clock on and runs the messages that fall due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		pump();
	}

	private static int freeUdpPort() throws Exception {
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static int freeTcpPort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/** Starts an activity as the launcher would, then pumps; returns that activity. */
	public <T extends Activity> T launch(Class<T> type, Intent intent) {
		// start() needs a component; an intent without one is taken for another app.
		intent.setClass(app, type);
		Activity launched = start(intent);
		pump();
		return type.cast(launched);
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		return controller == null ? null : (T) controller.get();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Activity start(Intent intent) {
		// An implicit intent, meant for another app: recorded, not started.
		if (intent.getComponent() == null) {
			external.add(intent);
			return null;
		}
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (printScreens) {
				System.out.println("Screen: " + type.getSimpleName());
			}
			// Android's order: the old top pauses, the new one is created, started and resumed,
			// then the old one stops. A finishing top is left for pump to end.
			Activity previous = top();
			if (previous != null && !previous.isFinishing()) {
				stack.get(stack.size() - 1).pause();
			}
			ActivityController controller = Robolectric.buildActivity(type, intent).setup();
			stack.add(controller);
			if (previous != null && !previous.isFinishing()) {
				stack.get(stack.size() - 2).stop();
			}
			return (Activity) controller.get();
		} catch (ClassNotFoundException e) {
			external.add(intent);
			return null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private boolean startService(Intent intent) throws Exception {
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		// An IntentService handles its one intent and ends, so it is never kept in services.
		if (IntentService.class.isAssignableFrom(type)) {
			Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
			return true;
		}
		ServiceController<? extends Service> controller = services.get(type);
		// One controller per class: a second start gives the running service another start
		// command, as Android does.
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
		}
		controller.withIntent(intent).startCommand(0, 1);
		return true;
	}

	/** Runs the main looper and starts, stops and finishes what the app asked for, until nothing is left. */
	public void pump() {
		ShadowApplication host = shadowOf(app);
		boolean busy = true;
		// Repeats until a whole pass does nothing, since each step can ask for more (a started
		// service may start an activity).
		while (busy) {
			busy = false;
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Intent intent;
				// Stops go before starts, so a stop followed by a start in the same pass yields a
				// new service.
				while ((intent = host.getNextStoppedService()) != null) {
					ServiceController<? extends Service> controller = services.remove(Class.forName(intent.getComponent().getClassName()));
					if (controller != null) {
						controller.destroy();
						busy = true;
					}
				}
				while ((intent = host.getNextStartedService()) != null) {
					busy |= startService(intent);
				}
				// Iterates over a copy because entries are removed inside the loop.
				for (Class<?> type : new ArrayList<Class<?>>(services.keySet())) {
					if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
						services.remove(type).destroy();
						busy = true;
					}
				}
				while ((intent = host.getNextStartedActivity()) != null) {
					start(intent);
					busy = true;
				}
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Top down, so removing index i leaves the indexes below it valid.
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				if (controller.get().isFinishing()) {
					boolean wasTop = i == stack.size() - 1;
					controller.pause();
					stack.remove(i);
					// Only when the top finishes does the screen below come back: it resumes
					// before the finished one stops, as on a phone.
					if (wasTop && !stack.isEmpty()) {
						stack.get(stack.size() - 1).restart().resume();
					}
					controller.stop().destroy();
					busy = true;
				}
			}
		}
	}

	/** The user leaves the app for a moment and comes back to the screen on top. */
	public void leaveAndReturn() {
		// Throws if no screen is open.
		ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
		top.pause().stop();
		top.restart().resume();
		pump();
	}

	/** Pumps until the condition holds; fails after the timeout. */
	public void waitUntil(String what, long timeoutMillis, BooleanSupplier condition) {
		// Wall-clock timeout, because the app waits on other threads and processes; the 20 ms
		// sleep gives them time.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Pumps until SipService reports the account registered. */
	public void awaitRegistration() {
		waitUntil("registration", 30000, () -> SipService.getService() != null && SipService.getService().isRegistered());
	}

	public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
		waitUntil(type.getSimpleName(), timeoutMillis, () -> type.isInstance(top()));
		return type.cast(top());
	}

	/** Ends every service and activity, so no state of this test reaches the next one. */
	public void close() {
		// Services end before the activities.
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			// Only the top screen is still resumed; the ones below were already stopped by
			// start().
			if (i == stack.size() - 1 && !controller.get().isFinishing()) {
				controller.pause();
			}
			controller.stop().destroy();
		}
		stack.clear();
		// Runs the callbacks the teardown posted, before the next test begins.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
