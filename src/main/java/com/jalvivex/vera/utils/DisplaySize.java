package com.jalvivex.vera.utils;

/** The display size in pixels, as an activity recorded it, for later crops. */
public final class DisplaySize {
    private static int width;
    private static int height;

    private DisplaySize() {
    }

    public static void setSize(int width, int height) {
        DisplaySize.width = width;
        DisplaySize.height = height;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }
}
