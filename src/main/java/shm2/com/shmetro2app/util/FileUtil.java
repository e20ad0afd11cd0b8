/*
 * Helpers for app file paths: creating directories, opening a RandomAccessFile, checking or
 * deleting a file, a fixed picture path, an MD5 hex digest, a recursive copy from assets, the
 * TBSFile directory, and reading the extension from a path. Failures are swallowed and logged.
 * createRAFile then returns null, getFileMD5 returns "", and copyAssets returns false.
 */
package shm2.com.shmetro2app.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * File Util
 */
public final class FileUtil {

    /**
     * 创建根缓存目录
     */
    public static void createDirDirectory(String strPath) {
        File file = new File(strPath);
        // The result of mkdirs is ignored, so a directory that cannot be created goes unreported.
        if (!file.exists())
            file.mkdirs();
    }

    public static RandomAccessFile createRAFile(String rootDir, String fileName) {
        RandomAccessFile file = null;
        try {
            // Mode "rwd" creates the file if it is missing and writes each content update through
            // to storage. If the parent directory is missing, the FileNotFoundException is caught
            // and null is returned.
            file = new RandomAccessFile(createFile(rootDir, fileName), "rwd");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static File createFile(String rootDir, String fileName) {
        return new File(rootDir, fileName);
    }

    public static boolean fileExists(String rootDir, String fileName) {
        return new File(rootDir, fileName).exists();
    }

    public static boolean delete(String rootDir, String fileName) {
        // Returns false when the file is missing or is a non-empty directory.
        return new File(rootDir, fileName).delete();
    }

    public static File getSaveFile(Context context) {
        // Every call names the same pic.jpg in internal storage, so each write replaces the
        // previous picture.
        return new File(context.getFilesDir().getAbsolutePath(), "pic.jpg");
    }

    public static String getFileMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] buffer = new byte[1024];
            int len;
            FileInputStream in = new FileInputStream(file);
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            // Padded to 32 hex digits, leading zeros kept. Returns "" on any failure.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            return String.format("%032X", bigInt);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 从assets目录中复制整个文件夹内容
     *
     * @param context Context
     * @param oldPath String  原文件路径  如：/aa
     * @param newPath String  复制后路径  如：xx:/bb/cc
     */
    public static boolean copyAssets(Context context, String oldPath, String newPath) {
        try {
            // list returns no entries for a file path, so files take the else branch. Any path
            // with no entries is opened as a file.
            String[] fileNames = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {//如果是目录
                File file = new File(newPath);
                file.mkdirs();//如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    // The copy stops at the first failure, and files already copied stay in place.
                    if (!copyAssets(context, oldPath + "/" + fileName, newPath + "/" + fileName)) {
                        return false;
                    }
                }
            } else {//如果是文件
                // Both streams close even if the copy fails, and an existing target file is
                // truncated and overwritten.
                try (InputStream is = context.getAssets().open(oldPath);
                     FileOutputStream fos = new FileOutputStream(new File(newPath))) {
                    byte[] buffer = new byte[1024];
                    int byteCount = 0;
                    while ((byteCount = is.read(buffer)) != -1) {//循环从输入流读取
                        fos.write(buffer, 0, byteCount);//将读取的输入流写入到输出流
                    }
                    fos.flush();//刷新缓冲区
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static File getTBSFileDir(Context context) {
        // Returns null when shared storage is unavailable.
        return context.getExternalFilesDir("TBSFile");
    }


    public static String getFileType(String filePath) {
        String type = "";

        if (TextUtils.isEmpty(filePath)) {
            Log.d("print", "paramString---->null");
            return type;
        }
        Log.d("print", "paramString:" + filePath);
        // Unlike getMimeTypeFromFile, this returns "pdf" for ".pdf", keeps case, and has no dot.
        // Only the last path segment counts, so "/a.b/c" gives "".
        int i = filePath.lastIndexOf('.');
        // This test also covers a path with no dot: "abc" gives -1 <= -1, so the result is "".
        // "dir/.hidden" gives 4 > 3, so the result is "hidden", and "a." gives "".
        if (i <= filePath.lastIndexOf('/')) {
            Log.d("print", "i <= -1");
            return type;
        }
        type = filePath.substring(i + 1);
        Log.d("print", "paramString.substring(i + 1)------>" + type);
        return type;
    }

}
