package com.velrania.novellist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

/** Each feature, run from the app's start against the server stand-in. */
public class FeaturesTest extends Sandbox {

	static String answer(String version, String url, String title) {
		return "{\"version\":\"" + version + "\",\"url\":\"" + url + "\",\"title\":\"" + title
				+ "\",\"scroll\":\"s\",\"context\":\"c " + title + "\"}";
	}

	@Test
	public void startLoadsPageSeedsPingListAndSetsAlarms() throws Exception {
		NovelList novelList = Robolectric.buildActivity(NovelList.class).setup().get();
		assertEquals("http://apk.novels.example/list", shadowOf(novelList.webView).getLastLoadedUrl());
		assertEquals(ID + ",1", DbOperator.getInstance(app).getPingSubjectId());
		assertEquals(loadRegisterService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		List<String> actions = new ArrayList<String>();
		for (ScheduledAlarm alarm : RunApp.alarms()) {
			actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		assertArrayEquals(new String[] { ID + "_loopChapter", ID + "_loopVersion", ID + "_loopSystemNotify", ID + "_loopPing" },
				actions.toArray());
	}

	@Test
	public void registerStoresSubjectAndSendsNothingTheNextTime() throws Exception {
		start();
		assertTrue(registrations().contains("subject_id=" + ID + "&version=1.0.1"));
		assertTrue(DbOperator.getInstance(app).isSubjectIdExists(ID));
		// network up: NetReceiver sends the register broadcast from its own thread
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(loadRegisterService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
		RunApp.runServices();
		assertEquals(1, registrations().split("\n").length);
	}

	@Test
	public void chapterAlarmNotifiesAndOpensTheChapter() throws Exception {
		start();
		serve("chapter_" + ID + ".json", answer("12", "http://apk.novels.example/zj/" + ID + "/12", "chapter"));
		fire("_loopChapter");
		OpenChapter page = (OpenChapter) open(notice("chapter"));
		assertEquals("http://apk.novels.example/zj/" + ID + "/12", shadowOf(page.webView).getLastLoadedUrl());
		assertNull(notice("chapter"));
		// the same version again is not a new chapter
		fire("_loopChapter");
		assertNull(notice("chapter"));
	}

	@Test
	public void pingAlarmListsUpdatedNovelAndOpensItsPage() throws Exception {
		start();
		serve("ping_" + ID + ".json", answer("3", "http://apk.novels.example/zj/" + ID + "/3", "novel"));
		fire("_loopPing");
		open(notice("novel"));
		ChapterList chapterList = (ChapterList) launch(shadowOf(app).getNextStartedActivity());
		ListView rows = chapterList.findViewById(R.id.lst_progress);
		assertEquals(1, rows.getCount());
		assertEquals("c novel", ((HashMap<?, ?>) rows.getItemAtPosition(0)).get("content"));
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		NewChapter page = (NewChapter) launch(shadowOf(app).getNextStartedActivity());
		assertEquals("http://apk.novels.example/#/zj/" + ID + "/3", shadowOf(page.webView).getLastLoadedUrl());
		((ViewGroup) rows.getParent()).getChildAt(1).performClick();
		assertEquals(NovelList.class.getName(), shadowOf(chapterList).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void versionAlarmNotifiesAndInstallsTheDownload() throws Exception {
		File apk = serve("files/novellist.apk", "PK apk bytes");
		String address = "http://apk.novellist.example/files/novellist.apk";
		serve("version_" + ID + ".json", answer("1.0.2", address, "version"));
		start();
		fire("_loopVersion");
		open(notice("version"));
		Notification progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(19182536);
		assertEquals(NovelList.class.getName(), shadowOf(progress.contentIntent).getSavedIntent().getComponent().getClassName());
		Intent installer = awaitInstaller();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue("the installer can read it", installer.getData().getPath().startsWith(app.getExternalCacheDir().getPath()));
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

		DownInstallApk downloader = new DownInstallApk(app, ID);
		downloader.installApk(address, "again");
		downloader.installApk(address, "again");
		assertNull("the same address again starts no second download here", shadowOf(app).getNextStartedActivity());
		awaitInstaller();
		// the service reads the address from the intent it was last handed
		BroadcastService.getInstance(app, new Intent().putExtra("address", address)).downUpgradeApk();
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(awaitInstaller().getData().getPath()).toPath()));
	}

	@Test
	public void systemNoticeBranches() throws Exception {
		start();
		String notify = "notify_system_" + ID + ".json";
		serve(notify, "{\"timestamp\":1,\"url\":\"http://apk.novels.example/news\",\"title\":\"system\",\"scroll\":\"s\",\"context\":\"c\"}");
		fire("_loopSystemNotify");
		Notification system = notice("system");
		assertEquals("http://apk.novels.example/news", shadowOf(system.contentIntent).getSavedIntent().getDataString());
		app.getSystemService(NotificationManager.class).cancelAll();
		fire("_loopSystemNotify");
		assertNull("same timestamp", notice("system"));

		serve(notify, "{\"timestamp\":2,\"is_ad\":true,\"url\":\"http://apk.novels.example/ad\",\"title\":\"ad\",\"scroll\":\"s\",\"context\":\"c\"}");
		fire("_loopSystemNotify");
		assertTrue(shadowOf(notice("ad").contentIntent).getSavedIntent().getBooleanExtra("isAd", false));

		File apk = serve("files/other.apk", "other apk");
		serve(notify, "{\"timestamp\":3,\"is_ad\":true,\"is_installer\":true,\"url\":\"http://apk.novellist.example/files/other.apk\","
				+ "\"title\":\"installer\",\"scroll\":\"s\",\"context\":\"c\"}");
		fire("_loopSystemNotify");
		open(notice("installer"));
		assertNull(notice("installer"));
		assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(awaitInstaller().getData().getPath()).toPath()));

		serve("notify_newbook_" + ID + ".json", "{\"timestamp\":4,\"id\":\"5a5a5a5a5a5a5a5a5a5a5a5a\",\"url\":\"http://apk.novellist.example/files/other.apk\","
				+ "\"title\":\"newbook\",\"scroll\":\"s\",\"context\":\"c\"}");
		BroadcastService.getInstance(app, null).loadNewApkNotify();
		Intent newBook = shadowOf(notice("newbook").contentIntent).getSavedIntent();
		assertEquals(InstallApp.class.getName(), newBook.getComponent().getClassName());
		assertEquals("5a5a5a5a5a5a5a5a5a5a5a5a", newBook.getStringExtra("subject_id"));
	}

	@Test
	public void webPageKeepsLinksAndGoesBack() throws Exception {
		NovelList novelList = start();
		assertTrue(novelList.webView.getWebViewClient().shouldOverrideUrlLoading(novelList.webView, "velrania://page/zj/" + ID + "/5"));
		assertEquals("http://apk.novels.example/zj/" + ID + "/5", shadowOf(novelList.webView).getLastLoadedUrl());
		shadowOf(novelList.webView).setCanGoBack(true);
		assertTrue(novelList.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(novelList.webView).getGoBackInvocations());
		shadowOf(novelList.webView).setCanGoBack(false);
		assertFalse("first page: back leaves the page", Utils.onKeyVolume(KeyEvent.KEYCODE_BACK, null, novelList.webView));
	}
}
