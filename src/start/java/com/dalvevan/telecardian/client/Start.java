/*
 * Drives the app through its screens in Robolectric. It wires DeviceService binding and builds
 * SplashActivity. Then it repeatedly renders the current activity, idles the main looper until
 * some activity is started, resolves that intent through the package manager, and builds the
 * resolved activity with the same intent. The chain ends when no new activity starts or after ten
 * screens.
 */
package com.dalvevan.telecardian.client;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevan.telecardian.client.controllers.service.DeviceService;
import com.dalvevan.telecardian.client.views.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start in its host: Robolectric creates the App from the manifest and the launcher activity, then
 * lets the main looper run. Each activity that comes to the front is started the way Android would start it, its
 * window is saved as a PNG in target/screens and its name and visible texts are printed. Run by ./start, not by
 * mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The host's display is the PNG's size (1080x1920), so a screen is not laid out again at another size when drawn.
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        // The path is relative to the working directory, and files with the same name are
        // overwritten.
        File screens = new File("target/screens");
        screens.mkdirs();
        // The host hands the screens that bind DeviceService the real service's binder, as Android would.
        Application app = RuntimeEnvironment.getApplication();
        // The binder is created once here, so every screen that binds receives this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
                Robolectric.setupService(DeviceService.class).onBind(null));
        // setup runs create, start, resume and visible, so the first screen is drawn in its
        // resumed state.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // shown numbers the PNGs, for example 1-SplashActivity.png, so the files sort in the order
        // the screens appeared.
        for (int shown = 1; activity != null && shown <= 10; shown++) {
            show(activity, new File(screens, shown + "-" + activity.getClass().getSimpleName() + ".png"));
            ActivityInfo next = null;
            Intent intent = null;
            for (int i = 0; i < 30 && next == null; i++) {
                // Each round advances the paused main looper's clock by 200 ms and runs what falls
                // due. Thirty rounds give a pending start up to 6 s of simulated time.
                ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
                // Drains started intents until one resolves, reporting and skipping those with no
                // matching activity. After the loop, intent is the one that resolved, or null.
                while (next == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                    // Started intents go to the activity the manifest names for them, as Android would route them.
                    ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
                    next = target == null ? null : target.activityInfo;
                    if (next == null) System.out.println("   (nothing in the app handles " + intent + ")");
                }
            }
            // activityInfo.name is the fully qualified class name. Passing the intent keeps its
            // extras available through getIntent.
            activity = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.name).asSubclass(Activity.class), intent).setup().get();
        }
    }

    private static void show(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Exact measure specs and layout at the PNG size make drawing use that size, whatever size
        // the window had.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        // Prints the class name and the PNG path, followed by each collected text on its own
        // indented line.
        System.out.println("== " + activity.getClass().getName() + " -> " + png + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // An invisible or gone view hides its whole subtree, so its children are not visited
        // either.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and EditTexts are TextViews too, so their labels and contents are included.
        // Empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n   ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
