package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base binder proxy for the advertising id service
 */
public class AdIdProxyBase implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    /**
     * The interface descriptor is always the advertising id service's, whatever is passed in
     * @param remote Service IBinder interface
     * @param descriptor Interface descriptor (not used)
     */
    protected AdIdProxyBase(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    }

    /**
     * Create a request parcel carrying the interface token
     * @return parcel for a transaction
     */
    protected final Parcel createRequestParcel() {
        Parcel obtain = Parcel.obtain();
        // A stub that enforces the interface rejects a request without this token, so every
        // request parcel must come from this method.
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    /**
     * Run a transact to the binder interface with a parcel data and return parcel reply.
     * The request parcel is always recycled; the reply is recycled if a runtime exception is thrown
     * @param i index of transaction to call
     * @param data data to sent to remote service
     * @return service reply or exception is thrown
     * @throws RemoteException if any remote exceptions happened when transacting
     */
    protected final Parcel transactAndRead(int i, Parcel data) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.remote.transact(i, data, obtain, 0);
            // Rethrows an exception the service wrote into the reply, before the caller reads any
            // payload from it.
            obtain.readException();
            // The caller owns the returned reply and must recycle it.
            return obtain;
        } catch (RuntimeException e) {
            obtain.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    public final IBinder asBinder() {
        return this.remote;
    }
}
