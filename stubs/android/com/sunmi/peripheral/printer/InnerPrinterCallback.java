/*
 * Stand-in for com.sunmi.peripheral.printer.InnerPrinterCallback, the bind callback of Sunmi's
 * printer library (served by no registry). Written from its one caller, SunmiPeripheralDriver,
 * which overrides these two methods.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {

    public abstract void onConnected(SunmiPrinterService service);

    public abstract void onDisconnected();
}
