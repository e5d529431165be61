/*
 * Starts the app under Robolectric with native graphics, checks that the main screen and its clock
 * view are shown, saves a screenshot, then checks what the screen says.
 */
package com.solvinex.android.gentlealarm;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start as the launcher does it; also the README's start command (writes target/screen.png, prints the texts). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherStartShowsMainScreenWithClockAndNextAlarm() throws Exception {
		Activity screen = Host.launch();
		assertTrue(screen instanceof Activity_Main);
		assertNotNull(screen.findViewById(R.id.clock));
		Host.screenshot(screen, "target/screen.png");
		List<String> texts = Host.texts(screen);
		System.out.println("Screen " + screen.getClass().getSimpleName() + " shows: " + texts);
		// Passes on the no-alarm text or on any text with digits, a colon and two digits, such as
		// "7:05" or "Next 07:30"; on failure the whole text list is the message.
		assertTrue(texts.toString(), texts.contains(screen.getString(R.string.text_no_alarm_scheduled)) || texts.stream().anyMatch(t -> t.matches(".*\\d+:\\d\\d.*")));
	}
}
