/*
 * Sends the close-update report. closeUpdate builds a form post against the configured base
 * address and OkHttp runs it on its own threads. Every outcome (network error, HTTP error, bad
 * JSON, server answer) goes through answer, which posts to the main looper and then calls
 * onSuccess or onFailure. One client and one Handler serve all callers of the singleton.
 */
package shm2.com.shmetro2app.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import shm2.com.shmetro2app.R;
import shm2.com.shmetro2app.util.ConstantUtil;

/**
 * Requests to the study server, whose base address is the string resource study_server_url.
 */
public class NetWraper {

    private static NetWraper instance;

    private final OkHttpClient client;
    private final String baseUrl;
    /**
     * Bound to the main looper, so callbacks can touch views whatever thread OkHttp answered on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private NetWraper(Context context) {
        baseUrl = context.getString(R.string.study_server_url);
        client = new OkHttpClient.Builder()
                .connectTimeout(ConstantUtil.HTTP_TIME_OUT, TimeUnit.MILLISECONDS)
                .readTimeout(ConstantUtil.HTTP_TIME_OUT, TimeUnit.MILLISECONDS)
                .build();
    }

    public static synchronized NetWraper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, not the caller's, so the singleton keeps no
            // activity alive.
            instance = new NetWraper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reports the closed study record as a form post; a null id is left out of the form.
     */
    public <T> void closeUpdate(final Class<T> dataType, String userStudyId, final OkHttpCallback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (userStudyId != null) {
            form.add("userStudyId", userStudyId);
        }
        Request request = new Request.Builder().url(baseUrl + "closeUpdate").post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // String.valueOf turns a null message into the text "null".
                answer(callback, null, String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check; string() reads it in full and closes
                // it.
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    answer(callback, null, "HTTP " + response.code());
                    return;
                }
                ServerResponse<T> result;
                try {
                    // getParameterized builds ServerResponse<dataType>, so Gson parses data as
                    // that class, for example ApkEntity. An empty body gives null, which is
                    // handled below.
                    result = new Gson().fromJson(body, TypeToken.getParameterized(ServerResponse.class, dataType).getType());
                } catch (JsonParseException e) {
                    answer(callback, null, String.valueOf(e.getMessage()));
                    return;
                }
                answer(callback, result, result == null ? "empty answer" : result.msg);
            }
        });
    }

    private void answer(final OkHttpCallback callback, final ServerResponse<?> response, final String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only code 0 counts as success, and a JSON object without code keeps the int
                // default 0. {"code":1,"msg":"x"} reaches onFailure("x").
                if (response != null && response.code == ServerResponse.SUCCESS) {
                    callback.onSuccess(msg, response);
                } else {
                    callback.onFailure(msg);
                }
            }
        });
    }
}
