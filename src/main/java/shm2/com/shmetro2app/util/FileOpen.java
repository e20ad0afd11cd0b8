/*
 * Builds an ACTION_VIEW intent for a local file path and starts it. Above API level M the URI
 * comes from FileProvider under the authority of the package name plus ".fileProvider", with read
 * permission granted; on older levels a file URI is used instead. The MIME type comes from the
 * file extension through MyMimeMap. openFile targets a fixed activity in a fixed package when
 * isInstall finds that package, and otherwise lets the system choose. openFileBySystem always lets
 * the system choose.
 */
package shm2.com.shmetro2app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Opens a local file in an external viewer. Both methods put the same extras Bundle on the Intent.
 */
public class FileOpen {

    //活动显示接口
    public static void openFile(Context context, String filepath) {

        //设置扩展属性
        Bundle bundle = new Bundle();
        //默认以只读方式打开
        bundle.putString("OpenMode", "ReadOnly");
        //是否进入编辑/只读模式
        bundle.putBoolean("EnterReviseMode", true);
        //以只读方式打开，下面参数可不用关注，若为可编辑模式，这几个参数才有效
        //关闭文档时，发送广播（EVENT_API_CLOSE广播）
        bundle.putBoolean("SendCloseBroad", true);
        //实时保存到原始文档时，发广播（ EVENT_API_SAVE广播）
        bundle.putBoolean("SendSaveBroad", true);
        //home（或是“最近应用”）键保存缓存时，发送广播（EVENT_API_HOME_DOWN）
        bundle.putBoolean("HomeKeyDown", true);
        //back健保存缓存时，发送广播（ EVENT_API_BACK_DOWN）
        bundle.putBoolean("BackKeyDown", true);
        //save btn保存到原始文件时，不弹出对话框，仅Toast提示（SAVE_NOTIFY_PATH）
        bundle.putBoolean("SavePath", true);
        //第三方包名－必填，（打开成功后会校验，若无效则不能打开）
        bundle.putString("ThirdPackage", "cn.wps.moffice_eng");

        //启动
        Intent startIntent = new Intent(Intent.ACTION_VIEW);
        // The path is not checked for existence here.
        File file = new File(filepath);
        Uri uri;
        //Android7.0以上更改了访问方式(provide)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // getUriForFile throws IllegalArgumentException if the file is outside the paths
            // configured for a provider with this authority.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            //设置Android7.0临时读取权限
            startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        // NEW_TASK lets startActivity work when the context is not an Activity, such as the
        // application context.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtras(bundle);
        // In the installed branch below, setData replaces this pair and clears the type, so the
        // targeted activity gets the URI alone.
        startIntent.setDataAndType(uri, getMimeTypeFromFile(file));
        //判断WPS是否已经安装
        if (isInstall(context, "cn.wps.moffice_eng")) {
            //已安装，直接打开
            startIntent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");
            //设置数据
            startIntent.setData(uri);
        } else {
            // If nothing on the device handles this URI and type, startActivity throws
            // ActivityNotFoundException.
            startIntent.addCategory(Intent.CATEGORY_DEFAULT);
            startIntent.setDataAndType(uri, getMimeTypeFromFile(file));
        }
        // No installed check or catch is done here, so any launch failure reaches the caller.
        context.startActivity(startIntent);

    }

    //不指定WPS，由系统匹配打开方式
    public static void openFileBySystem(Context context, String filepath) {
        //设置扩展属性
        Bundle bundle = new Bundle();
        //默认以只读方式打开
        bundle.putString("OpenMode", "ReadOnly");
        //是否进入编辑/只读模式
        bundle.putBoolean("EnterReviseMode", true);
        //以只读方式打开，下面参数可不用关注，若为可编辑模式，这几个参数才有效
        //关闭文档时，发送广播（EVENT_API_CLOSE广播）
        bundle.putBoolean("SendCloseBroad", true);
        //实时保存到原始文档时，发广播（ EVENT_API_SAVE广播）
        bundle.putBoolean("SendSaveBroad", true);
        //home（或是“最近应用”）键保存缓存时，发送广播（EVENT_API_HOME_DOWN）
        bundle.putBoolean("HomeKeyDown", true);
        //back健保存缓存时，发送广播（ EVENT_API_BACK_DOWN）
        bundle.putBoolean("BackKeyDown", true);
        //save btn保存到原始文件时，不弹出对话框，仅Toast提示（SAVE_NOTIFY_PATH）
        bundle.putBoolean("SavePath", true);
        //第三方包名－必填，（打开成功后会校验，若无效则不能打开）
        bundle.putString("ThirdPackage", "cn.wps.moffice_eng");

        //启动
        Intent startIntent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filepath);
        Uri uri;
        //Android7.0以上更改了访问方式(provide)
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
            //设置Android7.0临时读取权限
            startIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(file);
        }

        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtras(bundle);
        startIntent.setDataAndType(uri, getMimeTypeFromFile(file));

        startIntent.addCategory(Intent.CATEGORY_DEFAULT);
        startIntent.setDataAndType(uri, getMimeTypeFromFile(file));

        context.startActivity(startIntent);

    }

    public static String getMimeTypeFromFile(File f) {
        String type = "*/*";
        String fName = f.getName();
        //get the file type;
        int dotIndex = fName.lastIndexOf(".");
        if (dotIndex <= 0) {
            return type;
        }
        String end = fName.substring(dotIndex, fName.length()).toLowerCase(Locale.getDefault());
        HashMap<String, String> mimeMap = MyMimeMap.getMimeMap();
        if (TextUtils.isEmpty(end) || !mimeMap.keySet().contains(end)) {
            return type;
        }
        return mimeMap.get(end);
    }

    //判断是否安装了某应用
    private static boolean isInstall(Context context, String packageName) {
        // Scans every package the platform reports and matches names without regard to case. On
        // newer Android versions the list only holds the packages visible to this app.
        List<PackageInfo> packageInfoList = context.getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++) {
            if (packageInfoList.get(i).packageName
                    .equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }
}
