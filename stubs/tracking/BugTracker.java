// Stand-in for tracking.BugTracker (a crash reporting library not served by Maven Central): start()
// logs every uncaught exception and passes it on to the handler that was installed before.
package tracking;

import android.content.Context;
import android.util.Log;

public class BugTracker {
    private static boolean started;
    private final String appName;

    public BugTracker(Context context) {
        appName = context.getPackageName();
    }

    /**
     * Installs the handler once per process, however often it is called.
     */
    public void start() {
        synchronized (BugTracker.class) {
            if (started) return;
            started = true;
        }
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Log.e("BugTracker", appName + " crashed in thread " + thread.getName(), e);
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }
}
