// Stand-in for the unit helper of the outside date-picker library whose classes ship obfuscated as
// c.a.a.* (the role of AndroidPicker's ConvertUtils), which can't be had here.
package c.a.a.c;

import android.content.Context;

public class a {
    /** Density-independent pixels to whole screen pixels of the context's display. */
    public static int c(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
