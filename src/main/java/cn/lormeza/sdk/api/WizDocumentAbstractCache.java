/*
 * Keeps a memory cache of note abstracts (a text excerpt plus an optional thumbnail), keyed by
 * user and note. A cache miss, or a note file whose modification time no longer matches, queues
 * one load on a single background thread. That load reads the abstract database, or else opens the
 * note's zip, takes text from index.html and a thumbnail from its first usable embedded image, and
 * stores the result. The loader fills the cache and fires an event, so list code first gets null
 * or a stale abstract and redraws on the event.
 */
package cn.lormeza.sdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import cn.lormeza.sdk.api.WizObject.WizAbstract;
import cn.lormeza.sdk.api.WizObject.WizDocument;
import cn.lormeza.sdk.db.WizAbstractDatabase;
import cn.lormeza.sdk.util.HTMLUtil;
import cn.lormeza.sdk.util.Logger;
import cn.lormeza.sdk.util.ZiwUtil;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Abstracts of notes for the lists: kept in memory, stored in WizAbstractDatabase and made from
 * the note's ziw file (its index.html and the first image in it) when missing or out of date.
 */
public class WizDocumentAbstractCache {
    /**
     * Passed to getPlainTextFromHtml as the limit of the abstract's text.
     */
    private static final int ABSTRACT_TEXT_LENGTH = 200;
    /**
     * Longest side, in pixels, of a stored thumbnail, and the size the sample factor aims for.
     */
    private static final int IMAGE_MAX_SIZE = 240;
    /** Smaller images (icons, check boxes) are not used as the thumbnail. */
    private static final int IMAGE_MIN_SIZE = 48;

    /**
     * At most 200 entries keyed "userId/documentGuid" (no sizeOf override, so each entry counts as
     * one); LruCache's own locking lets the main thread read while the loader writes.
     */
    private static final LruCache<String, Entry> sCache = new LruCache<>(200);
    /**
     * Keys queued or being loaded, so repeated gets of one note queue a single load; guarded by
     * its own monitor.
     */
    private static final Set<String> sLoading = new HashSet<>();
    /**
     * One thread: loads run one at a time in the order queued.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /** An abstract with the note file it was made from, to notice when the file changes. */
    private static class Entry {
        WizAbstract abs;
        File ziw;
        /**
         * File time read before the abstract was looked up, compared against the file's current
         * time on each get.
         */
        long ziwModified;
    }

    private static String getKey(String userId, String documentGuid) {
        return userId + "/" + documentGuid;
    }

    /**
     * The abstract in memory, or null. When it is missing, or the note's file changed since, it
     * is loaded in the background, and a document-abstract event tells the lists when it is
     * there.
     */
    public static WizAbstract getAbstractFromCache(String userId, String documentGuid) {
        Entry entry = sCache.get(getKey(userId, documentGuid));
        // lastModified() is 0 for a missing file, so a deleted note file also counts as changed;
        // the reload then finds no abstract and drops the entry.
        if (entry == null || entry.ziw.lastModified() != entry.ziwModified) {
            loadInBackground(userId, documentGuid);
        }
        // A stale entry is still returned while its reload runs, so the list keeps the old
        // abstract until the event arrives.
        return entry == null ? null : entry.abs;
    }

    public static void removeAbstractFromCache(String userId, String documentGuid) {
        // Memory only: the database copy stays, so the next get reloads it from there.
        sCache.remove(getKey(userId, documentGuid));
    }

    /**
     * Drops the stored abstract of the note and makes it again from the note's file.
     */
    public static void forceUpdateAbstract(String userId, String documentGuid) {
        removeAbstractFromCache(userId, documentGuid);
        // The stored copy is deleted before the reload, else getAbstractDirect would just return
        // it again.
        WizAbstractDatabase.getDb(WizSDK.getApplicationContext(), userId).deleteAbstract(documentGuid);
        loadInBackground(userId, documentGuid);
    }

    /**
     * Encrypted notes show no abstract, so any kept for them is dropped.
     */
    public static void removeAbstractsIfEncrypt(List<WizDocument> documents, String userId) {
        if (documents == null)
            return;
        WizAbstractDatabase db = WizAbstractDatabase.getDb(WizSDK.getApplicationContext(), userId);
        for (WizDocument doc : documents) {
            if (doc.encrypted) {
                removeAbstractFromCache(userId, doc.guid);
                db.deleteAbstract(doc.guid);
            }
        }
    }

    /**
     * Reads or makes the abstract on the calling thread. Null when the note has no local data or
     * its data is encrypted.
     */
    public static WizAbstract getAbstractDirect(Context ctx, String userId, String documentGuid) {
        File ziw = getZiwFile(ctx, userId, documentGuid);
        // 0 when the note has no local ziw file.
        long modified = ziw.lastModified();
        WizAbstractDatabase db = WizAbstractDatabase.getDb(ctx, userId);
        WizAbstract abs = db.getAbstract(documentGuid, modified);
        // Without a file (modified 0) nothing is made; whatever the database lookup gave, possibly
        // null, is returned.
        if (abs != null || modified == 0) {
            return abs;
        }
        abs = createAbstract(ziw, documentGuid);
        if (abs != null) {
            // Stored with the file time it was made from.
            db.saveAbstract(abs, modified);
        }
        return abs;
    }

