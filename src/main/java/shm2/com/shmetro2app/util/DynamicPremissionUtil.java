/*
 * Requests only the runtime permissions the app does not hold yet. Each one is checked against the
 * BaseApplication context, and any missing ones go into a single request with request code 1.
 */
package shm2.com.shmetro2app.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import shm2.com.shmetro2app.base.BaseApplication;

public class DynamicPremissionUtil {

    /**
     * The context is cast to Activity only when a permission is missing. When all are granted,
     * nothing is requested and no result callback follows.
     */
    public static void requestPremissions(List<String> permissions, Context context) {
        //创建动态权限对象
        List<String> mPermissionList = new ArrayList<>();
        //判断权限是否申请
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(BaseApplication.getInstance(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }
        }
        //判断权限集合
        if (!mPermissionList.isEmpty()) {//请求权限方法
            //申请的权限
            String[] permission = mPermissionList.toArray(new String[mPermissionList.size()]);
            //申请权限
            ActivityCompat.requestPermissions((Activity) context, permission, 1);
        }
    }

}
