package com.garmenix.printer.agent.printer

/** Connection type of a printer; UNKNOWN when the cached type is not recognised. */
enum class PrinterType { LAN, USB, BLUETOOTH, SUNMI_BUILTIN, UNKNOWN }
