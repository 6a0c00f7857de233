/*
 * Loads a file of key=value settings in java.util.Properties format, and lets callers read and
 * change string and integer values in memory. Changes reach the disk only when store is called,
 * and store rewrites the whole file. Opening a path that does not exist creates it empty, and read
 * errors are printed and leave whatever was loaded.
 */
package cn.lormeza.sdk.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class IniUtil {
    public static class IniFile {
        private Properties mIni;
        private String mFileName;

        public IniFile(String fileName) {
            this.mFileName = fileName;
            mIni = IniUtil.getFile(fileName);
        }

        /**
         * The default is returned only when the key is absent; a key that is present with an empty
         * value returns "".
         */
        public String getString(String key, String defaultValue) {
            if (!mIni.containsKey(key)) {
                return defaultValue;
            }
            Object value = mIni.get(key);
            if (value == null) {
                return "";
            }

            return value.toString();
        }

        public void setString(String key, String value) {
            mIni.put(key, value);
        }

        /**
         * A missing key round-trips the default through its string form, and a present value that
         * does not parse, such as "abc" or "", also falls back to defaultValue.
         */
        public int getInt(String key, int defaultValue) {
            String value = getString(key, Integer.toString(defaultValue));

            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }

            return defaultValue;
        }

        public void setInt(String key, int value) {
            setString(key, Integer.toString(value));
        }

        /**
         * Overwrites the file with every entry plus the header lines that Properties.store writes.
         * Failures are only printed, so the caller gets no signal that the write did not happen.
         */
        public void store() {
            FileOutputStream outs = null;

            try {
                File file = new File(mFileName);
                outs = new FileOutputStream(file);
                mIni.store(outs, "");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(outs);
            }
        }
    }

    /**
     * The result of createNewFile is not checked, so a file that could not be created shows up as
     * an IOException when it is opened and yields an empty Properties.
     */
    static Properties getFile(final String fileName) {
        Properties ini = new Properties();
        FileInputStream ins = null;

        try {
            File file = new File(fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            ins = new FileInputStream(file);
            ini.load(ins);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return ini;
    }
}
