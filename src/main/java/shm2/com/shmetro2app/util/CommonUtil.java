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
        Map<String, String> paramMap = new HashMap<String, String>();
        String allParams = TruncateUrlPage(url);
        if (allParams == null) {
            return paramMap;
        }
        // For "a=1&&b" this gives {a=1, b=""}. A repeated key keeps its last value, and "k=x=y"
        // keeps "x=y". Keys are lowercased; values keep their case.
        String[] params = allParams.split("[&]");
        for (String s : params) {
            String[] keyValue = s.split("[=]", 2);
            if (keyValue.length > 1) {
                paramMap.put(keyValue[0].toLowerCase(), keyValue[1]);
            } else {
                if (!"".equals(keyValue[0])) {
                    paramMap.put(keyValue[0].toLowerCase(), "");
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
        // A null url throws NullPointerException.
        url = url.trim();
        // Only the text between the first and second '?' is kept, so "p?A=1?x" gives "A=1". A
        // trailing '?' yields null.
        String[] urlParts = url.split("[?]");
        if (url.length() > 1) {
            if (urlParts.length > 1) {
                if (urlParts[1] != null) {
                    return urlParts[1];
                }
            }
        }
        return null;
    }

}
