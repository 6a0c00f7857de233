/*
 * Builds and caches the list of note templates offered to the app. initTemplates fetches the
 * template catalogue JSON from the server, saves it to a local file, and reads that saved copy
 * when the fetch or the save throws. It then parses the templates and downloads the shared script
 * and each template's images and body into the templates directory. A built-in Markdown template
 * is put first, and the result refills the static list that getTemplates and getDefaultTemplate
 * read; getTemplates fills it on first use.
 */
package cn.lormeza.sdk.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizApiUrl2;
import cn.lormeza.sdk.api.WizObject.WizTemplate2;
import cn.lormeza.sdk.api.WizStorageManager;
import cn.lormeza.sdk.settings.WizSystemSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WizTemplateUtil {

	/**
	 * Shared by all callers and returned directly by getTemplates; initTemplates clears and
	 * refills it instead of replacing the reference, so the field is never null.
	 */
	private static List<WizTemplate2> mCachedTemplates = new ArrayList<WizTemplate2>();

	/**
	 * Makes at most five attempts, and any exception aborts an attempt while leaving the previous
	 * cache untouched. The sleep after attempt i is 1000 * i ms, so the delays are 0, 1, 2, 3 and
	 * 4 seconds: about 10 seconds of waiting, plus network time, when every attempt fails.
	 */
	public static void initTemplates(Context context) {
		for (int i = 0; i < 5; i++) {
			try {
				// 载入文档模板
				String json = "";
				try {
					// Saving happens only after a successful fetch; saved text that is not valid
					// JSON makes the JSONObject constructor below throw, failing the attempt.
					json = WizASXmlRpcServer.getInstance().getAllTemplates();
					// save to local
					save2Local(context, json);
				} catch (Exception e) {
					json = readFromLocal(context);
				}
				JSONObject jsonObject = new JSONObject(json);
				String templateJsLink = jsonObject.getString("template_js_link");
				String previewLink = jsonObject.getString("preview_link");
				String templateJsVersion = jsonObject.getString("template_js_version");

				String iconLink = jsonObject.getString("icon_link");
				String defaultIconLink = jsonObject.getString("default_icon_link");
				String thumbLink = jsonObject.getString("thumb_link");

				JSONArray templateArray = jsonObject.getJSONArray("templates");
				List<WizTemplate2> lst = jsonArray2TemplateList(templateArray, previewLink);
				// Downloads run before the cache is touched, so a failed script or image download
				// keeps the old list in place.
				checkAndDownload(context, templateJsLink, templateJsVersion, iconLink, defaultIconLink, thumbLink, lst);
				// add markdown 文档
				WizTemplate2 markdownTemplate = getMarkdownTemplate(context);
				lst.add(0, markdownTemplate);
				mCachedTemplates.clear();
				mCachedTemplates.addAll(lst);
				return;
			} catch (Exception e) {
				// retry after a growing delay
			}
			SystemClock.sleep(1000 * i);
		}
	}

	/**
	 * Builds the built-in template with id -1 and copies its three images from the app assets only
	 * when the target file is missing. Copy failures are logged and the template is still
	 * returned. The thumbnail is the cn image when the default language matches simplified
	 * Chinese, and the en image otherwise.
	 */
	private static WizTemplate2 getMarkdownTemplate(Context context) {
		String language = Locale.getDefault().getLanguage();
		WizTemplate2 temp = new WizTemplate2("markdown", "", -1, true, "Markdown", "", language,
				"http://blog.vendor.example/markdown-template");

		File icon = temp.getIcon(context);
		File defaultIcon = temp.getDefaultIcon(context);
		File thumb = temp.getThumb(context);
		try {
			if (!icon.exists()) {
				AssetsUtil.copyAssetsFile(context, "img/templates/markdown_template_icon.png", icon);
			}
			if (!defaultIcon.exists()) {
				AssetsUtil.copyAssetsFile(context, "img/templates/markdown_template_default_icon.png", defaultIcon);
			}
			if (!thumb.exists()) {
				if (Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
					AssetsUtil.copyAssetsFile(context, "img/templates/markdown_template_thumb_cn.png", thumb);
				} else {
					AssetsUtil.copyAssetsFile(context, "img/templates/markdown_template_thumb_en.png", thumb);
				}
			}
		} catch (IOException e) {
			Logger.printExceptionToFile(e);
		}
		return temp;
	}

	/**
	 * The first call can block on network work and retry sleeps, and it returns an empty list if
	 * every attempt fails. The live cache list is returned, not a copy.
	 */
	public static List<WizTemplate2> getTemplates(Context context) {
		if (mCachedTemplates == null || mCachedTemplates.isEmpty()) {
			initTemplates(context);
		}
		return mCachedTemplates;
	}

	/**
	 * The script file name includes its version, so a new version downloads a new file, and the
	 * version is stored only after that download returns. Image download failures propagate and
	 * abort the attempt, while a failed template body download is only printed.
	 */
	private static void checkAndDownload(Context context, String templateJsLink, String templateJsVersion,
			String iconLink, String defaultIconLink, String thumbLink, List<WizTemplate2> lst) throws IOException {
		File js = getTemplateJsFile(context, templateJsVersion);
		downloadFileIfNeeded(js, templateJsLink);
		WizSystemSettings.setTemplateJsVersion(templateJsVersion);
		for (WizTemplate2 template : lst) {
			File icon = template.getIcon(context);
			File defaultIcon = template.getDefaultIcon(context);
			File thumb = template.getThumb(context);
			// Placeholders are filled per template: a link ending in {file_name}.png with fileName
			// abc becomes abc.png.
			String iconUrl = iconLink.replace("{file_name}", template.fileName);
			String defaultIconUrl = defaultIconLink.replace("{file_name}", template.fileName).replace("{client_type}",
					"android");
			String thumbUrl = thumbLink.replace("{file_name}", template.fileName);
			downloadFileIfNeeded(icon, iconUrl);
			downloadFileIfNeeded(defaultIcon, defaultIconUrl);
			downloadFileIfNeeded(thumb, thumbUrl);
			try {
				File file = template.getTemplate(context);
				downloadFileIfNeeded(file, WizApiUrl2.getInstance().getAs() + "/as/templates/download/" + template.id);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Existence is the only check, so a file already on disk is never refreshed.
	 */
	private static void downloadFileIfNeeded(File file, String link) throws IOException {
		if (file.exists()) {
			return;
		}
		HttpUtil.download(link, file, null);
	}

	private static WizTemplate2 json2Template(JSONObject json, String previewPath) throws JSONException {
		String fileName = json.getString("fileName");
		String folder = json.optString("folder", "");
		// A literal string null is treated the same as a missing folder.
		if (TextUtils.equals(folder, "null")) {
			folder = "";
		}
		long id = json.getLong("id");
		boolean isFree = json.getBoolean("isFree");
		String name = json.getString("name");
		String nameEn = json.getString("title");
		String version = json.getString("version");
		String preview = previewPath.replace("{file_name}", fileName);
		WizTemplate2 template = new WizTemplate2(fileName, folder, id, isFree, name, nameEn, version, preview);
		return template;
	}

	private static List<WizTemplate2> jsonArray2TemplateList(JSONArray array, String previewPath) throws JSONException {
		List<WizTemplate2> lst = new ArrayList<WizTemplate2>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			WizTemplate2 temp = json2Template(json, previewPath);
			lst.add(temp);
		}
		return lst;
	}

	private static void save2Local(Context context, String json) throws IOException {
		File file = getLocalJsonFile(context);
		FileUtils.writeStringToFile(file, json);
	}

	private static String readFromLocal(Context context) {
		File file = getLocalJsonFile(context);
		return FileUtil.loadTextFromFile(file);
	}

	private static File getLocalJsonFile(Context context) {
		File parent = WizStorageManager.getTemplatesDir(context);
		File file = new File(parent, "json");
		return file;
	}

	private static File getTemplateJsFile(Context context, String templateJsVersion) {
		File parent = WizStorageManager.getTemplatesDir(context);
		File js = new File(parent, "js_" + templateJsVersion);
		return js;
	}

	/**
	 * Uses the version stored by the last successful checkAndDownload.
	 */
	public static File getTemplateJsFile(Context context) {
		return getTemplateJsFile(context, WizSystemSettings.getTemplateJsVersion());
	}

	/**
	 * Does not fill the cache. If the cache is empty or no template has the saved id, a fresh
	 * Markdown template is built each call.
	 */
	public static WizTemplate2 getDefaultTemplate(Context context) {
		long templateId = WizSystemSettings.getDefaultTemplateId(context);
		for (WizTemplate2 temp : mCachedTemplates) {
			if (temp.id == templateId) {
				return temp;
			}
		}
		return getMarkdownTemplate(context);
	}

}
