package com.velrania.novellist;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

/** A fresh device for each test: new singletons, mounted storage, and the server stand-in on a temporary DATA_DIR. */
@RunWith(RobolectricTestRunner.class)
public abstract class Sandbox {
	static final String ID = "4f2a9c1e7b3d5a8f6c0e2b91";
	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	protected Application app;
	private HttpServer server;

	@Before
	public void startDevice() throws Exception {
		// the app's singletons keep the first Context: drop the last test's
		for (Class<?> cls : new Class<?>[] { DbOperator.class, FileUtils.class, Utils.class, NotifyOperator.class,
				BroadcastService.class, HttpUtils.class, PingService.class, JsonOperator.class, PropertyOperator.class }) {
			for (Field field : cls.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == cls) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		app = RuntimeEnvironment.getApplication();
		server = RunApp.startServer(data.getRoot());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	File serve(String name, String content) throws Exception {
		File file = new File(data.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	String registrations() throws Exception {
		File file = new File(data.getRoot(), "registrations.txt");
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	NovelList start() throws Exception {
		NovelList novelList = Robolectric.buildActivity(NovelList.class).setup().get();
		RunApp.runServices();
		return novelList;
	}

	/** Fires the alarm whose action ends with the given name, as the device would. */
	void fire(String action) throws Exception {
		for (ScheduledAlarm alarm : RunApp.alarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(ID + action)) {
				RunApp.fire(alarm);
				return;
			}
		}
		throw new AssertionError("no alarm " + action);
	}

	Notification notice(String title) {
		for (Notification notification : RunApp.notifications()) {
			if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
				return notification;
			}
		}
		return null;
	}

	/** Taps the notification and opens the screen that it starts. */
	Activity open(Notification notification) throws Exception {
		notification.contentIntent.send();
		return launch(shadowOf(app).getNextStartedActivity());
	}

	Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for DownInstallApk's download thread to hand the APK to the installer. */
	Intent awaitInstaller() throws Exception {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no installer intent");
	}
}
