/*
 * Plays the Android system's part for the app's Robolectric tests. It starts the activities the
 * app asks for, runs the main looper until background ThreadHandler threads have finished, and
 * reads back what a window shows. A static initializer starts the server once per JVM and puts its
 * address in the gentlealarm.server system property before any test can use Host. start builds one
 * activity, runs its setup and settles; follow repeats this for each intent the application
 * recorded as started. fixClock and realClock share REAL_ZONE and change only the default time
 * zone, never the real epoch time.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Does the Android host's part for the tests: starts what the app asks the system to start. */
final class Host {

	/** The stand-in for the vendor's servers; the app's connections go there (gentlealarm.server). */
	static final StandInServer SERVER;

	static {
		try {
			SERVER = new StandInServer(0, new File("stubs/standin/data"));
		} catch (IOException e) {
			// Any failure is rethrown as an initializer error, so Host and every test that touches
			// it fail to load instead of running without a server.
			throw new ExceptionInInitializerError(e);
		}
		// This is set only after the server exists, so the property always holds a live address by
		// the time a test has touched Host.
		System.setProperty("gentlealarm.server", SERVER.getAddress());
	}

	private Host() {}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		// This runs what is queued on the paused main looper and due now; delayed messages that
		// are not yet due stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's background work (ThreadHandler threads; the stand-in server answers at once) end and its results arrive. */
	static void settle() {
		// The loop polls at most 500 times with 10 ms sleeps, about 5 seconds in all, and then
		// goes on silently. Draining the looper between checks delivers what the threads posted
		// and lets any work that follows begin.
		for (int i = 0; i < 500; i++) {
			idle();
			// Every thread in the JVM is checked by name, so any live thread called ThreadHandler
			// keeps the loop waiting, whoever started it.
			if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && "ThreadHandler".equals(t.getName()))) break;
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		// A last drain delivers whatever the final thread posted just before it ended.
		idle();
	}

	/** Starts the app as the launcher does and follows the activities it starts; returns the one left in front. */
	static Activity launch() {
		// If the app declares no launcher activity, this intent is null and start fails with a
		// NullPointerException.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return follow(start(launcher));
	}

	/** Starts the activity the intent names (resolved as Android resolves it). */
	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) {
		try {
			// An explicit component wins. Otherwise the intent is resolved with flags 0, and an
			// intent that matches no activity makes resolveActivity return null, so this line
			// throws.
			String name = intent.getComponent() != null ? intent.getComponent().getClassName()
					: app().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(name), intent).setup();
			settle();
			return c.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts each activity that the given one started, until none is left; returns the last. */
	static Activity follow(Activity activity) {
		Intent next;
		// getNextStartedActivity removes the intent it returns, so each start is handled once.
		// Activities that the newly started one launches are picked up in the next round. If
		// nothing was started, the argument comes back unchanged.
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			activity = start(next);
		}
		return activity;
	}

	/** The texts shown on the activity's screen. */
	static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A hidden or gone view is skipped along with all its children, and INVISIBLE counts as
		// hidden here.
		if (v.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out. The list is in depth-first order: a parent comes before its
		// children, and children follow their index order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	/** Each button in the view shows its label whole: it fits the button and breaks only between words (needs GraphicsMode NATIVE). */
	static void assertLabelsWhole(View v) {
		// Unlike collect, this still checks INVISIBLE views, which keep their space.
		if (v.getVisibility() == View.GONE) return;
		if (v instanceof Button) {
			Button b = (Button) v;
			Layout l = b.getLayout();
			CharSequence label = l.getText();
			// The text height must fit the button's height less its top and bottom compound
			// padding. For example, a 48 px button with 12 px padding on each side leaves 24 px:
			// room for one 20 px line but not two.
			assertTrue(label + " cut off", l.getHeight() <= b.getHeight() - b.getCompoundPaddingTop() - b.getCompoundPaddingBottom());
			// For every line but the last, the character before the line end must be whitespace.
			// With the label "Set alarm", a first line of "Set " passes, but "Se" followed by "t
			// alarm" fails.
			for (int i = 0; i < l.getLineCount() - 1; i++) assertTrue(label + " broken inside a word", Character.isWhitespace(label.charAt(l.getLineEnd(i) - 1)));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertLabelsWhole(((ViewGroup) v).getChildAt(i));
		}
	}

	/** Writes a picture of the activity's window. */
	static void screenshot(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// A view that has not been laid out has width or height 0, which createBitmap rejects, so
		// the bitmap is at least 1x1.
		Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	// --- clock (issue 9) ---

	private static final java.util.TimeZone REAL_ZONE = java.util.TimeZone.getDefault();

	/**
	 * Fixes the local clock the app reads (Calendar, dates, weekdays, times of day) at hour:minute on the day
	 * nearest to today whose field (Calendar.DAY_OF_WEEK or DAY_OF_MONTH) has the value, e.g. (DAY_OF_WEEK,
	 * MONDAY, 10, 0) or (DAY_OF_MONTH, 15, 10, 0). It works through the default time zone: instants stay real.
	 * Calling it again with a later time moves the clock on. realClock() undoes it.
	 */
	static void fixClock(int field, int value, int hour, int minute) {
		// The real time is read once, so the offset below is measured against this same instant.
		long now = System.currentTimeMillis();
		java.util.Calendar day = java.util.Calendar.getInstance(REAL_ZONE);
		day.setTimeInMillis(now);
		// The search moves outward from today, alternating direction: +1, then -2, then +3, and so
		// on. From a Thursday looking for MONDAY it visits Fri, Wed, Sat, Tue, Sun and then Mon,
		// three days back, which is nearer than four ahead. The value must be one the field can
		// take.
		for (int i = 1; day.get(field) != value; i++) day.add(java.util.Calendar.DATE, i % 2 == 1 ? i : -i);
		java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		utc.clear();
		// The wanted wall-clock time is built as if it were UTC. Its difference from the real now
		// becomes the zone offset, so the default zone shows now as exactly that date and time.
		utc.set(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH), hour, minute, 0);
		// The offset is an int of milliseconds, so the shift is limited to about 24.8 days either
		// way. The clock keeps running from the fixed point. Each call starts again from the real
		// now, so a later hour moves the clock forward.
		java.util.TimeZone.setDefault(new java.util.SimpleTimeZone((int) (utc.getTimeInMillis() - now), "FixedClock"));
	}

	static void realClock() {
		// This restores the zone captured when Host loaded, so a fixed offset does not carry into
		// the next test in the same JVM.
		java.util.TimeZone.setDefault(REAL_ZONE);
	}

	/** Hands the result of a finished activity back to the one that started it for a result. */
	static void result(Activity caller, Activity finished) {
		// The finished activity's own intent is passed as the request, which Robolectric matches
		// against the caller's startActivityForResult call to find the request code.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Android's part when the activity in front of this one finishes: this one is shown again (restart, start, resume). */
	static Activity resume(Activity activity) {
		// The controller Robolectric stored on the shadow is read from its private field, so the
		// same instance goes through the lifecycle again instead of a new one being built.
		ActivityController<?> c = ReflectionHelpers.getField(shadowOf(activity), "controller");
		// Pause and stop come first because restart follows only from the stopped state, the same
		// order Android uses when the activity comes back into view.
		c.pause().stop().restart().start().resume();
		idle();
		return activity;
	}
}
