/*
 * Stand-in for woyou.aidlservice.jiuiv5.ICallback, the result callback of the Sunmi built-in printer
 * service (served by no registry). Written from its one caller, SunmiDriver, which subclasses Stub
 * and passes asBinder() to the service. Only those members.
 */
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {

    void onRunResult(boolean isSuccess, String msg) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String msg) throws RemoteException;

    /**
     * This Stub lacks the onTransact a generated one has, so results from a remote service never
     * reach these callbacks.
     */
    abstract class Stub extends Binder implements ICallback {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
