/*
 * Registers a broadcast receiver as exported on Android 13 (T) and later, where registerReceiver
 * takes a flags argument. Earlier versions use the plain two-argument call.
 */
package telemetry.ipc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.PlatformVersion;

public abstract class ReceiverCompat extends ContextCompat {
  /** Calls {@link Context#registerReceiver}, passing receiver flags where the platform supports them. */
  public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver,
      IntentFilter filter) {

    if (PlatformVersion.isAtLeastT()) {
      return context.registerReceiver(receiver, filter,
          PlatformVersion.isAtLeastT() ? Context.RECEIVER_EXPORTED : 0);
    } else {
      // Platforms before T have no flags parameter, so the receiver registers with the default
      // export behavior.
      return context.registerReceiver(receiver, filter);
    }
  }
}
