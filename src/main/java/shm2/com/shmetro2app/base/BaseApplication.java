/*
 * Keeps the one Application object in a static field set in onCreate, so code without a Context
 * can reach the shared userStudyId. getInstance returns null until onCreate has run.
 */
package shm2.com.shmetro2app.base;

import android.app.Application;

/**
 * The app's Application. It keeps the study record id that the page sets through the JS bridge.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    private String userStudyId;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public String getUserStudyId() {
        return userStudyId;
    }

    public void setUserStudyId(String userStudyId) {
        this.userStudyId = userStudyId;
    }
}
