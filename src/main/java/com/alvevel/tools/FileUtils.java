/*
 * Keeps app settings in one private SharedPreferences file through a lazily created singleton, and
 * offers file helpers for debug text on external storage, raw file bytes and bitmaps. The typed
 * setters commit synchronously and return whether the write reached storage, while remove and
 * clear hand their edits to SharedPreferencesCompat, which applies them asynchronously when it
 * can. The preferences field is filled when the singleton is built, so MyApplication must already
 * hold a context at the first getInstance call. The file helpers do not touch the preferences and
 * report failure by returning null or nothing.
 */
package com.alvevel.tools;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.alvevel.bluetoothlock.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class FileUtils {
    private static final String FILENAME = "bluetoothlock";
    private static FileUtils instance;
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    private SharedPreferences preferences = MyApplication.getContext().getSharedPreferences(FILENAME, 0);

    public static FileUtils getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (FileUtils.class) {
                if (instance == null) {
                    instance = new FileUtils();
                }
            }
        }
        return instance;
    }

    private FileUtils() {
    }

    public boolean setLongData(String key, long value) {
        // commit blocks the calling thread until the write finishes.
        return preferences.edit().putLong(key, value).commit();
    }

    public boolean setIntData(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    public boolean setFloatData(String key, float value) {
        return preferences.edit().putFloat(key, value).commit();
    }

    public boolean setBool(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean setInfo(String key, String value) {

        return preferences.edit().putString(key, value).commit();
    }

    public boolean getBool(String key) {
        // Missing keys read as false here and as -1, -1, -1 and "" below, so a stored -1 or ""
        // looks the same as no value; contains tells them apart.
        return preferences.getBoolean(key, false);
    }

    public long getLongData(String key) {
        return preferences.getLong(key, -1);
    }

    public int getIntData(String key) {
        return preferences.getInt(key, -1);
    }

    public float getFloatData(String key) {
        return preferences.getFloat(key, -1);
    }

    public String getInfo(String key) {
        return preferences.getString(key, "");
    }

    public Map<String, ?> getAll() {

        return preferences.getAll();

    }

    public boolean contains(String key) {

        return preferences.contains(key);

    }

    public void remove(String key) {

        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(key);

        // apply can return before the change is on disk, unlike the setters above.
        SharedPreferencesCompat.apply(editor);

    }

    public void clear() {

        SharedPreferences.Editor editor = preferences.edit();

        editor.clear();

        SharedPreferencesCompat.apply(editor);

    }

    /**
     * 优先通过反射调用apply，不可用时退回commit
     */
    private static class SharedPreferencesCompat {
        /**
         * Looked up once when the nested class is first used; it stays null if the platform Editor
         * has no apply method.
         */
        private static final Method sApplyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {

                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException e) {

            }
            return null;
        }

		public static void apply(SharedPreferences.Editor editor) {
			try {
                // Any failure to invoke apply falls through to commit, so the edit is still
                // written.
                if (sApplyMethod != null) {
					sApplyMethod.invoke(editor);
					return;
				}
			} catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
			}
			editor.commit();
        }

    }

    /**
     * 将文件保存到SD卡
     *
     * @param fileName 文件名
     * @param content  内容
     */
    public static void savetxt(String fileName, String content) {
        // Writes only when external storage is mounted; otherwise the call does nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {//如果SD卡存在
            File dir = new File(Environment.getExternalStorageDirectory() + "/hune/debug/");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File fs = new File(dir, fileName + "_debug.txt");
            // Each call adds one CRLF-terminated line to the same per-name file; the first call
            // creates it.
            boolean append = fs.exists();
            try {
                // An IOException is caught and ignored, so the caller gets no signal either way.
                FileWriter fw = new FileWriter(fs, append);

                fw.append(content + "\r\n");
                fw.flush();
                fw.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * 得到文件字节数组
     */
    public byte[] getFileBytes(String filepath) {
        try {
            File file = new File(filepath);
            FileInputStream in = new FileInputStream(file);
            // 创建ByteArrayOutputStream用于输出流数据到字节数组
            ByteArrayOutputStream dataOut = new ByteArrayOutputStream();
            // Reads in 1 KB chunks until read returns -1, collecting the whole file into one
            // array.
            byte[] buffer = new byte[1024]; // 每次读取的字符串长度
            int len; // 每次读出的实际长度
            while ((len = in.read(buffer)) != -1) {
                dataOut.write(buffer, 0, len);
            }
            in.close();
            dataOut.close();
            return dataOut.toByteArray();
        } catch (FileNotFoundException e) {
            // A missing file and a read error both give null.
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 把字节数组保存为一个文件
     */
    public void setFileBytes(String DIR, String filename, byte[] bfile) {
        FileOutputStream fos = null;
        File dir = new File(DIR);
        // Missing folders are created first; an existing file of the same name is overwritten.
        if (!dir.exists()) {// 如果文件夹不存在
            dir.mkdirs();// 创建文件夹
        }
        File file = new File(dir, filename);
        try {
            fos = new FileOutputStream(file);
            fos.write(bfile, 0, bfile.length);
            fos.close();
        } catch (FileNotFoundException e) {
            // Failures are only logged, and LogUtils prints nothing unless debug mode is on.
            LogUtils.v("fileutils", "filenotfound");
        } catch (IOException e) {
            LogUtils.v("fileutils", "ioexception");
        }
    }

    public Bitmap readpic(String DIR, String filename) {
        File dir = new File(DIR);
        Bitmap bitmap = null;
        FileInputStream fis = null;
        // The folder is created even though this method only reads.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, filename);
        if (file.exists()) {
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                return null;
            }
            // decodeStream gives null for data it cannot decode, and that null is what the method
            // returns.
            bitmap = BitmapFactory.decodeStream(fis);
            try {
                fis.close();
            } catch (IOException ignored) {
            }
            if (bitmap != null) return bitmap;
            else return null;
        } else
            return null;
    }

}
