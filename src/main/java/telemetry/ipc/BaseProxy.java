/*
 * Gives binder client proxies a shared way to build and send calls. newRequestParcel starts a
 * parcel with the interface token, and transact or transactOneway sends it and then recycles it.
 * Two-way calls read the reply's exception header, so remote failures surface here as exceptions.
 * One-way calls pass no reply parcel and rethrow any throwable unchanged.
 */
package telemetry.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Base class for proxies of binder interfaces. */
public abstract class BaseProxy implements IInterface {
  private final IBinder binder;
  private final String descriptor;

  protected BaseProxy(IBinder binder, String descriptor) {
    this.binder = binder;
    this.descriptor = descriptor;
  }

  @Override
  public final IBinder asBinder() {
    return binder;
  }

  /**
   * Callers write their arguments after the token and then hand the parcel to transact or
   * transactOneway, which recycle it, so it must not be used afterwards.
   */
  protected final Parcel newRequestParcel() {
    Parcel parcel = Parcel.obtain();
    parcel.writeInterfaceToken(descriptor);
    return parcel;
  }

  protected final void transact(int code, Parcel parcel) throws RemoteException {
    Parcel response = Parcel.obtain();
    try {
      binder.transact(code, parcel, response, 0);
      // readException rethrows any exception the remote side wrote into the reply.
      response.readException();
    } finally {
      parcel.recycle();
      response.recycle();
    }
  }

  protected final void transactOneway(int code, Parcel parcel) {
    try {
      try {
        binder.transact(code, parcel, null, IBinder.FLAG_ONEWAY);
      } finally {
        parcel.recycle();
      }
    } catch (Throwable thrown) {
      // sneakyThrow lets a checked RemoteException escape even though this method declares none.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
