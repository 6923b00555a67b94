/*
 * Maps a mode number to a zoom factor through Companion.zoomFactor, with getZoomFactor as a static
 * shortcut. Modes 1, 2, 3, 5 and 6 give 6.25, 12.5, 25, 100 and 200; any other value, including 4,
 * gives 50.
 */
package com.dalvevan.telecardian.client.utils;

public final class ViewModes {

    public static final class Companion {
        public final float zoomFactor(int i) {
            // This default of 50 covers mode 4 and every unlisted value, such as 0 or 7. Each
            // listed step from 1 to 6 doubles the previous factor.
            float f = 50.0f;
            switch (i) {
                case 1:
                    f = 6.25f;
                    break;
                case 2:
                    f = 12.5f;
                    break;
                case 3:
                    f = 25.0f;
                    break;
                case 5:
                    f = 100.0f;
                    break;
                case 6:
                    f = 200.0f;
                    break;
                default:
                    break;
            }
            return f;
        }

        private Companion() {
        }
    }

    public static final Companion Companion = new Companion();

    public static final float getZoomFactor(int i) {
        return Companion.zoomFactor(i);
    }

}
