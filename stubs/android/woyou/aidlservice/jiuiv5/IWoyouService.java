/*
 * Stand-in for woyou.aidlservice.jiuiv5.IWoyouService, the AIDL interface of the printer service
 * built into Sunmi devices (served by no registry). Written from its one caller, SunmiDriver, with
 * only the members it calls.
 *
 * asInterface gives the local object when the service lives in this process; for a remote binder it
 * gives a proxy whose calls fail with RemoteException (this stand-in does not carry the service's
 * transaction table). SunmiDriver reads the table itself through raw transactions, so its raw path is
 * unaffected; its proxy path reports a failed print. On a device without the Sunmi service nothing
 * binds and SunmiDriver reports the printer as not available.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {

    String getPrinterSerialNo() throws RemoteException;

    String getPrinterModal() throws RemoteException;

    int updatePrinterState() throws RemoteException;

    void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

    /**
     * Unlike a generated AIDL stub, this Stub has no onTransact, so it answers no calls that
     * arrive from another process.
     */
    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IWoyouService) return (IWoyouService) local;
            // The generated AIDL proxy sends each call to the remote binder as a transaction; this
            // proxy throws RemoteException for every call instead.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Remote service: every call fails cleanly. */
        private static final class Proxy implements IWoyouService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static RemoteException unsupported(String method) {
                return new RemoteException("IWoyouService stand-in: " + method + " is not available through the proxy");
            }

            @Override
            public String getPrinterSerialNo() throws RemoteException {
                throw unsupported("getPrinterSerialNo");
            }

            @Override
            public String getPrinterModal() throws RemoteException {
                throw unsupported("getPrinterModal");
            }

            @Override
            public int updatePrinterState() throws RemoteException {
                throw unsupported("updatePrinterState");
            }

            @Override
            public void sendRAWData(byte[] data, ICallback callback) throws RemoteException {
                throw unsupported("sendRAWData");
            }
        }
    }
}
