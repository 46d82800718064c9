package app.util;

import android.content.Context;

public final class DimenUtils {
    private DimenUtils() {
    }

    /** Density-independent pixels to whole pixels on this device. */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
