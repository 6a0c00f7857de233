package cn.lormeza.note.sdk.iflytek;

import cn.lormeza.sdk.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the text out of a dictation result: {"ws":[{"cw":[{"w":"..."}, ...]}, ...]}. Each entry of
 * "ws" is one word slot whose "cw" lists candidates, best first; the best candidates are joined.
 */
public class JsonParser {

	public static String parseIatResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray slots = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < slots.length(); i++) {
				JSONArray candidates = slots.getJSONObject(i).getJSONArray("cw");
				text.append(candidates.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			// A malformed result yields the words read before the fault.
			Logger.printExceptionToFile(e);
		}
		return text.toString();
	}
}
