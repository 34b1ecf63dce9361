package com.velrania.novellist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules that the features rest on, grouped by the class that holds them. */
public class ComponentsTest extends Sandbox {

	@Test
	public void dbSettingsSubjectRowsAndPostStatus() throws Exception {
		DbOperator db = DbOperator.getInstance(app);
		assertEquals("update only: no row yet", 0, db.setValueString("k", "v"));
		assertEquals("", db.getValueString("k"));
		assertEquals(1, db.setValueString("k", "v"));
		assertEquals("v", db.getValueString("k"));

		db.putPingIds("a,b");
		db.putChapterInfo("a", "title a", "c", "5", "velrania://page/zj/a");
		db.putPingIds("a,c");
		// b is purged, a keeps its version; round robin by subjectId descending
		assertEquals("c,1", db.getPingSubjectId());
		assertEquals("a,5", db.getPingSubjectId());
		assertEquals("c,1", db.getPingSubjectId());
		assertEquals(1, db.getChapterInfo(false).size());

		assertTrue(db.isChapterNull());
		db.saveLatestChapter("12");
		assertFalse(db.isChapterNull());

		db.recordSuccess("new", 9000000000000L);
		db.recordFail("old", 1000L);
		Cursor cur = db.open().rawQuery("select url, status from poststatus", null);
		assertEquals("records older than three days are cleared", 1, cur.getCount());
		cur.moveToFirst();
		assertEquals("Y", cur.getString(1));
		cur.close();
		db.close();
	}

	@Test
	public void registrationFailureIsRecordedAndStoresNoSubject() throws Exception {
		System.setProperty("http.proxyPort", "1");
		PingService.getInstance(app).registerApk();
		DbOperator db = DbOperator.getInstance(app);
		assertFalse(db.isSubjectIdExists(ID));
		Cursor cur = db.open().rawQuery("select status from poststatus", null);
		cur.moveToFirst();
		assertEquals("N", cur.getString(0));
		cur.close();
		db.close();
	}

	@Test
	public void filePropertiesSegmentStateAndThumbnails() throws Exception {
		FileUtils fileUtil = FileUtils.getInstance(app);
		assertTrue("no download directory yet", fileUtil.initLocalList().isEmpty());
		assertTrue(fileUtil.saveOrUpdateProperty("a", "1"));
		assertTrue(fileUtil.saveOrUpdateProperty("b", "2"));
		assertEquals("1", fileUtil.getPropertyVal("a"));
		assertNull(fileUtil.getPropertyVal("missing"));
		assertEquals("0", fileUtil.getLocalPropertyVal("sysnotifyvelrania"));

		String episode = data.newFolder("episode").getPath();
		int[] started = fileUtil.addSegmentInfo(episode, new JSONObject("{\"seconds\":[\"12\",\"30\"]}"), new JSONArray("[1,2]"));
		assertArrayEquals(new int[] { 1, 2 }, started);
		assertArrayEquals(new int[] { 1, 2 }, fileUtil.updateSegmentInfo(episode));
		assertArrayEquals(new int[] { 2, 2 }, fileUtil.updateSegmentInfo(episode));
		assertArrayEquals("finished", new int[] { 3, 2 }, fileUtil.updateSegmentInfo(episode));
		assertArrayEquals(new int[] { 3, 2 }, fileUtil.getSegmentInfo(episode));
		assertEquals("12,30", fileUtil.getPlayLength(episode));

		File image = serve("img/cover.png", "png bytes");
		String dir = data.newFolder("subject").getPath() + File.separator;
		fileUtil.saveThumbnailOrderly("http://apk.novellist.example/img/cover.png", dir);
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(dir, "thumbnail.jpg").toPath()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("", fileUtil.getPropertyVal("a"));
	}

	@Test
	public void versionsAndUrlHelpers() {
		Utils util = Utils.getInstance(app);
		assertTrue(util.compareVersion("1.0.1", "1.0.2"));
		assertFalse(util.compareVersion("1.0.2", "1.0.2"));
		assertTrue("two parts read as x.y.0", util.compareVersion("1.0.9", "1.1"));
		assertFalse(util.compareVersion("1.0.1", "new"));
		assertTrue("parts read as numbers", util.compareVersion("1.10.1", "2.0.1"));
		assertEquals("7", util.getParam("velrania://page/zj?a=1&b=7", "b"));
		assertEquals("", util.getParam("velrania://page/zj", "b"));
		assertTrue(util.hasSubjectId("velrania://page/zj/" + ID + "/3"));
		assertFalse(util.hasSubjectId("velrania://page/zj/3"));
	}

	@Test
	public void heapSortOrdersNumbersAndDatesAndKeepsTheRestApart() {
		assertEquals("[1, 3, 10, 12, x]", titles(new HeapSort().listSort(rows("12", "3", "x", "10", "1"), 11)));
		assertEquals("[x, 12, 10, 3, 1]", titles(new HeapSort().listSort(rows("12", "3", "x", "10", "1"), 12)));
		assertEquals("[2023-01-02, 2024-05-01, bad]", titles(new HeapSort().listSort(rows("2024-05-01", "bad", "2023-01-02"), 21)));
	}

	static List<HashMap<String, Object>> rows(String... titles) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		for (String title : titles) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("title", title);
			list.add(row);
		}
		return list;
	}

	static String titles(List<HashMap<String, Object>> list) {
		List<Object> titles = new ArrayList<Object>();
		for (HashMap<String, Object> row : list) {
			titles.add(row.get("title"));
		}
		return titles.toString();
	}
}
