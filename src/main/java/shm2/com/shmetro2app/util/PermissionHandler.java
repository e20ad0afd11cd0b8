/*
 * Checks whether the given activity holds camera and external-storage write permissions and, if
 * either is missing, requests both together with request code 102.
 */
package shm2.com.shmetro2app.util;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import shm2.com.shmetro2app.TbsThirdAppActivity;

/**
 * 用来处理权限申请的类，目前只申请相机和文件读写权限，有需要了可以自己添加其他权限
 */
public class PermissionHandler {
    /**
     * 检查或申请权限
     */
    public static void checkPermissionForCameraAndWriteStorage(TbsThirdAppActivity activity) {
        // Runtime checks apply only from API 23; on older versions these permissions are granted
        // at install, so nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = activity.checkSelfPermission(Manifest.permission.CAMERA);
            int writeStoragePermission = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Both permissions are requested even when only one is missing.
            if (cameraPermission != PackageManager.PERMISSION_GRANTED || writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
                int requestCode = 102;
                activity.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }
}
