package cn.lormeza.sdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizKSXmlRpcServer.WizDownloadDataEvents;
import cn.lormeza.sdk.api.WizObject.WizCert;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.api.WizSDK;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.api.WizAsyncAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class WizMisc {

	/** Request codes handed out by getActivityId; they stay within the 16 bits that fragments allow. */
	private static final AtomicInteger sActivityId = new AtomicInteger(10000);

	public static String genGUID() {
		return UUID.randomUUID().toString();
	}

	/** A distinct activity request code on each call. */
	public static int getActivityId() {
		return sActivityId.incrementAndGet();
	}

	/////////////////////////////////////////////////////////
	// strings, arrays and sets

	public static boolean textEquals(String text1, String text2) {
		if (TextUtils.isEmpty(text1) && TextUtils.isEmpty(text2)) {
			return true;
		}
		return TextUtils.equals(text1, text2);
	}

	public static boolean isEmptyArray(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isEmptySet(Set<?> set) {
		return set == null || set.isEmpty();
	}

	/** Splits text at each of the separator characters; the parts are trimmed, empty parts dropped. */
	public static ArrayList<String> string2ArrayList(String text, String separators) {
		ArrayList<String> list = new ArrayList<>();
		if (TextUtils.isEmpty(text)) {
			return list;
		}
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || separators.indexOf(text.charAt(i)) >= 0) {
				String part = text.substring(start, i).trim();
				if (part.length() > 0) {
					list.add(part);
				}
				start = i + 1;
			}
		}
		return list;
	}

	public static ArrayList<String> string2ArrayList(String text, char separator) {
		return string2ArrayList(text, String.valueOf(separator));
	}

	public static String[] string2Array(String text, String separators) {
		ArrayList<String> list = string2ArrayList(text, separators);
		return list.toArray(new String[list.size()]);
	}

	public static String[] string2Array(String text, char separator) {
		return string2Array(text, String.valueOf(separator));
	}

	public static HashSet<String> string2HashSet(String text, char separator) {
		return new HashSet<>(string2ArrayList(text, separator));
	}

	public static HashSet<String> array2HashSet(String[] array) {
		HashSet<String> set = new HashSet<>();
		if (array != null) {
			Collections.addAll(set, array);
		}
		return set;
	}

	public static ArrayList<String> hashSet2Array(HashSet<String> set) {
		return set == null ? new ArrayList<String>() : new ArrayList<>(set);
	}

	public static String hashSet2String(HashSet<String> set, char separator) {
		return set == null ? "" : TextUtils.join(String.valueOf(separator), set);
	}

	public static String stringArray2Strings(List<String> list, String separator) {
		return list == null ? "" : TextUtils.join(separator, list);
	}

	public static String stringArray2Strings(List<String> list, char separator) {
		return stringArray2Strings(list, String.valueOf(separator));
	}

	/**
	 * Splits text into items at the itemSeparators characters and each item at its first
	 * keyValueSeparator; items without one are left out. "a?b=1&c=2" with "?&", '=' gives {b=1, c=2}.
	 */
	public static HashMap<String, String> keyValueList2Map(String text, String itemSeparators, char keyValueSeparator) {
		HashMap<String, String> map = new HashMap<>();
		for (String item : string2ArrayList(text, itemSeparators)) {
			int index = item.indexOf(keyValueSeparator);
			if (index > 0) {
				map.put(item.substring(0, index), item.substring(index + 1));
			}
		}
		return map;
	}

	@SafeVarargs
	public static <T> ArrayList<T> asList(T... items) {
		return new ArrayList<>(Arrays.asList(items));
	}

	public static <T> Set<T> cloneSet(Set<T> set) {
		return new HashSet<>(set);
	}

	public static ArrayList<String> getDocumentsGuid(List<WizDocument> documents) {
		ArrayList<String> guids = new ArrayList<>();
		if (documents != null) {
			for (WizDocument document : documents) {
				guids.add(document.guid);
			}
		}
		return guids;
	}

	/** Bytes to binary megabytes, rounded half up to the given number of decimals. */
	public static double b2Mb(long bytes, int decimals) {
		return new BigDecimal(bytes).divide(new BigDecimal(1024 * 1024), decimals, RoundingMode.HALF_UP)
				.doubleValue();
	}

	/////////////////////////////////////////////////////////
	// language: "zh_cn" for the note scripts, "zh-CN" for the server

	public static String getLanguage() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry().toLowerCase(Locale.US);
		String language = locale.getLanguage().toLowerCase(Locale.US);
		return TextUtils.isEmpty(country) ? language : language + "_" + country;
	}

	/** As getLanguage, but every English locale is plain "en". */
	public static String getLanguageForJs() {
		String language = getLanguage();
		return language.startsWith("en") ? "en" : language;
	}

	public static String getLanguageCurrent() {
		Locale locale = Locale.getDefault();
		String country = locale.getCountry();
		return TextUtils.isEmpty(country) ? locale.getLanguage() : locale.getLanguage() + "-" + country;
	}

	/** getLanguageCurrent's value for simplified Chinese. */
	public static CharSequence getLanguageChina() {
		return Locale.SIMPLIFIED_CHINESE.getLanguage() + "-" + Locale.SIMPLIFIED_CHINESE.getCountry();
	}

	/////////////////////////////////////////////////////////
	// device and account

	public static String getToken() throws IOException {
		return WizASXmlRpcServer.getInstance().getToken();
	}

	public static int dip2px(Context context, int dip) {
		return UnitUtil.dip2px(context, dip);
	}

	/** The pixel offset of a list from its top: 0 when its first row shows in full (or it is empty). */
	/** 0 when the list is at its top, or is not on screen yet (a pager page not yet attached). */
	public static int getScrollY(AbsListView view) {
		View first = view == null ? null : view.getChildAt(0);
		if (first == null) {
			return 0;
		}
		return view.getFirstVisiblePosition() * first.getHeight() - first.getTop() + view.getPaddingTop();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public interface SDCardStatusAction {
		void onSDCardAvailable();

		void onSDCardUnAvailable();
	}

	public static void sdCardExists(SDCardStatusAction action) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			action.onSDCardAvailable();
		} else {
			action.onSDCardUnAvailable();
		}
	}

	/**
	 * The path of the file that uri names. A content uri without a file path of its own is copied
	 * into the cache directory under its display name. Null if it cannot be read.
	 */
	public static String getFileNameFromUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			return uri.getPath();
		}
		ContentResolver resolver = context.getContentResolver();
		String path = queryString(resolver, uri, MediaStore.MediaColumns.DATA);
		if (!TextUtils.isEmpty(path) && new File(path).canRead()) {
			return path;
		}
		String name = queryString(resolver, uri, OpenableColumns.DISPLAY_NAME);
		name = new File(TextUtils.isEmpty(name) ? String.valueOf(uri.getLastPathSegment()) : name).getName();
		File file = new File(new File(context.getCacheDir(), "uri_files/" + genGUID()), name);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = resolver.openInputStream(uri);
			if (in == null) {
				return null;
			}
			FileUtils.forceMkdir(file.getParentFile());
			out = new FileOutputStream(file);
			IOUtils.copy(in, out);
			return file.getAbsolutePath();
		} catch (IOException | SecurityException e) {
			Logger.printExceptionToFile(e);
			return null;
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	private static String queryString(ContentResolver resolver, Uri uri, String column) {
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { column }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (RuntimeException e) {
			// the provider has no such column
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public static long getNotesCapacityOfAccount(Context context, String userId) {
		return WizStorageManager.getNotesCapacityOfAccount(context, userId);
	}

	/** Deletes the files of resPath whose names the note text does not mention. */
	public static void clearUselessImage(Context context, String resPath, String text) {
		File[] files = TextUtils.isEmpty(resPath) ? null : new File(resPath).listFiles();
		if (files == null) {
			return;
		}
		String content = text == null ? "" : text;
		for (File file : files) {
			if (file.isFile() && !content.contains(file.getName())) {
				FileUtils.deleteQuietly(file);
			}
		}
	}

	/**
	 * Whether the user has bought the advanced feature (e.g. "advanced_add_remind"). Purchases
	 * are recorded, one boolean per feature name, in the "advance_features_&lt;userId&gt;"
	 * preferences; a feature with no record is not got.
	 */
	public static boolean isAdvanceFeatureGot(String feature, String userId) {
		SharedPreferences preferences = WizSDK.getApplicationContext()
				.getSharedPreferences("advance_features_" + userId, Context.MODE_PRIVATE);
		return preferences.getBoolean(feature, false);
	}

	public static boolean isFullCert(WizCert cert) {
		return cert != null && cert.isFullCert();
	}

	/////////////////////////////////////////////////////////
	// encrypted notes: the ziw file format is ZiwUtil's

	/**
	 * Encrypts the note's ziw file in place. False when it has no ziw file; a wrong password
	 * throws WizInvalidPasswordException.
	 */
	public static boolean encryptDocumentForRead(WizDocument document, WizDatabase db, String password,
			WizCert cert) throws IOException {
		File ziw = document.getZiwFile(WizSDK.getApplicationContext(), db.getUserId());
		if (!ziw.exists()) {
			return false;
		}
		ZiwUtil.encryptFile(ziw, password, cert);
		return true;
	}

	/**
	 * Turns an encrypted ziw file back into a plain one in place. False when the file does not
	 * exist; a wrong password throws WizInvalidPasswordException.
	 */
	public static boolean decryptDocument(File ziw, String password, WizCert cert) throws IOException {
		if (!ziw.exists()) {
			return false;
		}
		ZiwUtil.decryptFile(ziw, password, cert);
		return true;
	}

	/** Decrypts and unzips the note into its reading folder (getNotePath). */
	public static boolean decryptAndUnzipDocument(Context context, String userId, WizDocument document,
			String password, WizCert cert) throws IOException {
		return decryptAndUnzip(document.getZiwFile(context, userId), new File(document.getNotePath(context)),
				password, cert);
	}

	/** As decryptAndUnzipDocument; events, if any, hears 100 when the note is ready. */
	public static boolean decryptAndUnzipDocumentForReading(Context context, String userId, WizDocument document,
			String password, WizCert cert, WizDownloadDataEvents events)
			throws IOException {
		boolean ret = decryptAndUnzipDocument(context, userId, document, password, cert);
		if (ret && events != null) {
			events.onProgress(100);
		}
		return ret;
	}

	/** Decrypts and unzips the note into its editing folder (getEditNotePath). */
	public static boolean decryptAndUnzipDocumentForEditing(Context context, String userId, WizDocument document,
			String password, WizCert cert) throws IOException {
		return decryptAndUnzip(document.getZiwFile(context, userId), new File(document.getEditNotePath(context)),
				password, cert);
	}

	private static boolean decryptAndUnzip(File ziw, File destDir, String password, WizCert cert) throws IOException {
		if (!ziw.exists()) {
			return false;
		}
		ZiwUtil.unzipZiwFile(ziw, destDir, "", password, cert);
		return true;
	}

	/**
	 * For checking a password: makes file (any content) an encrypted ziw file, by zipping it and
	 * encrypting the zip. False if that fails, as it does for a wrong password.
	 */
	public static boolean encryptFileForCheckPassword(File file, String password, WizCert cert) {
		File zip = new File(file.getAbsolutePath() + ".zip");
		try {
			ZipUtil.zipData(Collections.singletonList(file.getAbsolutePath()), zip, file.getParent());
			ZiwUtil.encryptFile(zip, file, password, cert);
			return true;
		} catch (IOException e) {
			Logger.printExceptionToFile(e);
			return false;
		} finally {
			FileUtils.deleteQuietly(zip);
		}
	}

	/** Decrypts, in place, a file made by encryptFileForCheckPassword; false for a wrong password. */
	public static boolean decryptFileForCheckPassword(File file, String password, WizCert cert) {
		try {
			ZiwUtil.decryptFile(file, password, cert);
			return true;
		} catch (IOException e) {
			Logger.printExceptionToFile(e);
			return false;
		}
	}

	/** A wrong certificate password. ZiwUtil.WizInvalidPasswordException, which ZiwUtil throws, is one. */
	public static class WizInvalidPasswordException extends IOException {
		private static final long serialVersionUID = 1L;

		public WizInvalidPasswordException(String message) {
			super(message);
		}
	}

	public static class MD5Util {
		/** The MD5 of the file's content, in lowercase hex. */
		public static String makeMD5ForFile(File file) throws IOException {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					digest.update(buf, 0, len);
				}
			} finally {
				IOUtils.closeQuietly(in);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		}
	}

	public static class WizMedalMisc {
		public static void getNewMedal(int achievementId, boolean isPrefer) {
			WizMedalUtil.getNewMedal(achievementId, isPrefer);
		}
	}

	/** The template store of the older screens: the server's template list, kept in the templates folder. */
	public static class WizTemplateMisc {
		private static File getLocalJsonFile() {
			return new File(WizStorageManager.getTemplatesDir(WizSDK.getApplicationContext()), "store_json");
		}

		public static List<cn.lormeza.sdk.api.WizObject.WizTemplate> getTemplates(boolean fromServer) throws Exception {
			if (fromServer) {
				updateTemplateFromServerAndSaveToLocal();
			}
			List<cn.lormeza.sdk.api.WizObject.WizTemplate> lst = new ArrayList<>();
			File file = getLocalJsonFile();
			if (!file.exists()) {
				return lst;
			}
			org.json.JSONObject json = new org.json.JSONObject(FileUtils.readFileToString(file, "UTF-8"));
			org.json.JSONArray array = json.getJSONArray("templates");
			for (int i = 0; i < array.length(); i++) {
				org.json.JSONObject item = array.getJSONObject(i);
				cn.lormeza.sdk.api.WizObject.WizTemplate template = new cn.lormeza.sdk.api.WizObject.WizTemplate();
				template.id = item.getLong("id");
				template.name = item.getString("name");
				template.previewLink = json.getString("preview_link").replace("{file_name}", item.getString("fileName"));
				template.price = item.optBoolean("isFree", true) ? 0 : item.optInt("price", 1);
				template.bought = item.optBoolean("bought", false);
				lst.add(template);
			}
			return lst;
		}

		public static void updateTemplateFromServerAndSaveToLocal() throws Exception {
			FileUtils.writeStringToFile(getLocalJsonFile(), WizASXmlRpcServer.getInstance().getAllTemplates(), "UTF-8");
		}

		/** The template script and each template's icon. */
		public static void checkAndDownloadFiles() throws Exception {
			File file = getLocalJsonFile();
			if (!file.exists()) {
				return;
			}
			org.json.JSONObject json = new org.json.JSONObject(FileUtils.readFileToString(file, "UTF-8"));
			File js = cn.lormeza.sdk.api.WizObject.WizTemplate.getJsFile();
			if (!js.exists()) {
				cn.lormeza.sdk.settings.WizSystemSettings.setTemplateJsVersion(json.getString("template_js_version"));
				js = cn.lormeza.sdk.api.WizObject.WizTemplate.getJsFile();
				HttpUtil.download(json.getString("template_js_link"), js, null);
			}
			org.json.JSONArray array = json.getJSONArray("templates");
			for (cn.lormeza.sdk.api.WizObject.WizTemplate template : getTemplates(false)) {
				File icon = template.getIconImg();
				if (!icon.exists()) {
					for (int i = 0; i < array.length(); i++) {
						if (array.getJSONObject(i).getLong("id") == template.id) {
							HttpUtil.download(json.getString("icon_link").replace("{file_name}", array.getJSONObject(i).getString("fileName")), icon, null);
						}
					}
				}
			}
		}

		public static void downloadTemplate(cn.lormeza.sdk.api.WizObject.WizTemplate template) throws Exception {
			HttpUtil.download(cn.lormeza.sdk.api.WizApiUrl2.getInstance().getAs() + "/as/templates/download/" + template.id,
					template.getTemplateFile(), null);
		}

		/** The local list first, then the server's, each sent to the templates listeners. */
		public static void getLocalTemplateAndServerTemplate() {
			WizAsyncAction.startAsyncAction(null, new WizAsyncAction.WizAction() {
				@Override
				public void onBegin(Object actionData) {
				}

				@Override
				public Object work(WizAsyncAction.WizAsyncActionThread thread, Object actionData) throws Exception {
					thread.sendStatusMessage(null, 0, 0, getTemplates(false));
					updateTemplateFromServerAndSaveToLocal();
					checkAndDownloadFiles();
					return getTemplates(false);
				}

				@SuppressWarnings("unchecked")
				@Override
				public void onStatus(Object actionData, String status, int arg1, int arg2, Object obj) {
					cn.lormeza.sdk.api.WizEventsCenter.sendGetLocalTemplatesMessage((List<cn.lormeza.sdk.api.WizObject.WizTemplate>) obj);
				}

				@SuppressWarnings("unchecked")
				@Override
				public void onEnd(Object actionData, Object ret) {
					cn.lormeza.sdk.api.WizEventsCenter.sendGetServerTemplatesMessage((List<cn.lormeza.sdk.api.WizObject.WizTemplate>) ret);
				}

				@Override
				public void onException(Object actionData, Exception e) {
				}
			});
		}
	}
}
