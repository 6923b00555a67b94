// Stand-in for the support library's ResourcesCompat (com.android.support:support-compat, not served by Maven
// Central), the one member the ShowcaseView library (MainActivity's drawer hint) calls.
package android.support.v4.content.res;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public final class ResourcesCompat {
    public static Drawable getDrawable(Resources res, int id, Resources.Theme theme) {
        // Always passes the theme, unlike the support library's ResourcesCompat, which calls
        // getDrawable(id) without it below API 21.
        return res.getDrawable(id, theme);
    }
}
