package ads.identifier;

import android.os.IBinder;
import android.os.IInterface;

/**
 *
 * Base class for AdId IBinder stubs.
 *
 * @see ads.identifier.AdIdService
 */
public abstract class AdIdServiceStub extends AdIdBinderBase implements AdIdService {

    /**
     *
     * Cast an IBinder object into an ads.identifier.AdIdService.
     *
     * @param binder IBinder Interface of AdIdService
     * @return An instance of AdIdService interface
     */
    public static AdIdService asInterface(IBinder binder) {
        // A null binder yields null rather than a proxy.
        if (binder == null) {
            return null;
        }
        // A binder living in this process returns its own object for this descriptor, so calls
        // skip parceling; any other binder gets a proxy.
        IInterface queryLocalInterface = binder.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if (queryLocalInterface instanceof AdIdService) {
            return (AdIdService) queryLocalInterface;
        }
        return new AdIdServiceProxy(binder);
    }
}
