/*
 * Declares the client telemetry feature at version 1 and an array that holds it as the only
 * feature.
 */
package telemetry.ipc;

import com.google.android.gms.common.Feature;

public abstract class TelemetryConstants {

  public static final Feature clientTelemetry =
      new Feature("CLIENT_TELEMETRY", 1L);

  public static final Feature[] allFeatures =
      new Feature[] {clientTelemetry};
}
