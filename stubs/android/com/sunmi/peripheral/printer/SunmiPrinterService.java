/*
 * Stand-in for com.sunmi.peripheral.printer.SunmiPrinterService, the printer service handed out by
 * Sunmi's printer library (served by no registry). Written from its one caller,
 * SunmiPeripheralDriver, with only the members it calls.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

public interface SunmiPrinterService {

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;

    int updatePrinterState() throws RemoteException;
}
