package ads.identifier;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy interface for ads.identifier.AdIdService stub
 */
public final class AdIdServiceProxy extends AdIdProxyBase implements AdIdService {

    /**
     * Construct a new Proxy for SERVICE interface
     * @param remote Service Binder
     */
    AdIdServiceProxy(IBinder remote) {
        super(remote, "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    }

    public final String getId() throws RemoteException {
        // Transaction 1 replies with one string; the reply is recycled here because the base
        // method hands it to the caller.
        Parcel transactAndRead = transactAndRead(1, createRequestParcel());
        String readString = transactAndRead.readString();
        transactAndRead.recycle();
        return readString;
    }

    public final boolean requestLimitAdTracking(boolean enable) throws RemoteException {
        Parcel createRequestParcel = createRequestParcel();
        ParcelUtils.writeFlag(createRequestParcel, true);
        Parcel transactAndRead = transactAndRead(2, createRequestParcel);
        // Transaction 2 replies with one flag, read before the reply is recycled.
        boolean readFlag = ParcelUtils.readFlag(transactAndRead);
        transactAndRead.recycle();
        return readFlag;
    }
}
