/*
 * Base for local binder services. The constructor attaches this object under the descriptor, so
 * queryLocalInterface returns it to callers in the same process. onTransact checks the interface
 * token on user calls before passing them to handleTransaction.
 */
package telemetry.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Base class for local binder interface implementations. */
public abstract class BinderStub extends Binder implements IInterface {

  protected BinderStub(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    // Codes above the user transaction range are offered to Binder first.
    if (code > 0x00ffffff) {
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      // enforceInterface throws SecurityException when the caller's token doesn't match this
      // descriptor.
      data.enforceInterface(getInterfaceDescriptor());
    }
    // System codes that Binder leaves unhandled also reach handleTransaction, with no token check.
    return handleTransaction(code, data, reply, flags);
  }

  protected abstract boolean handleTransaction(int code, Parcel data, Parcel reply, int flags);
}
