/*
 * onSuccess receives only code-0 answers; every other outcome reaches onFailure with a message.
 */
package shm2.com.shmetro2app.net;

/**
 * The answer to a request of NetWraper, on the main thread.
 */
public interface OkHttpCallback {
    void onSuccess(String msg, ServerResponse response);

    void onFailure(String msg);
}
