/*
 * Plays a whole session as a usage example. An activity is hooked to the agent, and the service is
 * started by hand from the intent the agent sent. The game sends an event burst and waits until
 * the uploader empties the log. It then pauses and shuts the service down if a stop was requested.
 */
package com.valtaren.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.valtaren.analytics.MobclickAgent;
import com.valtaren.service.SendDataService;
import com.valtaren.utils.ValtarenUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * A game app that uses the SDK, played under Robolectric, which does Android's part.
 * Run it as the README says, against the statistics collector stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class GameAppExample {

	/** The game's activity: it reports its page time and its events to the agent. */
	public static class GameActivity extends Activity {

		@Override
		protected void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}

		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}

		/**
		 * HashMap gives no fixed order, so the level and score pairs may appear in either order
		 * within the record.
		 */
		void levelCleared(String level, int score) {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("level", level);
			attributes.put("score", String.valueOf(score));
			MobclickAgent.onEvent(this, "level_cleared", attributes);
			// This is integer division, so a score of 420 records a total of 42.
			MobclickAgent.onEvent(this, "coins", "earned", score / 10);
		}
	}

	@Test
	public void play() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// setup() runs create, start and resume, so onResume has already reached the agent by the
		// next line.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();

		// Android starts the service that the agent asked for
		Intent start = shadowOf(app).getNextStartedService();
		// Robolectric records startService calls without running them, so the test builds the
		// service from that intent itself.
		ServiceController<SendDataService> service = Robolectric.buildService(SendDataService.class, start).create()
				.startCommand(0, 1);

		game.get().levelCleared("Forest 1", 420);

		// the player plays on while the records are uploaded
		File log = new File(Environment.getExternalStorageDirectory(), "valtaren/" + app.getPackageName() + "/"
				+ ValtarenUtils.LOGDATA);
		// Waits up to 300 × 100 ms, about 30 seconds, for the uploader to empty the log.
		for (int i = 0; i < 300 && log.length() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals("records left unsent", 0, log.length());

		// leaving the page: the agent records the time stayed and asks Android to stop the service
		game.pause();
		// The service is destroyed only if the agent actually requested a stop on pause.
		if (shadowOf(app).getNextStoppedService() != null) {
			service.destroy();
		}
	}
}
