/*
 * Runs one blocking download per call through a shared OkHttp client. It adds the cookie that
 * CookieManagerUtils returns for the url, streams the body into a file, and reports progress,
 * failure or success to the listener, all on the calling thread.
 */
package shm2.com.shmetro2app.net;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import shm2.com.shmetro2app.util.ConstantUtil;
import shm2.com.shmetro2app.util.CookieManagerUtils;

/**
 * Downloads files with the WebView's cookies, so that the app's requests carry the page's session.
 */
public class OkHttpManager {

    /** One client for all downloads: the screens make a manager per download, and they share its connections. */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(ConstantUtil.HTTP_TIME_OUT, TimeUnit.MILLISECONDS)
            .readTimeout(ConstantUtil.HTTP_TIME_OUT, TimeUnit.MILLISECONDS)
            .writeTimeout(ConstantUtil.HTTP_TIME_OUT, TimeUnit.MILLISECONDS)
            .build();

    /**
     * The context is not kept; the only state is the static client.
     */
    public OkHttpManager(Context context) {
    }

    /**
     * Downloads url into dirPath/fileName on the caller's thread, reporting the percent as bytes arrive.
     */
    public void downloadFileSync(Context context, String url, String dirPath, String fileName, OnDownloadListener listener) {
        File file = new File(dirPath, fileName);
        Request.Builder request = new Request.Builder().url(url);
        String cookie = CookieManagerUtils.getCookie(url);
        if (cookie != null) {
            request.header("Cookie", cookie);
        }
        // try-with-resources closes the response on every path, including the thrown HTTP error.
        try (Response response = client.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx status becomes an IOException so that it takes the same failure path;
                // a 404 reports "HTTP 404".
                throw new IOException("HTTP " + response.code());
            }
            ResponseBody body = response.body();
            // contentLength is -1 when the server sends no length, and then no progress is
            // reported.
            long total = body.contentLength();
            long sum = 0;
            byte[] buffer = new byte[8192];
            int len;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    sum += len;
                    if (total > 0) {
                        // The product is formed in long before dividing: 50 of 200 bytes gives
                        // 5000 / 200 = 25.
                        listener.onDownloading((int) (sum * 100 / total));
                    }
                }
            }
        } catch (IOException e) {
            // The listener gets the target file even when none or only part of it was written.
            listener.onDownloadFailed(e, file);
            return;
        }
        listener.onDownloadSuccess(file);
    }

    public interface OnDownloadListener {
        void onDownloadSuccess(File file);

        void onDownloading(int progress);

        void onDownloadFailed(Exception e, File file);
    }
}
