package ads.identifier;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface for the advertising id service: getId is transaction 1, requestLimitAdTracking
 * transaction 2.
 */
public interface AdIdService extends IInterface {

    /**
     * Retrieve the advertising ID
     * @return advertising id
     */
    public String getId() throws RemoteException;

    /**
     * Send a boolean request to the service (transaction 2)
     * @return the service's boolean reply
     */
    public boolean requestLimitAdTracking(boolean opt) throws RemoteException;
}
