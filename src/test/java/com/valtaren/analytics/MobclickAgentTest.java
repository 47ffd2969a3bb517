/*
 * Drives MobclickAgent under Robolectric and checks its effects from outside. It reads the lines
 * the agent appends to the log file on emulated external storage, and the SendDataService starts
 * and stops recorded by the shadow application. Each record is expected as
 * p=<profile>&a=<event>&s=<seconds>.
 */
package com.valtaren.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import com.valtaren.service.SendDataService;
import com.valtaren.utils.ValtarenUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobclickAgentTest {

	private Application app;

	@Before
	public void setUp() {
		// Storage must be mounted before init, because init already writes the first record.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = RuntimeEnvironment.getApplication();
		MobclickAgent.init(app);
	}

	private List<String> records() throws Exception {
		return Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
				"valtaren/com.valtaren/" + ValtarenUtils.LOGDATA).toPath());
	}

	private String lastRecord() throws Exception {
		List<String> records = records();
		return records.get(records.size() - 1);
	}

	@Test
	public void initWritesTheProfileAndLoginAndStartsTheService() throws Exception {
		String profile = MobclickAgent.message.toString();
		assertEquals(Collections.singletonList("p=" + profile + "&a=login,&s=0"), records());
		// This checks field positions only. The fifth field is digits*digits, channel, version and
		// game key are fixed test values, and the last field is a 14-digit timestamp.
		assertTrue(profile, profile.matches("[^,]*,[^,]*,[^,]*,[^,]*,\\d+\\*\\d+,demo_channel,\\d+,1.0,demo_gamekey,[^,]*,[^,]*,\\d{14}"));
		assertEquals(SendDataService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void pageTimeRecordsSecondsStayedAndStopsTheServiceTillResumed() throws Exception {
		MobclickAgent.onResume(app);
		// Sleeping just over a second makes the recorded stay at least 1, so s=1 is expected.
		Thread.sleep(1100);
		MobclickAgent.onPause(app);
		assertEquals("p=" + MobclickAgent.message + "&a=&s=1", lastRecord());
		assertEquals(SendDataService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Drops init's start request, so the next started service can only come from this resume.
		shadowOf(app).clearStartedServices();
		MobclickAgent.onResume(app);
		assertEquals(SendDataService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void eventRecordsItsAttributesAsOneQueryValue() throws Exception {
		MobclickAgent.message.setPhonenumber("+1 555&x=y\n");
		// A null field must appear as an empty value, never as the text null, which is checked
		// below.
		MobclickAgent.message.setMac(null);
		MobclickAgent.onEvent(app, "level", Collections.singletonMap("name", "a b&c=d\n"));
		List<String> records = records();
		assertEquals(2, records.size());
		String record = records.get(1);
		assertTrue(record, record.startsWith("p=%2B1%20555%26x%3Dy%0A,"));
		assertTrue(record, record.endsWith("&a=level,name:a%20b%26c%3Dd%0A&s=0"));
		// Exactly three &-separated parts show that the encoded & characters in both values never
		// split the record.
		assertEquals(3, record.split("&").length);
		assertTrue(record, !record.contains(" ") && !record.contains("null"));
	}

	@Test
	public void countedEventRecordsTypeAndTotalAndNullTypeNothing() throws Exception {
		MobclickAgent.onEvent(app, "buy", "coins", 5);
		assertEquals("p=" + MobclickAgent.message + "&a=buy,coins:5&s=0", lastRecord());
		// A null type writes nothing, so the log still holds only the login record and the first
		// buy record.
		MobclickAgent.onEvent(app, "buy", null, 5);
		assertEquals(2, records().size());
	}
}
