/*
 * Builds a fresh HashMap on each call, so a caller may change it freely. Keys carry the leading
 * dot, unlike the suffixes of SuffixValidateUtil, so a lookup needs "." + suffix. .jpg and .jpeg
 * share image/jpeg.
 */
package shm2.com.shmetro2app.util;

import java.util.HashMap;

/**
 * MIME types of the files this app handles, by lower-case extension with its dot.
 */
public class MyMimeMap {

    public static HashMap<String, String> getMimeMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put(".pdf", "application/pdf");
        map.put(".doc", "application/msword");
        map.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        map.put(".xls", "application/vnd.ms-excel");
        map.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        map.put(".jpg", "image/jpeg");
        map.put(".jpeg", "image/jpeg");
        map.put(".png", "image/png");
        map.put(".gif", "image/gif");
        map.put(".bmp", "image/bmp");
        map.put(".mp4", "video/mp4");
        return map;
    }
}
