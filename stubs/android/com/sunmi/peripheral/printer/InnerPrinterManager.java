/*
 * Stand-in for com.sunmi.peripheral.printer.InnerPrinterManager, the entry point of Sunmi's printer
 * library (served by no registry). Written from its one caller, SunmiPeripheralDriver, with only the
 * members it calls: getInstance(), bindService(), unBindService().
 *
 * bindService binds the peripheral printer service (the action and package SunmiPeripheralDriver
 * checks in isAvailable) and returns false when this device has no such service, which the driver
 * reports as "printer service not available on this device". When a service does bind, the
 * SunmiPrinterService handed to onConnected fails each call with RemoteException, as this stand-in
 * does not carry the service's transaction table.
 */
package com.sunmi.peripheral.printer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

public final class InnerPrinterManager {

    private static final String SERVICE_ACTION = "com.sunmi.peripheral.printer.InnerPrinterService";
    private static final String SERVICE_PACKAGE = "woyou.aidlservice.jiuiv5";

    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    private ServiceConnection connection;

    private InnerPrinterManager() {
    }

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** Returns false when no peripheral printer service is installed or the bind is refused. */
    public synchronized boolean bindService(Context context, final InnerPrinterCallback callback) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent intent = new Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE);
        if (app.getPackageManager().queryIntentServices(intent, 0).isEmpty()) return false;
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder != null) callback.onConnected(new RemoteService());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                callback.onDisconnected();
            }
        };
        boolean bound = app.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        if (bound) connection = conn;
        return bound;
    }

    /** Unbinds whatever bindService bound; the callback is not needed to find it. */
    public synchronized void unBindService(Context context, InnerPrinterCallback callback) {
        if (connection == null) return;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ServiceConnection conn = connection;
        connection = null;
        app.unbindService(conn);
    }

    /** The bound service: every call fails cleanly. */
    private static final class RemoteService implements SunmiPrinterService {
        @Override
        public void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException {
            throw new RemoteException("SunmiPrinterService stand-in: sendRAWData is not available");
        }

        @Override
        public int updatePrinterState() throws RemoteException {
            throw new RemoteException("SunmiPrinterService stand-in: updatePrinterState is not available");
        }
    }
}
