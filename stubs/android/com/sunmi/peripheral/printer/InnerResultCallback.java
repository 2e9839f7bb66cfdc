/*
 * Stand-in for com.sunmi.peripheral.printer.InnerResultCallback, the print result callback of
 * Sunmi's printer library (served by no registry). Written from its one caller,
 * SunmiPeripheralDriver, which overrides these four methods.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerResultCallback {

    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String value);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}