    private static File getZiwFile(Context ctx, String userId, String documentGuid) {
        return new File(WizStorageManager.getZiwDirectory(ctx, userId, documentGuid), documentGuid + ".ziw");
    }

    private static void loadInBackground(final String userId, final String documentGuid) {
        final String key = getKey(userId, documentGuid);
        synchronized (sLoading) {
            // add() is false when the key is already loading, so this call queues nothing.
            if (!sLoading.add(key))
                return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Context ctx = WizSDK.getApplicationContext();
                    Entry entry = new Entry();
                    entry.ziw = getZiwFile(ctx, userId, documentGuid);
                    // Taken before the read, so a file changed during the load mismatches at the
                    // next get and is loaded again.
                    entry.ziwModified = entry.ziw.lastModified();
                    entry.abs = getAbstractDirect(ctx, userId, documentGuid);
                    if (entry.abs != null) {
                        sCache.put(key, entry);
                        WizEventsCenter.sendDocumentAbstractCreatedMessage(entry.abs);
                    } else {
                        // Drops any older entry when the note now has no abstract (encrypted, no
                        // file, no index.html).
                        sCache.remove(key);
                    }
                } catch (Exception e) {
                    // Logged only; the finally still frees the key, so a later get can retry.
                    Logger.printExceptionToFile(e);
                } finally {
                    synchronized (sLoading) {
                        sLoading.remove(key);
                    }
                }
            }
        });
    }

    private static WizAbstract createAbstract(File ziw, String documentGuid) {
        if (ZiwUtil.isEncryptedZiwWithoutException(ziw))
            return null;
        ZipFile zip = null;
        try {
            zip = new ZipFile(ziw);
            ZipEntry index = zip.getEntry("index.html");
            if (index == null)
                return null;
            String html = readHtml(zip, index);
            WizAbstract abs = new WizAbstract();
            abs.documentGuid = documentGuid;
            abs.abstractText = WizAbstractDatabase.getPlainTextFromHtml(html, ABSTRACT_TEXT_LENGTH);
            abs.abstractImage = getFirstImage(zip, html);
            return abs;
        } catch (IOException e) {
            Logger.printExceptionToFile(e);
            return null;
        } finally {
            // zip stays null when the ZipFile constructor throws; closeQuietly ignores null.
            IOUtils.closeQuietly(zip);
        }
    }

    /** index.html is UTF-8 or, with a byte order mark, UTF-16. */
    private static String readHtml(ZipFile zip, ZipEntry entry) throws IOException {
        InputStream in = zip.getInputStream(entry);
        try {
            byte[] data = IOUtils.toByteArray(in);
            // Bytes FF FE start UTF-16LE and FE FF UTF-16BE; the two mark bytes are skipped so
            // they do not appear in the text.
            if (data.length >= 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xfe)
                return new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE);
            if (data.length >= 2 && (data[0] & 0xff) == 0xfe && (data[1] & 0xff) == 0xff)
                return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
            if (data.length >= 3 && (data[0] & 0xff) == 0xef && (data[1] & 0xff) == 0xbb && (data[2] & 0xff) == 0xbf)
                return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
            // No byte order mark: read as UTF-8.
            return new String(data, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * A thumbnail of the first image of the body that is stored in the ziw (index_files/...).
     */
    private static Bitmap getFirstImage(ZipFile zip, String html) throws IOException {
        for (String src : HTMLUtil.getHtmlBodyImgSrc(HTMLUtil.getBodyContent(html))) {
            int index = src.lastIndexOf("index_files/");
            String name = index >= 0 ? src.substring(index) : src;
            ZipEntry entry = zip.getEntry(name);
            // Not in the zip (for example a web image): try the next one.
            if (entry == null)
                continue;
            byte[] data;
            InputStream in = zip.getInputStream(entry);
            try {
                data = IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
            Bitmap bitmap = decodeThumbnail(data);
            // Null means too small or not decodable, so the next image is tried.
            if (bitmap != null)
                return bitmap;
        }
        return null;
    }

    private static Bitmap decodeThumbnail(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the size, allocating no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        // Rejected only when both sides are under 48: 30x400 is kept, 30x40 is not; bytes that are
        // not an image leave the sizes at -1 and are rejected too.
        if (width < IMAGE_MIN_SIZE && height < IMAGE_MIN_SIZE)
            return null;
        int sample = 1;
        // Doubles the sample while both halved sides stay at least 240: for 2000x1500, sample 1
        // gives 1000x750 and sample 2 gives 500x375, both kept, but 250x187 at 8 fails, so 4 is
        // used and the decode is about 500x375.
        while (width / (sample * 2) >= IMAGE_MAX_SIZE && height / (sample * 2) >= IMAGE_MAX_SIZE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null)
            return null;
        // For the 500x375 decode, scale = 240/500 = 0.48, giving 240x180; a decode already within
        // 240 on both sides is returned as is.
        float scale = Math.min(1f, (float) IMAGE_MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale >= 1f)
            return bitmap;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // createScaledBitmap can hand back the same bitmap; recycling it then would free the
        // result.
        if (scaled != bitmap)
            bitmap.recycle();
        return scaled;
    }
}
