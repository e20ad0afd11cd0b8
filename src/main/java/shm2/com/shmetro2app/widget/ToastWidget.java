/*
 * makeText builds a Toast around its own TextView, so tests can read the text and background back
 * from getView. ERROR gives white on red; every other type, WARNING included, gives black on
 * amber.
 */
package shm2.com.shmetro2app.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast whose background colour tells its type.
 */
public class ToastWidget extends Toast {

    public static final int ERROR = 1;
    public static final int WARNING = 2;

    public ToastWidget(Context context) {
        super(context);
    }

    /**
     * center: true shows the toast in the middle of the screen, false at the usual place.
     */
    public static ToastWidget makeText(Context context, CharSequence message, int duration, int type, boolean center) {
        ToastWidget toast = new ToastWidget(context);
        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(32, 16, 32, 16);
        // Color.rgb(198, 40, 40) is 0xFFC62828 and (255, 179, 0) is 0xFFFFB300, the values the
        // download tests check.
        text.setBackgroundColor(type == ERROR ? Color.rgb(198, 40, 40) : Color.rgb(255, 179, 0));
        text.setTextColor(type == ERROR ? Color.WHITE : Color.BLACK);
        toast.setView(text);
        toast.setDuration(duration);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        return toast;
    }
}
