package com.dantsu.escposprinter.connection.usb

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Stand-in for `com.dantsu.escposprinter.connection.usb.UsbPrintersConnections` from the DantSu
 * ESC/POS library (served by no registry), with only the member UsbDriver calls: [list], one
 * [UsbConnection] (not yet connected) per attached USB printer, that is a device of the printer
 * class or with a printer-class interface. Null when the device has no USB host service.
 */
class UsbPrintersConnections(private val context: Context) {

    val list: Array<UsbConnection>?
        get() {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as? UsbManager ?: return null
            return usbManager.deviceList.values
                .filter { isPrinter(it) }
                .map { UsbConnection(usbManager, it) }
                .toTypedArray()
        }

    private fun isPrinter(device: UsbDevice): Boolean =
        device.deviceClass == UsbConstants.USB_CLASS_PRINTER ||
            (0 until device.interfaceCount).any { device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER }
}
