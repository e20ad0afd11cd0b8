/*
 * Static shortcuts to the imported CookieManager singleton, to flush cookies or read the cookie
 * string for one URL.
 */
package shm2.com.shmetro2app.util;

import com.tencent.smtt.sdk.CookieManager;

public class CookieManagerUtils {

    public static CookieManager getInstance() {
        return CookieManager.getInstance();
    }

    public static void flush() {
        getInstance().flush();
    }

    public static String getCookie(String url) {
        return getInstance().getCookie(url);
    }
}
