package shm2.com.shmetro2app.util;

import java.util.HashMap;
import java.util.Map;

public class CommonUtil {

    /**
     * 格式化URL取值
     *
     * @param url url
     * @return Map
     */
    public static Map<String, String> URLRequest(String url) {
        String allParams = null;
        String[] params = null;
        Map<String, String> paramMap = new HashMap<String, String>();
        allParams = TruncateUrlPage(url);
        if (allParams == null) {
            return paramMap;
        }
        // For "a=1&&b" this gives {a=1, b=""}. A repeated key keeps its last value, and "k=x=y"
        // keeps only "x".
        params = allParams.split("[&]");
        for (String s : params) {
            String[] keyValue = s.split("[=]");
            if (keyValue.length > 1) {
                paramMap.put(keyValue[0], keyValue[1]);
            } else {
                if (!"".equals(keyValue[0])) {
                    paramMap.put(keyValue[0], "");
                }
            }
        }
        return paramMap;
    }

    /**
     * 是否获取到URL中的?，并截取?后面的URL
     *
     * @param url url
     * @return url
     */
    private static String TruncateUrlPage(String url) {
        String[] urlParts = null;
        String strAllParam = null;
        // The whole URL is lowercased, so keys and values in the result are lowercase too. A null
        // url throws NullPointerException.
        url = url.trim().toLowerCase();
        // Only the text between the first and second '?' is kept, so "p?A=1?x" gives "a=1". A
        // trailing '?' yields null.
        urlParts = url.split("[?]");
        if ((url.length() > 1)) {
            if (urlParts.length > 1) {
                if (urlParts[1] != null) {
                    strAllParam = urlParts[1];
                    return strAllParam;
                }
            }
        }
        return null;
    }

}
