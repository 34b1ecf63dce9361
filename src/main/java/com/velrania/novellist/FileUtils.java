/*
 * Manages the app's files and saved settings on external storage through one shared instance built
 * from a Context, which fixes a folder layout of root, home and download paths. Downloads sit in
 * download/<subjectId>/<episodeId>/, each folder holding title.txt, thumbnail.jpg, info.txt and
 * numbered .seg files; the list builders read these back into HashMap rows. info.txt holds
 * "current,total[,seconds]": addSegmentInfo writes it, updateSegmentInfo advances it and
 * getSegmentInfo reads it, so they must agree on that format. Activity names DownloadList0 to
 * DownloadList9 form a pool whose busy state and subject links live in shared preferences, where
 * the string "unused" stands for an absent value.
 */
package com.velrania.novellist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageButton;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {
	/**
	 * Charset used by CWFile for writing and by readFileSdcard for decoding.
	 */
	private static final String ENCODING = "UTF-8";
	/**
	 * Bytes per mebibyte, kept as a double so freeSpaceOnSd divides without integer truncation.
	 */
	private static final double MB = 1024 * 1024;
	private String sdRoot;
	private String dirName;
	private String dirHome;
	private String dirDownload;
	private String configFileName;
	private Context context;
	/**
	 * Milliseconds subtracted from the current time when a new config file is seeded, so the first
	 * stored "shortcut" time lies this far in the past.
	 */
	private long delayTime = 2332800000l;
	/**
	 * Size of the DownloadList activity-name pool; slot numbers must stay below this value to be
	 * stored or read.
	 */
	private int downloadListCount = 10;
	public static int NULLJSONLEN = 2;
	private String tag;
	/**
	 * Single shared instance; getInstance creates it on first use and keeps the Context from that
	 * first call.
	 */
	private static FileUtils utils = null;
	/**
	 * Page template with _width_, _height_ and _subject_ placeholders, meant to be filled in by
	 * string replacement before use.
	 */
	public String htmlMode = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n<html>\n\t<head>\n   \t<meta charset=\"UTF-8\"/>\n\t\t<meta name=\"viewport\" content=\"width=_width_, height=_height_, initial-scale=1.0, maximum-scale=1.0, user-scalable=no;\">\n\t\t<meta name=\"HandheldFriendly\" content=\"True\" />\n\t\t<meta name=\"MobileOptimized\" content=\"width\">\n\t\t<meta name=\"apple-mobile-web-app-capable\" content=\"yes\">\n\t\t<meta name=\"apple-mobile-web-app-status-bar-style\" content=\"default\">\n\t</head>\n\t<body style=\"background-color:#000; overflow:hidden;\">\" \n\t\t<embed src=\"Application.swf?subject=_subject_\"\n\t\t\twidth=\"_width_\"\n\t\t\theight=\"_height_\"\n\t\t\tquality=\"high\"\n\t\t\tallowFullScreen=\"true\" \n\t\t\tfullscreenOnSelection=\"true\"\n\t\t\tallowScriptAccess=\"sameDomain\"\n\t\t\ttype=\"application/x-shockwave-flash\" pluginspage=\"http://www.macromedia.com/go/getflashplayer\"/>\n\t</body>\n</html>";

	/**
	 * Reads every path and name piece from string resources once and trims it, so all later path
	 * building uses these cached values.
	 */
	private FileUtils(Context context) {
		this.context = context;
		tag = context.getString(R.string.tag).trim();
		sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		dirName = context.getString(R.string.dirName).trim();
		dirHome = context.getString(R.string.dir_home).trim();
		dirDownload = context.getString(R.string.dir_download).trim();
		configFileName = context.getString(R.string.ad_file_name).trim();
	}

	/**
	 * Lazily creates the instance on the first call; later calls ignore their Context argument and
	 * return the same object.
	 */
	public static FileUtils getInstance(Context context) {
		if (utils == null) {
			utils = new FileUtils(context);
		}
		return utils;
	}

	/**
	 * Returns true when the directory already exists, or otherwise the result of mkdirs, which
	 * also creates missing parent folders; false means the folder is still missing.
	 */
	public boolean isDirExists(String dirName) {
		File f = new File(dirName);
		if (f.exists() && f.isDirectory()) {
			return true;
		} else {
			return f.mkdirs();
		}
	}

	/**
	 * Writes content as UTF-8 to sdRoot/dirName/fileName, replacing any existing file, and returns
	 * false when the file cannot be recreated or any step throws.
	 */
	public boolean CWFile(String fileName, String content) {

		RandomAccessFile writeAF = null;
		try {
			isDirExists(sdRoot + File.separator + dirName + File.separator);
			File indexHtml = new File(sdRoot + File.separator + dirName
					+ File.separator + fileName);
			// An existing file is deleted and created again, so check is false only when the new
			// empty file could not be made.
			boolean check;
			if (!indexHtml.exists())
				check = indexHtml.createNewFile();
			else {
				indexHtml.delete();
				check = indexHtml.createNewFile();
			}

			if (!check) {
				return false;
			}

			// Opened in "rw" mode on the newly emptied file, so the write starts at offset 0 and
			// nothing from an earlier version remains.
			writeAF = new RandomAccessFile(sdRoot + File.separator + dirName
					+ File.separator + fileName, "rw");
			writeAF.write(content.getBytes(ENCODING));
			writeAF.close();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Copies a raw resource to path in 128-byte chunks, replacing any file already there; errors
	 * are logged rather than thrown, so callers cannot tell a failed copy from a good one.
	 */
	public void cpRaw2Sd(int rawId, String path) {
		InputStream inputStream = null;
		FileOutputStream fos = null;
		try {
			File f = new File(path);
			boolean check;
			if (!f.exists())
				check = f.createNewFile();
			else {
				f.delete();
				check = f.createNewFile();
			}

			if (!check) {
				return;
			}

			inputStream = context.getResources().openRawResource(rawId);
			byte[] readBytes = new byte[128];
			fos = new FileOutputStream(f);
			int read = 0;
			while ((read = inputStream.read(readBytes)) != -1) {
				fos.write(readBytes, 0, read);
			}
			fos.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// When the exception has no usable message (null, empty or the literal text "null"), a
			// fixed line is logged under tag instead of a second stack trace.
			if (ex != null && ex.getMessage() != null
					&& !"".equals(ex.getMessage())
					&& !"null".equals(ex.getMessage())) {
				ex.printStackTrace();
			} else {
				Log.e(tag, "copy main app file failed!!!");
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void cpRaw2Sdcard(String path) {

	}

	/**
	 * Creates the properties file at sdRoot/configFileName only if it is absent, seeding two
	 * entries; returns true at once for an existing file without checking its contents.
	 */
	public boolean initConfigFile() {
		boolean success = false;
		FileOutputStream fout = null;
		try {
			File f = new File(sdRoot + File.separator + configFileName);
			if (f.exists()) {
				return true;
			} else {
				Log.d(tag,
						f.getAbsoluteFile() + " created : " + f.createNewFile());
			}
			fout = new FileOutputStream(f);
			Properties pro = new Properties();
			// Example: if now is 5,000,000,000,000 ms, the stored shortcut value is
			// 5,000,000,000,000 minus delayTime.
			long oritime = System.currentTimeMillis() - delayTime;
			pro.setProperty(context.getString(R.string.shortcut),
					oritime + "");
			// The key joins the sysnotify string with the raw, untrimmed tag resource, not the
			// trimmed tag field, so any spacing in the resource becomes part of the key.
			String key = context.getString(R.string.sysnotify);
			key = key + context.getString(R.string.tag);
			pro.setProperty(key, "0");
			pro.store(fout, "zuikongxs config file");
			fout.flush();
			fout.close();
			success = true;
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					Log.d(tag, e.getMessage());
				}
			}
		}
		return success;
	}

	/**
	 * Reads one key from the root config file, creating the file first if needed; returns "" when
	 * storage is not mounted or a step throws, and null when the key is missing, as
	 * Properties.getProperty does.
	 */
	public String getPropertyVal(String property) {
		String ret = "";
		FileInputStream fin = null;
		try {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File f = new File(sdRoot + File.separator + configFileName);
				// Short-circuits so initConfigFile runs only for a missing file; if creation
				// fails, nothing is read and "" is returned.
				if (f.exists() || initConfigFile()) {
					fin = new FileInputStream(f);
					Properties pro = new Properties();
					pro.load(fin);
					ret = pro.getProperty(property);
					fin.close();
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Loads every entry, sets or replaces one key and rewrites the whole root config file; returns
	 * false when storage is not mounted or any step fails.
	 */
	public boolean saveOrUpdateProperty(String key, String val) {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		boolean success = false;
		Properties pro = new Properties();
		try {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File f = new File(sdRoot + File.separator + configFileName);
				if (f.exists() || initConfigFile()) {
					// The file must be fully loaded before the FileOutputStream is opened, because
					// opening that stream truncates the file; reversing the order would rewrite
					// the file with only the new key.
					fin = new FileInputStream(f);
					pro.load(fin);
					fout = new FileOutputStream(f);
					pro.setProperty(key, val);
					pro.store(fout, "velrania config file");
					fout.flush();
					fout.close();
					success = true;
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * Same seeding as initConfigFile, but the file lives in the home folder, which is created
	 * first so the createNewFile call below has a parent directory.
	 */
	public boolean initLocalConfigFile() {
		boolean success = false;
		FileOutputStream fout = null;
		isDirExists(getHomePath());
		try {
			File f = new File(getHomePath() + configFileName);
			if (f.exists()) {
				return true;
			} else {
				Log.d(tag,
						f.getAbsoluteFile() + " created : " + f.createNewFile());
			}
			fout = new FileOutputStream(f);
			Properties pro = new Properties();
			long oritime = System.currentTimeMillis() - delayTime;
			pro.setProperty(context.getString(R.string.shortcut),
					oritime + "");
			String key = context.getString(R.string.sysnotify);
			key = key + context.getString(R.string.tag);
			pro.setProperty(key, "0");
			pro.store(fout, "zuikongxs config file");
			fout.flush();
			fout.close();
			success = true;
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					Log.d(tag, e.getMessage());
				}
			}
		}
		return success;
	}

	/**
	 * Home-folder counterpart of getPropertyVal, with the same return of "" on failure and null
	 * for a missing key.
	 */
	public String getLocalPropertyVal(String property) {
		String ret = "";
		FileInputStream fin = null;
		try {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File f = new File(getHomePath() + configFileName);
				if (f.exists() || initLocalConfigFile()) {
					fin = new FileInputStream(f);
					Properties pro = new Properties();
					pro.load(fin);
					ret = pro.getProperty(property);
					fin.close();
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Home-folder counterpart of saveOrUpdateProperty; the load-then-truncate order matters here
	 * in the same way.
	 */
	public boolean saveOrUpdateLocalProperty(String key, String val) {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		boolean success = false;
		Properties pro = new Properties();
		try {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File f = new File(getHomePath() + configFileName);
				if (f.exists() || initLocalConfigFile()) {
					fin = new FileInputStream(f);
					pro.load(fin);
					fout = new FileOutputStream(f);
					pro.setProperty(key, val);
					pro.store(fout, "velrania config file");
					fout.flush();
					fout.close();
					success = true;
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * Seeds a config file inside a caller-given folder; appCfgFilePath is joined to the file name
	 * with no separator, so it must end with one.
	 */
	public boolean initAppConfigFile(String appCfgFilePath) {
		boolean success = false;
		FileOutputStream fout = null;
		isDirExists(appCfgFilePath);
		try {
			File f = new File(appCfgFilePath + configFileName);
			if (f.exists()) {
				return true;
			} else {
				Log.d(tag,
						f.getAbsoluteFile() + " created : " + f.createNewFile());
			}
			fout = new FileOutputStream(f);
			Properties pro = new Properties();
			long oritime = System.currentTimeMillis() - delayTime;
			pro.setProperty(context.getString(R.string.shortcut),
					oritime + "");
			String key = context.getString(R.string.sysnotify);
			key = key + context.getString(R.string.tag);
			pro.setProperty(key, "0");
			pro.store(fout, "zuikongxs config file");
			fout.flush();
			fout.close();
			success = true;
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					Log.d(tag, e.getMessage());
				}
			}
		}
		return success;
	}

	/**
	 * Reads a key from the config file in appCfgFilePath, which must end with a separator; same ""
	 * and null results as getPropertyVal.
	 */
	public String getAppPropertyVal(String property, String appCfgFilePath) {
		String ret = "";
		FileInputStream fin = null;
		try {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File f = new File(appCfgFilePath + configFileName);
				if (f.exists() || initAppConfigFile(appCfgFilePath)) {
					fin = new FileInputStream(f);
					Properties pro = new Properties();
					pro.load(fin);
					ret = pro.getProperty(property);
					fin.close();
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Updates one key in the config file under appCfgFilePath, keeping other entries by loading
	 * them before the output stream truncates the file.
	 */
	public boolean saveOrUpdateAppProperty(String key, String val,
			String appCfgFilePath) {
		FileInputStream fin = null;
		FileOutputStream fout = null;
		boolean success = false;
		Properties pro = new Properties();
		try {
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File f = new File(appCfgFilePath + configFileName);
				if (f.exists() || initAppConfigFile(appCfgFilePath)) {
					fin = new FileInputStream(f);
					pro.load(fin);
					fout = new FileOutputStream(f);
					pro.setProperty(key, val);
					pro.store(fout, "velrania config file");
					fout.flush();
					fout.close();
					success = true;
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	/**
	 * Stored in the home-folder config file under the id itself, so it shares one key space with
	 * getInstallTime and setInstallTime.
	 */
	public String getRecommend(String id) {
		return getLocalPropertyVal(id);
	}

	public void setRecommend(String id, String src) {
		saveOrUpdateLocalProperty(id, src);
	}

	/**
	 * Logs and returns the home-folder property named by id; the result is null when the id was
	 * never stored.
	 */
	public String getInstallTime(String id) {
		String ret = getLocalPropertyVal(id);
		Log.i("getInstallTime", id + ": " + ret);
		return ret;
	}

	public void setInstallTime(String id, String time) {
		Log.i("setInstallTime", id + ": " + time);
		saveOrUpdateLocalProperty(id, time);
	}

	/**
	 * Returns the whole assets/index.html as a String decoded with the platform default charset,
	 * or "" if it cannot be opened or read.
	 */
	public String getIndex() {
		String ret = "";
		InputStream is;
		try {
			is = context.getAssets().open("index.html");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			while (true) {
				int temp = is.read();
				if (temp == -1) {
					break;
				}
				baos.write(temp);

			}
			is.close();
			ret = baos.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns each line of an asset file trimmed, leaving out blank lines; any read failure yields
	 * the lines collected so far, possibly none.
	 */
	public ArrayList<String> getAssetsToList(String pathStr) {
		ArrayList<String> ret = new ArrayList<String>();
		try {
			InputStream is = context.getAssets().open(pathStr);
			BufferedReader bufread = new BufferedReader(new InputStreamReader(
					is));
			String read = null;
			try {
				while ((read = bufread.readLine()) != null) {
					String readStr = read.trim();
					if (!readStr.equals("")) {
						ret.add(readStr);
					}
				}
				bufread.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Both this pair and the access-token pair use the "pref" preferences file, so a key used here
	 * must not also be used for a token.
	 */
	public String getLastUrl(String key) {
		String SharedPreferenceName = "pref";
		return getSharedPref(SharedPreferenceName, key);
	}

	public void setLastUrl(String key, String param) {
		String SharedPreferenceName = "pref";
		setSharedPref(SharedPreferenceName, key, param);
	}

	public String getAccessToken(String key) {
		String SharedPreferenceName = "pref";
		return getSharedPref(SharedPreferenceName, key);
	}

	public void setAccessToken(String key, String param) {
		String SharedPreferenceName = "pref";
		setSharedPref(SharedPreferenceName, key, param);
	}

	/**
	 * Returns the stored string, or the sentinel "unused" when the key is absent or reading fails;
	 * callers test for "unused" rather than null.
	 */
	private String getSharedPref(String SharedPreferenceName, String key) {
		String ret = "unused";
		try {
			SharedPreferences sPreferences = context.getSharedPreferences(
					SharedPreferenceName, Context.MODE_PRIVATE);
			ret = sPreferences.getString(key, ret);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * A null value or the sentinel "unused" removes the key instead of storing it, so
	 * getSharedPref then returns "unused" again; commit writes synchronously.
	 */
	private void setSharedPref(String SharedPreferenceName, String key,
			String param) {
		SharedPreferences sPreference = context.getSharedPreferences(
				SharedPreferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPreference.edit();
		if (param != null && !param.equals("unused"))
			editor.putString(key, param);
		else
			editor.remove(key);
		editor.commit();
	}

	/**
	 * Creates or truncates fileName and writes message in the platform default charset; failures
	 * such as a missing parent folder are only logged.
	 */
	public void writeFileSdcard(String fileName, String message) {
		try {
			FileOutputStream fout = new FileOutputStream(fileName);
			byte[] bytes = message.getBytes();
			try {
				fout.write(bytes);
			} finally {
				fout.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file in one call sized by available(), which for a local file is its length,
	 * then decodes as UTF-8; returns "" for a missing file or any error, a result that getFileSize
	 * relies on.
	 */
	public String readFileSdcard(String fileName) {
		String res = "";
		try {
			FileInputStream fin = new FileInputStream(fileName);
			int length = fin.available();
			byte[] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, ENCODING);
			fin.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Always ends with a separator, so callers append file or folder names directly.
	 */
	public String getHomePath() {
		String dirPath = sdRoot + File.separator + dirName + File.separator
				+ dirHome + File.separator;
		return dirPath;
	}

	/**
	 * Example: home ".../name/home/" with dirDownload "download" gives ".../name/home/download/".
	 */
	public String getDownloadPath() {
		String dirPath = getHomePath() + dirDownload + File.separator;
		return dirPath;
	}

	/**
	 * Canonicalises both paths and adds a trailing separator, so path must lie strictly inside
	 * basePath; equal paths and any I/O error count as outside.
	 */
	private boolean isSubPath(String basePath, String path) {
		try {
			String base = new File(basePath).getCanonicalPath() + File.separator;
			String target = new File(path).getCanonicalPath() + File.separator;
			// Example: an id of ".." makes ".../download/../", whose canonical form is the parent
			// of download and fails startsWith; an empty id collapses to the base itself and fails
			// the equals test.
			return target.startsWith(base) && !target.equals(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates download/<id>/<episodeId>/ for each episode in the JSON; ids that would resolve
	 * outside their parent folder are skipped, and a JSON error stops the loop partway.
	 */
	public void createFolder(JSONObject playlistJson) {
		try {
			String id = playlistJson.getString("id");
			String idPath = getDownloadPath() + id + File.separator;
			if (!isSubPath(getDownloadPath(), idPath)) {
				return;
			}
			JSONArray episodes = playlistJson.getJSONArray("episodes");
			int len = episodes.length();
			for (int i = 0; i < len; i++) {
				JSONObject episode = episodes.getJSONObject(i);
				String idEpisode = episode.getString("id");
				String idEpisodePath = idPath + idEpisode + File.separator;
				if (!isSubPath(idPath, idEpisodePath)) {
					continue;
				}
				isDirExists(idEpisodePath);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the subject's title and thumbnail, then for each episode not yet set up writes its
	 * title, starts its thumbnail download and seeds info.txt.
	 */
	public void saveAllThumbnail(JSONObject playlistJson) {
		try {
			String id = playlistJson.getString("id");
			String idPath = getDownloadPath() + id + File.separator;
			if (!isSubPath(getDownloadPath(), idPath)) {
				return;
			}
			String subjectTitleStr = playlistJson.getString("title");
			String subjectImage = playlistJson.getString("thumbnail");
			saveTitle(subjectTitleStr, idPath);
			if (subjectImage.startsWith("http")) {
				saveThumbnail(subjectImage, idPath);
			}
			JSONArray episodes = playlistJson.getJSONArray("episodes");
			int len = episodes.length();
			for (int i = 0; i < len; i++) {
				JSONObject episode = episodes.getJSONObject(i);
				String idEpisode = episode.getString("id");
				String idEpisodePath = idPath + idEpisode + File.separator;
				if (!isSubPath(idPath, idEpisodePath)) {
					continue;
				}
				// info.txt marks an episode as already prepared, so calling this again does not
				// overwrite titles or progress.
				File f = new File(idEpisodePath + "info.txt");
				if (!f.exists()) {
					String url = episode.getString("thumbnail");
					String episodeTitleStr = episode.getString("title");
					saveTitle(episodeTitleStr, idEpisodePath);
					if (url.startsWith("http")) {
						saveThumbnail(url, idEpisodePath);
					}
					// "0,0," splits to {"0","0"}, which getSegmentInfo reads as current 0, meaning
					// not started; addSegmentInfo later replaces it.
					writeFileSdcard(idEpisodePath + "info.txt", "0,0,");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Downloads on a new thread only when the folder exists or can be made and thumbnail.jpg is
	 * absent; it returns before the file is written, and downloadThumbnail errors stay inside that
	 * thread.
	 */
	public void saveThumbnail(final String url, final String dirPath) {
		if (isDirExists(dirPath)) {
			final String path = dirPath + "thumbnail.jpg";
			final File file = new File(path);
			if (!file.exists()) {
				try {
					Runnable r = new Runnable() {
						public void run() {
							try {
								downloadThumbnail(url, path);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					new Thread(r).start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same checks as saveThumbnail, but downloads on the calling thread, so the file exists when
	 * this returns unless the download failed.
	 */
	public void saveThumbnailOrderly(final String url, final String dirPath) {
		if (isDirExists(dirPath)) {
			final String path = dirPath + "thumbnail.jpg";
			final File file = new File(path);
			if (!file.exists()) {
				downloadThumbnail(url, path);
			}
		}
	}

	/**
	 * Writes title.txt only when the folder exists or can be created, replacing any earlier title.
	 */
	public void saveTitle(String titleStr, String dirPath) {
		if (isDirExists(dirPath)) {
			String fileName = dirPath + "title.txt";
			writeFileSdcard(fileName, titleStr);
		}
	}

	/**
	 * Reads the whole response into memory and writes it to path; returns path even when the
	 * download failed, so the caller cannot tell success from failure by the result.
	 */
	public String downloadThumbnail(String url, String path) {
		try {
			byte[] data = readStream(new URL(url).openStream());
			FileOutputStream fos = new FileOutputStream(path);
			fos.write(data);
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Reads until end of stream in 1 KB chunks, then closes the input stream, so the caller must
	 * not reuse it afterwards.
	 */
	public byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * Builds one row per subject folder under download; a missing download folder yields an empty
	 * list.
	 */
	public ArrayList<HashMap<String, Object>> initLocalList() {
		ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
		String downloadPath = getDownloadPath();
		File downloadPathFile = new File(downloadPath);
		File[] subjectFile = downloadPathFile.listFiles();
		if (subjectFile == null) {
			return listData;
		}
		for (int i = 0; i < subjectFile.length; i++) {
			String subjectId = subjectFile[i].getName();
			// Only entries whose name is exactly 24 characters count as subject ids; other files
			// and folders are ignored.
			if (subjectId.length() == 24) {
				String subjectPath = subjectFile[i].getPath() + File.separator;
				String subjectTitleStr = readFileSdcard(subjectPath
						+ "title.txt");
				File episodePath = new File(subjectPath);
				File[] listFiles = episodePath.listFiles();
				// Counts episodes as folder entries minus title.txt and thumbnail.jpg, adding one
				// back when the thumbnail is missing; example: 5 entries with a thumbnail give 3,
				// and 4 entries without one also give 3.
				int listFilesCount = listFiles.length - 2;
				String subjectImage = subjectPath + "thumbnail.jpg";
				File thumbnailFile = new File(subjectImage);
				if (!thumbnailFile.exists())
					listFilesCount++;
				listData.add(putListData(subjectId, subjectTitleStr,
						listFilesCount, subjectImage));
			}
		}
		return listData;
	}

	/**
	 * Row keys "subjectId", "title", "current" and "image" are what consumers of initLocalList
	 * read.
	 */
	public HashMap<String, Object> putListData(String id, String title,
			int current, String image) {
		HashMap<String, Object> tmpData = new HashMap<String, Object>();
		tmpData.put("subjectId", id);
		tmpData.put("title", title);
		tmpData.put("current", current);
		tmpData.put("image", image);
		return tmpData;

	}

	/**
	 * Builds one progress row per episode folder of a subject, in name order; a missing subject
	 * folder gives an empty list.
	 */
	public List<HashMap<String, Object>> initDownloadList(String subjectId,
			String subjectImage) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String downloadPath = getDownloadPath();
		String subjectPath = downloadPath + subjectId + File.separator;
		File subjectFilePath = new File(subjectPath);
		File[] episodeFile = subjectFilePath.listFiles();
		if (episodeFile != null) {
			String[] tmpArray = new String[episodeFile.length];
			for (int j = 0; j < episodeFile.length; j++) {
				String episodeId = episodeFile[j].getName();
				tmpArray[j] = episodeId;
			}
			// Sorts names so rows come out in a stable, lexical order rather than the file
			// system's listing order.
			Arrays.sort(tmpArray);
			for (String episodeId: tmpArray) {
				if(episodeId.length() != 24) continue;
				String episodePath = subjectPath + episodeId;
				String title = readFileSdcard(episodePath + File.separator
						+ "title.txt");
				boolean show = false;
				String info;
				int segmentInfo[] = getSegmentInfo(episodePath);
				int current = 0;
				int total = 0;
				// info.txt state: current 0 means not started, current up to total means in
				// progress with a visible bar, and current above total means finished.
				if (segmentInfo[0] == 0) {
					info = "\u51c6\u5907\u4e0b\u8f7d";
				} else if (segmentInfo[0] <= segmentInfo[1]) {
					info = "";
					show = true;
					current = segmentInfo[0];
					total = segmentInfo[1];
				} else {
					info = "\u4e0b\u8f7d\u5b8c\u6210";
					current = segmentInfo[0];
					total = segmentInfo[1];
				}
				String image = episodePath + File.separator + "thumbnail.jpg";
				// Falls back to the subject image when the episode has no thumbnail of its own.
				if (!thumbnailExists(image)) {
					image = subjectImage;
				}
				// progressNum is current minus 1, the number of segments already done; example:
				// current 3 of total 5 gives max 5 and progress 2.
				list.add(putDownloadData(title, info, show, current, total,
						image, episodePath, "GONE", total, current - 1));
			}
		}
		DbOperator.getInstance(context);
		int sortKey = 0; // default: no sort
		if (sortKey > 0) {
			HeapSort heapSort = new HeapSort();
			list = heapSort.listSort(list, sortKey);
		}
		return list;
	}

	public HashMap<String, Object> putDownloadData(String title, String info,
			boolean show, int current, int total, String image,
			String episodePath, String visibility, int max, int progress) {
		HashMap<String, Object> tmpData = new HashMap<String, Object>();
		tmpData.put("title", title);
		tmpData.put("info", info);
		tmpData.put("showProgress", show);
		tmpData.put("currentSegment", current);
		tmpData.put("totalSegment", total);
		tmpData.put("image", image);
		tmpData.put("episodePath", episodePath);
		tmpData.put("barVisibility", visibility);
		tmpData.put("progressMax", max);
		tmpData.put("progressNum", progress);
		tmpData.put("url", "");
		return tmpData;
	}

	/**
	 * Maps each row's episodePath to its index in the list, letting callers find the row to
	 * refresh for a given episode.
	 */
	public HashMap<String, Object> mapEpisodePath(
			List<HashMap<String, Object>> listData) {
		HashMap<String, Object> returnData = new HashMap<String, Object>();
		if (listData != null) {
			for (int i = 0; i < listData.size(); i++) {
				HashMap<String, Object> tmpData = listData.get(i);
				String key = (String) tmpData.get("episodePath");
				returnData.put(key, i);
			}
		}
		return returnData;
	}

	/**
	 * Keeps only rows whose barVisibility is "VISIBLE", keyed by episodePath; the row builders
	 * here all start with "GONE".
	 */
	public HashMap<String, Object> mapVisible(
			List<HashMap<String, Object>> listData) {
		HashMap<String, Object> returnData = new HashMap<String, Object>();
		if (listData != null) {
			for (int i = 0; i < listData.size(); i++) {
				HashMap<String, Object> tmpData = listData.get(i);
				String key = (String) tmpData.get("episodePath");
				String visible = (String) tmpData.get("barVisibility");
				if (visible.equals("VISIBLE"))
					returnData.put(key, tmpData);
			}
		}
		return returnData;
	}

	/**
	 * Like initDownloadList but unsorted, with an extra "clickStatus" flag per row; finished
	 * episodes keep current and total at 0.
	 */
	public ArrayList<HashMap<String, Object>> initSelectList(String subjectId,
			String subjectImage) {
		ArrayList<HashMap<String, Object>> listData = new ArrayList<HashMap<String, Object>>();
		String downloadPath = getDownloadPath();
		String subjectPath = downloadPath + subjectId + File.separator;
		File subjectFilePath = new File(subjectPath);
		File[] episodeFile = subjectFilePath.listFiles();
		for (int j = 0; j < episodeFile.length; j++) {
			if(episodeFile[j].getName().length() != 24) continue;
			// Unlike initDownloadList, this path ends with a separator, and the row stores the
			// path without one.
			String episodePath = episodeFile[j].getPath() + File.separator;
			String title = readFileSdcard(episodePath + "title.txt");
			boolean show = false;
			boolean press = false;
			String info;
			int segmentInfo[] = getSegmentInfo(episodePath);
			int current = 0;
			int total = 0;
			if (segmentInfo[0] == 0) {
				info = "\u51c6\u5907\u4e0b\u8f7d";
			} else if (segmentInfo[0] <= segmentInfo[1]) {
				info = "";
				show = true;
				current = segmentInfo[0];
				total = segmentInfo[1];
			} else {
				info = "\u4e0b\u8f7d\u5b8c\u6210";
			}
			String image = episodePath + "thumbnail.jpg";
			if (!thumbnailExists(image)) {
				image = subjectImage;
			}
			listData.add(putSelectData(title, info, show, current, total, image,
					episodeFile[j].getPath(), "GONE", total, current - 1, press));
		}
		return listData;
	}

	/**
	 * Only checks that a file exists at the path, not that it holds a usable image.
	 */
	public boolean thumbnailExists(String image) {
		File thumbnailFile = new File(image);
		return thumbnailFile.exists();
	}

	/**
	 * Same keys as putDownloadData minus "url", plus "clickStatus" for selection state.
	 */
	private HashMap<String, Object> putSelectData(String title, String info,
			boolean show, int current, int total, String image,
			String episodePath, String visibility, int max, int progress,
			boolean press) {
		HashMap<String, Object> tmpData = new HashMap<String, Object>();
		tmpData.put("title", title);
		tmpData.put("info", info);
		tmpData.put("showProgress", show);
		tmpData.put("currentSegment", current);
		tmpData.put("totalSegment", total);
		tmpData.put("image", image);
		tmpData.put("episodePath", episodePath);
		tmpData.put("barVisibility", visibility);
		tmpData.put("progressMax", max);
		tmpData.put("progressNum", progress);
		tmpData.put("clickStatus", press);
		return tmpData;
	}

	/**
	 * Joins the "seconds" array with underscores and strips quotes; example: [30,45,60] or
	 * ["30","45","60"] both give "30_45_60", and a null or malformed object gives "".
	 */
	public String initPlayLength(JSONObject segmentObj) {
		String playLength = "";
		if (segmentObj != null) {
			JSONArray sec;
			try {
				sec = segmentObj.getJSONArray("seconds");
				playLength = sec.join("_");
				playLength = playLength.replace("\"", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return playLength;
	}

	/**
	 * Takes the third info.txt field and turns underscores into commas; example: "2,3,30_45_60"
	 * gives "30,45,60", while a two-field file gives "".
	 */
	public String getPlayLength(String episodePath) {
		String playLength = "";
		String s[] = getAllSegmentInfo(episodePath);
		if (s != null && s.length > 2) {
			playLength = s[2].replace("_", ",");
		}
		return playLength;
	}

	/**
	 * Returns {current, total} parsed from info.txt, or {0,0} when it is absent; a non-numeric
	 * field throws NumberFormatException to the caller.
	 */
	public int[] getSegmentInfo(String episodePath) {
		int segmentInfo[] = new int[2];
		String s[] = getAllSegmentInfo(episodePath);
		if (s != null) {
			segmentInfo[0] = Integer.parseInt(s[0]); // 0-current
			segmentInfo[1] = Integer.parseInt(s[1]); // 1-max
		} else {
			segmentInfo[0] = 0;
			segmentInfo[1] = 0;
		}
		return segmentInfo;
	}

	/**
	 * Returns the comma-split fields of info.txt, or null when the file is absent; trailing empty
	 * fields are dropped by split, so "0,0," gives two fields.
	 */
	private String[] getAllSegmentInfo(String episodePath) {
		String segmentInfo[] = null;
		String infoPath = episodePath + File.separator + "info.txt";
		File infoFile = new File(infoPath);
		if (infoFile.exists()) {
			String s = readFileSdcard(infoPath);
			try {
				segmentInfo = s.split(",");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return segmentInfo;
	}

	/**
	 * Writes only "index,total", dropping any seconds field, so getPlayLength returns ""
	 * afterwards.
	 */
	public void setSegmentInfo(String episodePath, int index, int total) {
		String infoPath = episodePath + File.separator + "info.txt";
		writeFileSdcard(infoPath, index + "," + total);
	}

	/**
	 * Advances current by one while it is not above total and keeps the seconds field; example:
	 * "2,3,30_45_60" becomes "3,3,30_45_60" and {2,3} is returned, the values before the step.
	 */
	public int[] updateSegmentInfo(String episodePath) {
		int segmentInfo[] = new int[2];
		String infoStr = getPlayLengthStr(episodePath);
		String infoPath = episodePath + File.separator + "info.txt";
		File infoFile = new File(infoPath);
		if (infoFile.exists()) {
			String s = readFileSdcard(infoPath);
			try {
				String i[] = s.split(",");
				segmentInfo[0] = Integer.parseInt(i[0]); // 0-current
				segmentInfo[1] = Integer.parseInt(i[1]); // 1-max
				// Once current exceeds total the file is left unchanged, so finished episodes stay
				// finished.
				if (segmentInfo[0] <= segmentInfo[1]) {
					writeFileSdcard(infoPath, (segmentInfo[0] + 1) + ","
							+ segmentInfo[1] + "," + infoStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			segmentInfo[0] = 0;
			segmentInfo[1] = 0;
		}
		return segmentInfo;
	}

	/**
	 * Returns the raw underscore-joined seconds field, or "" when info.txt is missing or has fewer
	 * than three fields.
	 */
	public String getPlayLengthStr(String episodePath) {
		String playLengthStr = "";
		String s[] = getAllSegmentInfo(episodePath);
		if (s != null) {
			if (s.length >= 3) {
				playLengthStr = s[2];
			}
		}
		return playLengthStr;
	}

	/**
	 * Starts an episode at segment 1 of segmentJson.length(), storing its seconds; an existing
	 * file with current above 0 is only read back, so this is safe to call again.
	 */
	public int[] addSegmentInfo(String episodePath, JSONObject segmentObj,
			JSONArray segmentJson) {
		int segmentInfo[] = new int[2];
		String infoStr = initPlayLength(segmentObj); // 2-info str
		String infoPath = episodePath + File.separator + "info.txt";
		File infoFile = new File(infoPath);
		if (infoFile.exists()) {
			String s = readFileSdcard(infoPath);
			try {
				String i[] = s.split(",");
				segmentInfo[0] = Integer.parseInt(i[0]); // 0-current
				segmentInfo[1] = Integer.parseInt(i[1]); // 1-max
				// Only a not-started file is rewritten; example: with 3 segments and seconds
				// "30_45_60" it becomes "1,3,30_45_60" and {1,3} is returned.
				if(segmentInfo[0] == 0) {
					writeFileSdcard(infoPath, 1 + ","
							+ segmentJson.length() + "," + infoStr);
					segmentInfo[0] = 1;
					segmentInfo[1] = segmentJson.length();
				}
			} catch (Exception e) {
				// A file that cannot be parsed yields {1,0} without being rewritten.
				segmentInfo[0] = 1; // 0-current
				segmentInfo[1] = 0; // 1-max
			}
		} else {
			writeFileSdcard(infoPath, 1 + "," + segmentJson.length() + ","
					+ infoStr);
			segmentInfo[0] = 1; // 0-current
			segmentInfo[1] = segmentJson.length(); // 1-max
		}
		return segmentInfo;
	}

	/**
	 * Deletes the direct children and then the folder itself; the folder must hold only files,
	 * since a nested folder cannot be deleted while not empty.
	 */
	public void deleteEpisodePath(String episodePath) {
		File episodeFile = new File(episodePath);
		File[] files = episodeFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
		episodeFile.delete();
	}

	/**
	 * Deletes a subject's loose files, each episode folder through deleteEpisodePath, and then the
	 * subject folder.
	 */
	public void deleteSubjectPath(String subjectId) {
		String downloadPath = getDownloadPath();
		String subjectPath = downloadPath + File.separator + subjectId;
		File subjectFile = new File(subjectPath);
		File episodeFiles[] = subjectFile.listFiles();
		for (int i = 0; i < episodeFiles.length; i++) {
			if (episodeFiles[i].isFile()) {
				episodeFiles[i].delete();
			} else {
				String episodePath = episodeFiles[i].getPath();
				deleteEpisodePath(episodePath);
			}
		}
		subjectFile.delete();
	}

	/**
	 * Decodes the image scaled down for the screen and shows it, or a placeholder drawable when
	 * the file is absent.
	 */
	public void setImageButton(ImageButton imageButton, String imageUrl) {
		File f = new File(imageUrl);
		if (f.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only fills outWidth, so the full bitmap is not loaded just to
			// measure it.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imageUrl, options);
			int w = options.outWidth;
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int width = dm.widthPixels;
			// Maps screen width to a target image width in fixed steps; example: a 720-pixel-wide
			// screen falls in the 960 step and targets 360.
			if (width <= 240)
				width = 90;
			else if (width <= 320)
				width = 120;
			else if (width <= 480)
				width = 180;
			else if (width <= 640)
				width = 240;
			else if (width <= 960)
				width = 360;
			else
				width = 480;

			// Example: an image 1000 pixels wide with a 360 target gives be = 2, so the decoder
			// samples every second pixel.
			if (w > width) {
				int be = (int) (((float) w) / width);
				if (be <= 0) {
					be = 1;
				}
				options.inSampleSize = be;
			}
			options.inJustDecodeBounds = false;
			Bitmap bitmap1 = BitmapFactory.decodeFile(imageUrl, options);
			imageButton.setImageBitmap(bitmap1);
		} else {
			imageButton.setImageResource(R.drawable.video_place_holder);
		}
	}

	/**
	 * Records how many seconds of segment index were played before a resume, renames the partial
	 * segment file, and returns the total seconds played for that segment so far.
	 */
	public int getSecondJson(int duration, String key, int index, int max,
			float ratio, String episodePath) {
		int localRet = 0;
		String localStr = "_0";
		JSONArray record = new JSONArray();
		JSONArray localArr = new JSONArray();
		String previousPath = episodePath + File.separator + key;
		File previousFile = new File(previousPath);
		if (previousFile.exists()) {
			try {
				record = new JSONArray(readFileSdcard(previousPath));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// With no record file yet, starts with max empty arrays, one per segment, so
			// getJSONArray(index - 1) finds a slot.
			for (int recordSize = 0; recordSize < max; recordSize++) {
				record.put(new JSONArray());
			}
		}
		try {
			int i = index - 1;
			localArr = record.getJSONArray(i);
			// Example: duration 40 and ratio 0.5 give 20 seconds; with an earlier part of 12
			// stored for this segment, localRet is 32 and localStr is "_1".
			int localInt = (int) (duration * ratio);
			if (localArr.length() != 0) {
				int sum = 0;
				for (int j = 0; j < localArr.length(); j++) {
					sum += localArr.getInt(j);
				}
				localRet = sum + localInt;
				localStr = "_" + localArr.length();
			} else {
				localRet = localInt;
			}
			// A positive ratio commits the part: with index 2, "1.seg" becomes "1_1.seg", 20 is
			// appended to the record, and the record file is rewritten; a zero ratio only reports.
			if (ratio > 0.0) {
				String origPath = episodePath + File.separator + (index - 1)
						+ ".seg";
				String newPath = episodePath + File.separator + (index - 1)
						+ localStr + ".seg";
				File origFile = new File(origPath);
				File newFile = new File(newPath);
				origFile.renameTo(newFile);
				localArr.put(localInt);
				record.put(index - 1, localArr);
				writeFileSdcard(previousPath, record.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return localRet;
	}

	/**
	 * Builds a comma-separated segment list and a matching duration list, expanding each segment
	 * into its saved parts and a remainder when a record file exists.
	 */
	public String[] getDurations(String episodePath, String segVal,
			String playLength, String key) {
		String returnStr[] = new String[2];
		String durationStr = "";
		String segmentStr = "";
		List<String> segment = new ArrayList<String>();
		List<String> duration = new ArrayList<String>();
		JSONArray record = new JSONArray();
		JSONArray localArr = new JSONArray();
		// Keeps only the first two "/" parts of segVal as the folder prefix for generated segment
		// names, so segVal needs at least two parts.
		String a[] = segVal.split("/");
		String segmentPath = a[0] + "/" + a[1] + "/";
		String s[] = playLength.split(",");
		String previousPath = episodePath + File.separator + key;
		File previousFile = new File(previousPath);
		if (previousFile.exists()) {
			try {
				record = new JSONArray(readFileSdcard(previousPath));
				/*
				 * record: one array per segment, holding the seconds already
				 * played in each of its resumed parts
				 */
				for (int i = 0; i < record.length(); i++) {
					localArr = record.getJSONArray(i);
					int localRet = 0;
					for (int j = 0; j < localArr.length(); j++) {
						segment.add(segmentPath + i + "_" + j + ".seg");
						duration.add("" + localArr.getInt(j));
						localRet += localArr.getInt(j);
					}
					segment.add(segmentPath + i + ".seg");
					// Remainder is the segment's full length minus the seconds already played;
					// example: 60 with parts 12 and 20 gives "0_0.seg,0_1.seg,0.seg" and
					// "12,20,28".
					int rc = Integer.parseInt(s[i]) - localRet;
					// A zero or negative remainder becomes 5 seconds, so every segment keeps a
					// positive duration.
					if (rc <= 0)
						rc = 5;
					duration.add(String.valueOf(rc));
				}

				// List.toString gives "[a, b]"; removing brackets, newlines and spaces leaves
				// "a,b".
				segmentStr = segment.toString().replace("[", "")
						.replace("]", "").replace("\n", "").replace(" ", "");
				durationStr = duration.toString().replace("[", "")
						.replace("]", "").replace("\n", "").replace(" ", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			segmentStr = segVal;
			durationStr = playLength;
		}
		returnStr[0] = segmentStr;
		returnStr[1] = durationStr;

		return returnStr;
	}

	/**
	 * Sums the byte sizes of every .seg file in the folder; a missing folder makes listFiles
	 * return null.
	 */
	public int getPreviousMax(String episodePath) {
		int previousMax = 0;
		File episodeFile = new File(episodePath);
		File segments[] = episodeFile.listFiles();
		for (File f : segments) {
			if (f.getName().endsWith(".seg")) {
				previousMax += f.length();
			}
		}
		return previousMax;
	}

	/**
	 * Returns the first DownloadList slot whose activity does not resolve, has no stored status,
	 * or is marked "finished"; returns "" when none of the slots qualifies.
	 */
	public String getAvailableClass(String packageName) {
		boolean found = false;
		String className = "";
		for (int i = 0; i < downloadListCount && !found; i++) {
			Intent intent = new Intent();
			intent.setClassName(packageName, packageName + "."
					+ "DownloadList" + i);
			// Slots are checked in order 0 to 9, so a lower free slot is always chosen before a
			// higher one.
			if (context.getPackageManager().resolveActivity(intent, 0) == null) {
				found = true;
				className = "DownloadList" + i;
			} else {
				String s = getDownloadList("DownloadList" + i);
				if (s.equals("unused")) {
					found = true;
					className = "DownloadList" + i;
				} else {
					String[] sa = s.split("_");
					if (sa[0].equals("finished")) {
						found = true;
						className = "DownloadList" + i;
					}
				}
			}
		}
		return className;
	}

	/**
	 * Picks the slot with the oldest timestamp in its "status_millis" value; slots with no
	 * timestamp are skipped, and DownloadList0 is the fallback.
	 */
	public String getFirstClass(String packageName) {
		long firstTime = System.currentTimeMillis();
		int firstClass = -1;
		for (int i = 0; i < downloadListCount; i++) {
			String s = getDownloadList("DownloadList" + i);
			String[] sa = s.split("_");
			if (sa.length > 1) {
				long time = Long.parseLong(sa[1]);
				if (time < firstTime) {
					firstTime = time;
					firstClass = i;
				}
			}
		}
		String className;
		if (firstClass >= 0) {
			className = "DownloadList" + firstClass;
		} else {
			className = "DownloadList" + 0;
		}
		return className;
	}

	/**
	 * Example: "pkg.DownloadList3" gives slot 3, whose status is set to "unused", which
	 * setSharedPref turns into removal of the key.
	 */
	public void removeDownloadList(String className) {
		String[] sa = className.split("\\.");
		String s = sa[sa.length - 1];
		int n = Integer.parseInt(s.replace("DownloadList", ""));
		if (n < downloadListCount) {
			setDownloadList(s, "unused");
		}
	}

	/**
	 * Stores "status_millis" for the slot, the format that getAvailableClass and getFirstClass
	 * split on "_".
	 */
	public void updateDownloadList(String className, String status) {
		String[] sa = className.split("\\.");
		String s = sa[sa.length - 1];
		int n = Integer.parseInt(s.replace("DownloadList", ""));
		if (n < downloadListCount) {
			setDownloadList(s, status + "_" + System.currentTimeMillis());
		}
	}

	/**
	 * Links are stored under "ID" plus the subject id in the "downloadclass" file; "unused" means
	 * no link.
	 */
	public String getLinkClass(String id) {
		String SharedPreferenceName = "downloadclass";
		String s = getSharedPref(SharedPreferenceName, "ID" + id);
		Log.i("getLinkClass", id + ": " + s);
		return s;
	}

	public void setLinkClass(String id, String className) {
		String SharedPreferenceName = "downloadclass";
		Log.i("setLinkClass", id + ": " + className);
		setSharedPref(SharedPreferenceName, "ID" + id, className);
	}

	/**
	 * Stores only the simple class name after the last dot, so showDownloadList can add the
	 * package prefix again.
	 */
	public void setLinkClassName(String id, String className) {
		String[] sa = className.split("\\.");
		String s = sa[sa.length - 1];
		String SharedPreferenceName = "downloadclass";
		setSharedPref(SharedPreferenceName, "ID" + id, s);
	}

	private String getDownloadList(String key) {
		String SharedPreferenceName = "downloadlist";
		return getSharedPref(SharedPreferenceName, key);
	}

	private void setDownloadList(String key, String status) {
		String SharedPreferenceName = "downloadlist";
		setSharedPref(SharedPreferenceName, key, status);
	}

	/**
	 * Returns a Bundle with only the stored keys, leaving out any whose value is "unused".
	 */
	public Bundle getNotifyIntent() {
		String SharedPreferenceName = "notifyintent";
		Bundle bundle = new Bundle();
		String subjectTitleStr = getSharedPref(SharedPreferenceName, "title");
		String subjectImage = getSharedPref(SharedPreferenceName, "image");
		String className = getSharedPref(SharedPreferenceName, "classname");
		if (subjectTitleStr != null && !subjectTitleStr.equals("unused"))
			bundle.putString("title", subjectTitleStr);
		if (subjectImage != null && !subjectImage.equals("unused"))
			bundle.putString("image", subjectImage);
		if (className != null && !className.equals("unused"))
			bundle.putString("classname", className);
		return bundle;
	}

	/**
	 * Missing bundle keys give null, which setSharedPref turns into removal, so saving an empty
	 * Bundle clears all three entries.
	 */
	public void setNotifyIntent(Bundle bundle) {
		String SharedPreferenceName = "notifyintent";
		String subjectTitleStr = bundle.getString("title");
		String subjectImage = bundle.getString("image");
		String className = bundle.getString("classname");
		setSharedPref(SharedPreferenceName, "title", subjectTitleStr);
		setSharedPref(SharedPreferenceName, "image", subjectImage);
		setSharedPref(SharedPreferenceName, "classname", className);
	}

	/**
	 * Builds an intent for the stored class unless it is empty or equals currentclass, then clears
	 * the stored notify data so it is used at most once.
	 */
	public Intent parseNotify(String currentclass) {
		Intent intent = null;
		Bundle bundle = getNotifyIntent();
		if (bundle != null) {
			String className = bundle.getString("classname");
			if (className != null && !className.equals("")
					&& !currentclass.equals(className)) {
				intent = sendIntent(bundle, className);
			}
			setNotifyIntent(new Bundle());
		}
		return intent;
	}

	/**
	 * REORDER_TO_FRONT brings an already running instance of the activity forward instead of
	 * starting a new one.
	 */
	public Intent sendIntent(Bundle bundle, String className) {
		Intent intent = new Intent();
		intent.setClassName(context, className);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * Reads the byte count from fileSize.txt; a missing or empty file gives 11,000,000, and
	 * non-numeric text throws NumberFormatException.
	 */
	public int getFileSize(String episodePath) {
		int fileSize;
		String fileSizePath = episodePath + File.separator + "fileSize.txt";
		String s = readFileSdcard(fileSizePath);
		if (s.equals("")) {
			fileSize = 11 * 1000 * 1000;
		} else {
			fileSize = Integer.parseInt(s);
		}
		return fileSize;
	}

	public void putFileSize(String episodePath, int finishedFileSize) {
		String fileSizePath = episodePath + File.separator + "fileSize.txt";
		writeFileSdcard(fileSizePath, "" + finishedFileSize);
	}

	/**
	 * Sums the sizes of the saved part files of segment index; example: index 4 counts files named
	 * "3_0.seg", "3_1.seg" and so on.
	 */
	public int getCompleteSize(String episodePath, int index) {
		int localRet = 0;
		File localFile = new File(episodePath);
		File segments[] = localFile.listFiles();
		for (File f : segments) {
			if (f.getName().startsWith((index - 1) + "_")
					& f.getName().endsWith(".seg")) {
				localRet += f.length();
			}
		}
		return localRet;
	}

	/**
	 * Free space as available blocks times block size in mebibytes, cut down to a whole number.
	 */
	public int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		double sdFreeMB = ((double) stat.getAvailableBlocks() * stat
				.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	/**
	 * Chooses the activity for a subject in this order: its linked slot, then a free slot that
	 * becomes linked, then the oldest slot, and passes the subject details as extras.
	 */
	public Intent showDownloadList(String subjectId, String subjectTitleStr,
			String subjectImage, boolean fromBackground) {
		Intent intent = new Intent("android.intent.action.MAIN");
		String packageName = context.getPackageName();
		String className = "";
		String linkClass = getLinkClass(subjectId);
		if (linkClass != null && !linkClass.equals("unused")
				&& !linkClass.equals("")) {
			intent.setClassName(packageName, packageName + "." + linkClass);
			setLinkClass(subjectId, linkClass);
		} else {
			String newClass = getAvailableClass(packageName);
			if (newClass.equals("")) {
				className = getFirstClass(packageName);
				intent.setClassName(packageName, packageName + "." + className);
			} else {
				intent.setClassName(packageName, packageName + "." + newClass);
				setLinkClass(subjectId, newClass);
			}
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		Bundle bundle = new Bundle();
		bundle.putString("subjectId", subjectId);
		bundle.putString("title", subjectTitleStr);
		bundle.putString("image", subjectImage);
		// "class" stays empty unless every slot was busy and the oldest one was reused.
		bundle.putString("class", className);
		bundle.putBoolean("start", fromBackground);
		intent.putExtras(bundle);
		return intent;
	}
}
