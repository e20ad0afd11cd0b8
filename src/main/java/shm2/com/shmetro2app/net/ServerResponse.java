/*
 * Gson fills the package-private fields by reflection. NetWraper reads code to choose the callback
 * and uses msg as its text.
 */
package shm2.com.shmetro2app.net;

/**
 * The study server's JSON answer: code 0 is success.
 */
public class ServerResponse<T> {

    public static final int SUCCESS = 0;

    int code;
    String msg;
    T data;

    @Override
    public String toString() {
        return "ServerResponse{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
