/*
 * Stand-in for Tencent's TBS file reader (a licensed rendering engine that no registry serves).
 * It renders nothing: it shows a plain view naming the file and its type in the given frame.
 */
package com.tencent.tbs.reader;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TbsFileInterfaceImpl {

    private static TbsFileInterfaceImpl instance;

    private FrameLayout frame;
    private TextView view;

    public static synchronized TbsFileInterfaceImpl getInstance() {
        if (instance == null) {
            instance = new TbsFileInterfaceImpl();
        }
        return instance;
    }

    /**
     * Shows the file named by "filePath" as a "fileExt" document in the frame; returns 0.
     */
    public int openFileReader(Context context, Bundle param, ITbsReaderCallback callback, FrameLayout frame) {
        // The callback argument is never called here, unlike the TBS reader, which reports its
        // actions through it.
        closeFileReader();
        view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setText(param.getString("fileExt") + ": " + param.getString("filePath"));
        frame.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.frame = frame;
        return 0;
    }

    public void closeFileReader() {
        if (frame != null) {
            frame.removeView(view);
            frame = null;
        }
    }
}
