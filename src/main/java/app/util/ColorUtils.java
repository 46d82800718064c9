package app.util;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** A "#RRGGBB" or "#AARRGGBB" colour. */
    public static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /** White or black, whichever reads on the given background. */
    public static int contrastColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    public static int parseContrastColor(String background) {
        return contrastColor(parseColor(background));
    }

    /** The colour with its brightness lowered by the given fraction (0.2: 20% darker). */
    public static int darken(int color, double fraction) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (float) (hsv[2] * (1 - fraction));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
