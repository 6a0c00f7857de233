package cn.lormeza.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import cn.lormeza.sdk.api.WizObject.WizAvatar;
import cn.lormeza.sdk.db.WizDatabase;
import cn.lormeza.sdk.db.WizGlobalDatabase;
import cn.lormeza.sdk.settings.WizAccountSettings;
import cn.lormeza.sdk.util.FileUtil;
import cn.lormeza.sdk.util.HttpUtil;
import cn.lormeza.sdk.util.ImageUtil;
import cn.lormeza.sdk.util.Logger;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Avatars of users, by user id: kept in memory, stored in WizGlobalDatabase and downloaded from
 * the account server when missing or older than a day. A download ends with an avatar event.
 */
public class WizAvatarCache {
    private static final long REFRESH_INTERVAL = 24 * 60 * 60 * 1000L;

    private static final LruCache<String, WizAvatar> sCache = new LruCache<>(100);
    /** Users whose avatar was asked for in this run; each is downloaded at most once per run. */
    private static final Set<String> sRequested = new HashSet<>();
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * The avatar from memory or the database, or null. A missing or old avatar is downloaded in
     * the background.
     */
    public static WizAvatar getAvatar(Context ctx, String userId, String avatarUserId) {
        WizAvatar avatar = sCache.get(avatarUserId);
        if (avatar != null)
            return avatar;
        WizGlobalDatabase db = WizGlobalDatabase.getInstance(ctx);
        avatar = db.getAvatarByUserId(avatarUserId);
        if (avatar != null)
            sCache.put(avatarUserId, avatar);
        if (avatar == null || System.currentTimeMillis() - db.getAvatarModified(avatarUserId) > REFRESH_INTERVAL)
            downloadInBackground(ctx, userId, avatarUserId);
        return avatar;
    }

    /**
     * With force, downloads the avatar on the calling thread, which must not be the main thread;
     * else as getAvatar.
     */
    public static void getAvatar(Context ctx, String userId, String avatarUserId, boolean force) {
        if (force) {
            download(ctx, userId, avatarUserId);
        } else {
            getAvatar(ctx, userId, avatarUserId);
        }
    }

    /** Reads the stored avatar of the user, skipping the memory cache. */
    public static WizAvatar forceGetCurrentUserAvatarFromDb(Context ctx, String userId) {
        WizAvatar avatar = WizGlobalDatabase.getInstance(ctx).getAvatarByUserId(userId);
        if (avatar != null)
            sCache.put(userId, avatar);
        return avatar;
    }

    public static void deleteAvatar(Activity activity, String userId) {
        sCache.remove(userId);
        synchronized (sRequested) {
            sRequested.remove(userId);
        }
        WizGlobalDatabase.getInstance(activity).deleteAvatar(userId);
    }

    public static String saveCurrentUserAvatarToFile(Activity activity, int size, String indexFilesPath) {
        return saveCurrentUserAvatarToFile(activity, size, indexFilesPath, null);
    }

    /**
     * Saves the current user's avatar, size by size pixels, into the note's index_files folder and
     * returns its path relative to the note ("index_files/..."). The default bitmap stands in for
     * a missing avatar; without either, "" is returned.
     */
    public static String saveCurrentUserAvatarToFile(Activity activity, int size, String indexFilesPath, Bitmap defaultBitmap) {
        String userId = WizAccountSettings.getUserId(activity);
        WizAvatar avatar = getAvatar(activity, userId, userId);
        Bitmap bitmap = avatar != null && avatar.bitmap != null ? avatar.bitmap : defaultBitmap;
        if (bitmap == null)
            return "";
        String name = "wiz_avatar_" + size + ".png";
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
        if (!ImageUtil.saveBitmap(scaled, FileUtil.pathAddBackslash(indexFilesPath) + name))
            return "";
        return "index_files/" + name;
    }

    private static void downloadInBackground(final Context ctx, final String userId, final String avatarUserId) {
        synchronized (sRequested) {
            if (!sRequested.add(avatarUserId))
                return;
        }
        final Context appContext = ctx.getApplicationContext();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                download(appContext, userId, avatarUserId);
            }
        });
    }

    /**
     * Failures (no network, no avatar on the server) are logged and leave the stored avatar as it
     * is. The anonymous user has no account server to ask.
     */
    private static void download(Context ctx, String userId, String avatarUserId) {
        if (WizDatabase.isAnonymousUserId(userId))
            return;
        try {
            String url = WizApiUrl2.getInstance().getAvatar(avatarUserId);
            Bitmap bitmap;
            InputStream in = HttpUtil.download(url);
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (bitmap == null)
                return;
            WizGlobalDatabase.getInstance(ctx).saveAvatar(avatarUserId, bitmap);
            WizAvatar avatar = new WizAvatar();
            avatar.userId = avatarUserId;
            avatar.bitmap = bitmap;
            sCache.put(avatarUserId, avatar);
            WizEventsCenter.sendAvatarDownloadedMessage(avatar);
        } catch (Exception e) {
            Logger.printExceptionToFile(e);
        }
    }
}
