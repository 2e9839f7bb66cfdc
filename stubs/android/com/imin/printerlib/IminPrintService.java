/*
 * Stand-in for com.imin.printerlib.IminPrintService, the AIDL interface of the printer service
 * built into iMin devices (served by no registry). Written from its one caller, IminDriver, with
 * only the members it calls.
 *
 * asInterface gives the local object when the service lives in this process; for a remote binder it
 * gives a proxy whose calls fail with RemoteException (this stand-in does not carry the service's
 * transaction table), which IminDriver reports as a failed print. On a device without the iMin
 * service nothing binds and IminDriver reports "No iMin printer service on this device".
 */
package com.imin.printerlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IminPrintService extends IInterface {

    void sendRAWData(byte[] data) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub, this one has no onTransact, so calls on it from another
     * process reach none of its methods.
     */
    abstract class Stub extends Binder implements IminPrintService {
        private static final String DESCRIPTOR = "com.imin.printerlib.IminPrintService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IminPrintService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IminPrintService) return (IminPrintService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Remote service: every call fails cleanly. */
        private static final class Proxy implements IminPrintService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void sendRAWData(byte[] data) throws RemoteException {
                throw new RemoteException("IminPrintService stand-in: sendRAWData is not available through the proxy");
            }
        }
    }
}
