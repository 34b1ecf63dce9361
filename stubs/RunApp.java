/*
 * Starts the app as a user would here: Robolectric stands in for the device. It starts the server
 * stand-in (NovelServer) on the DATA_DIR named by -Dnovellist.data, launches NovelList, and does
 * the device's part and no more: it marks the external storage mounted, runs the services that
 * were started, fires each alarm that was set once, and prints the page loaded, the alarms set and
 * each notification posted. Not part of the plain test run:
 *
 *   mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dnovellist.data=stubs/example
 */
package com.velrania.novellist;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import stubs.NovelServer;

@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		HttpServer server = startServer(new File(System.getProperty("novellist.data", "stubs/example")));
		try {
			NovelList novelList = Robolectric.buildActivity(NovelList.class).setup().get();
			System.out.println("page loaded: " + shadowOf(novelList.webView).getLastLoadedUrl());
			runServices();
			List<Notification> posted = new ArrayList<Notification>();
			for (ScheduledAlarm alarm : alarms()) {
				System.out.println("alarm set: " + shadowOf(alarm.operation).getSavedIntent().getAction()
						+ " every " + alarm.getIntervalMs() / 60000 + " min");
				fire(alarm);
				for (Notification notification : notifications()) {
					if (!posted.contains(notification)) {
						posted.add(notification);
						System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
								+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
					}
				}
			}
		} finally {
			server.stop(0);
		}
	}

	/** Starts the stand-in on a free port, points the app's HTTP at it and mounts the storage. */
	public static HttpServer startServer(File dataDir) throws Exception {
		HttpServer server = NovelServer.start(0, dataDir);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return server;
	}

	/** Runs each service that was started, as the device would, until none is left. */
	public static void runServices() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				shadowOf(looper).idle();
			}
			ShadowLooper.idleMainLooper();
		}
	}

	public static List<ScheduledAlarm> alarms() {
		AlarmManager alarmMgr = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(alarmMgr).getScheduledAlarms();
	}

	/** Fires the alarm and runs the services that its broadcast starts. */
	public static void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		runServices();
	}

	public static List<Notification> notifications() {
		NotificationManager notifiMgr = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		return new ArrayList<Notification>(shadowOf(notifiMgr).getAllNotifications());
	}
}
