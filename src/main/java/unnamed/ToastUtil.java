/*
 * Shows a short toast through the static context, which must be set before the first call to show.
 */
package unnamed;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    /** The application context, handed in at the program's start. */
    public static Context context;

    public static void show(CharSequence text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
