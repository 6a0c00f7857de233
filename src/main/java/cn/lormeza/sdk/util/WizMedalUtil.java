/*
 * Loads the medal catalogue and the user's earned medals from the server. Each raw response is
 * cached in the medals folder as "all" or "user" and read back when a request fails. The catalogue
 * becomes groups, kept only for "all" or "android" clients, and a static map of medals by id, and
 * missing images are downloaded. The user response then marks medals in that map as got and
 * noticed, so the catalogue must load first. The state is static and unsynchronized, and the
 * getters return the live collections.
 */
package cn.lormeza.sdk.util;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import cn.lormeza.sdk.api.WizASXmlRpcServer;
import cn.lormeza.sdk.api.WizObject;
import cn.lormeza.sdk.api.WizStorageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WizMedalUtil {

    /**
     * Replaced in place on each catalogue load, so the list the getter returned earlier shows the
     * new contents.
     */
    private static List<WizObject.WizMedalGroup> mGroups = new ArrayList<>();

    /**
     * Each catalogue load puts entries by id, replacing earlier medal objects, and the user load
     * sets its flags on those objects.
     */
    private static HashMap<Long, WizObject.WizMedal2> mMedals = new HashMap<>();

    public static final int WIZ_ACHIEVEMENT_NEW_NOTE = 4;                                //创建笔记：创建任意类型笔记
    public static final int WIZ_ACHIEVEMENT_CHANGE_AVATAR = 5;                            //修改昵称或设置头像：修改用户昵称或设置用户头像
    public static final int WIZ_ACHIEVEMENT_CHANGE_NICK_NAME = 6;                            //修改昵称或设置头像：修改用户昵称或设置用户头像
    public static final int WIZ_ACHIEVEMENT_NEW_FOLDER = 7;                            //创建文件夹：创建自定义的文件夹
    public static final int WIZ_ACHIEVEMENT_NEW_MARKDOWN_NOTE =8;                        //创建markdown笔记：创建markdown笔记
    public static final int WIZ_ACHIEVEMENT_NEW_PHOTO_NOTE =9;                            //创建图片笔记：创建图片笔记
    public static final int WIZ_ACHIEVEMENT_NEW_RECORD_NOTE =10;                            //创建录音笔记:创建录音笔记
    public static final int	WIZ_ACHIEVEMENT_SORT_NOTE_LIST =11;                                //切换笔记列表：切换笔记列表排序位置，包括笔记标题/修改时间/创建时间
    public static final int WIZ_ACHIEVEMENT_CUSTOM_NOTE_LIST =12;                            //“定制笔记列表：定制列表是否显示 时间/文件夹/标签/简述/列表图”
    public static final int WIZ_ACHIEVEMENT_CHANGE_DEFAULT_FOLDER =18;                    //编辑文件夹/更改默认文件夹——更改默认文件夹
    public static final int WIZ_ACHIEVEMENT_GROUP_USER =19;                                //参与群组：加入个群组，包括创建的群组
    public static final int WIZ_ACHIEVEMENT_REFER_IN_NOTE_TITLE =21;                        //笔记标题中引用emoji：在笔记标题中引用emoji
    public static final int WIZ_ACHIEVEMENT_PASSWORD_PROTECT =23;                            //设置密码保护：给文件夹设置密码保护
    public static final int WIZ_ACHIEVEMENT_CHANGE_NOTE_FOLDER =25;                        //移动笔记/更改笔记文件夹：移动笔记至其它文件夹 或更改笔记编辑文件夹
    public static final int WIZ_ACHIEVEMENT_CHANGE_OFFLINE_NOTE = 26;                        //离线保存笔记：更改任意笔记的离线保存

    public static final int WIZ_ACHIEVEMENT_ANDROID_COPY = 29;                            //在微为上只复制保存笔记
    public static final int WIZ_ACHIEVEMENT_ANDROID_QUICK_NOTE = 30;                        //在微为上创建随手记

    public static final int WIZ_ACHIEVEMENT_NOTE_COUNT_60 = 32;     //创建笔记数量达到60篇
    public static final int WIZ_ACHIEVEMENT_NOTE_COUNT_300 = 33;    //创建笔记数量达到300篇
    public static final int WIZ_ACHIEVEMENT_NOTE_COUNT_600 = 34;    //创建笔记数量达到600篇
    public static final int WIZ_ACHIEVEMENT_NOTE_COUNT_1000= 35;    //创建笔记数量达到1000篇
    public static final int WIZ_ACHIEVEMENT_NOTE_COUNT_3000 = 36;   //创建笔记数量达到3000篇


    /**
     * Up to five attempts, stopping at the first where both steps succeed. The wait after a failed
     * attempt i is i seconds (0, 1, 2, 3), and it blocks the calling thread.
     */
    public static void initMedals(Context context) {
        for (int i = 0; i < 5; i++) {  //最多尝试5次
            try {
                initAllMedals(context);
                initUserMedals(context);
                break;
            } catch (Exception err) {
                Logger.printExceptionToFile(err);
                SystemClock.sleep(i * 1000);
            }

        }
    }

    /**
     * The fresh response is saved before it is parsed. If the request or the save fails, the
     * cached copy is used, and if that read fails too the error goes to the retry loop.
     */
    private static void initUserMedals(Context context) throws Exception {
        String result;
        try {
            result = WizASXmlRpcServer.getInstance().getUserMedals();
            save2Local(context, result, "user");
        } catch (Exception e) {
            e.printStackTrace();
            result = readFromLocal(context, "user");
        }

        JSONObject object = new JSONObject(result);

        JSONArray userMedals = object.getJSONArray("result");
        for (int j = 0; j < userMedals.length(); j++) {
            JSONObject userMedal = userMedals.getJSONObject(j);
            long id = userMedal.getLong("medalId");
            // Ids missing from the catalogue are ignored. Each listed medal is marked got, and
            // noticed comes from noticeStatus, false when absent.
            if ( mMedals.get(id) != null ){
                mMedals.get(id).noticed = userMedal.optBoolean("noticeStatus", false);
                mMedals.get(id).got = true;
            }
        }

    }

    /**
     * Uses the same fetch-then-fallback as the user load. The four links are templates whose
     * "{id}" is filled per group or per medal.
     */
    private static void initAllMedals(Context context) throws Exception {
        String result;
        try {
            result = WizASXmlRpcServer.getInstance().getAllMedals();
            save2Local(context, result, "all");
        } catch (Exception e ) {
            e.printStackTrace();
            result = readFromLocal(context, "all");
        }

        JSONObject object = new JSONObject(result);

        String backgroundLink = object.getString("image_group_background_link");
        String helpLink = object.getString("help_link");
        String grayLink = object.getString("image_gray_link");
        String colorLink = object.getString("image_color_link");

        List<WizObject.WizMedalGroup> groups = new ArrayList<>();
        JSONArray jsonGroups = object.getJSONArray("groups");
        for (int i = 0; i < jsonGroups.length(); i++) {
            JSONObject group = jsonGroups.getJSONObject(i);

            String clientType = group.getString("clientType");
            long groupId = group.getLong("groupId");
            String groupTitle = group.getString("groupTitle");
            String align = group.getString("align");
            String headStyle = group.getString("headStyle");
            String textColor = group.getString("textColor");
            // E.g. a template ending "/{id}.png" with groupId 3 gives "/3.png".
            String link = backgroundLink.replace("{id}", String.valueOf(groupId));
            JSONArray medals = group.getJSONArray("medals");

            // The filter runs after the group's fields are read, so a skipped group that lacks a
            // field still throws.
            if (!TextUtils.equals(clientType, "all")
                    && !TextUtils.equals(clientType, "android")) {
                continue;
            }

            List<Long> medalsId = new ArrayList<>();

            for (int j = 0; j < medals.length(); j++) {
                JSONObject medal = medals.getJSONObject(j);

                boolean isForever = medal.getBoolean("isForever");
                int rewardPoint = medal.getInt("rewardPoint");
                String description = medal.getString("description");
                String title = medal.getString("title");
                long medalId = medal.getLong("medalId");
                String helpLink2 = helpLink.replace("{id}", String.valueOf(medalId));
                String grayLink2 = grayLink.replace("{id}", String.valueOf(medalId));
                String colorLink2 = colorLink.replace("{id}", String.valueOf(medalId));

                WizObject.WizMedal2 medal2 = new WizObject.WizMedal2(isForever, rewardPoint,
                        description, title, medalId, helpLink2, grayLink2, colorLink2);

                // The ids keep the server's medal order within the group, while the medal objects
                // live in the shared map.
                medalsId.add(medalId);
                mMedals.put(medalId, medal2);
            }

            WizObject.WizMedalGroup group1 = new WizObject.WizMedalGroup(clientType, groupId, groupTitle, align,
                    headStyle, textColor, link, medalsId);
            groups.add(group1);
        }


        // The groups are swapped in only after the whole catalogue parses, so a parse failure
        // leaves the previous list.
        mGroups.clear();
        mGroups.addAll(groups);

        // A failed download throws IOException, which makes initMedals retry the whole attempt.
        checkAndDownload(context);

    }

    /**
     * Walks every medal in the map, including any left from earlier loads.
     */
    private static void checkAndDownload(Context context) throws IOException {
        for (WizObject.WizMedalGroup group : mGroups) {
            downloadFileIfNeed(group.backgroundLink, group.getBackground(context));
        }

        for (Long id : mMedals.keySet()) {
            WizObject.WizMedal2 medal2 = mMedals.get(id);
            downloadFileIfNeed(medal2.grayLink, medal2.getGrayImage(context));
            downloadFileIfNeed(medal2.colorLink, medal2.getColorImage(context));
        }

    }

    /**
     * Empty links and files already on disk are skipped, so each image is fetched at most once per
     * target path.
     */
    private static void downloadFileIfNeed(String link, File target) throws IOException {
        if (TextUtils.isEmpty(link) || target.exists()) {
            return;
        }
        HttpUtil.download(link, target, null);
    }

    /**
     * Overwrites the cache file with the latest raw response.
     */
    private static void save2Local(Context context, String result, String name) throws IOException {
        File file = getLocalFile(context, name);
        FileUtils.writeStringToFile(file, result);
    }

    private static String readFromLocal(Context context, String name) throws IOException {
        File file = getLocalFile(context, name);
        return FileUtil.loadTextFromFile(file);
    }

    private static File getLocalFile(Context context, String name) {
        File root = WizStorageManager.getMedalsDir(context);
        return new File(root, name);
    }

    /**
     * Returns the shared list itself, so later reloads show through and changes by callers alter
     * the shared state.
     */
    public static List<WizObject.WizMedalGroup> getMedalGroups() {
        return mGroups;
    }

    public static HashMap<Long, WizObject.WizMedal2> getMedals() {
        return mMedals;
    }

    public static void getNewMedal(int achievementID, boolean isPrfer) {
    }
}
