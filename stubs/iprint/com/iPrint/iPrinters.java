/*
 * Stand-in for a class of the proprietary iPrint Bluetooth printer SDK (package com.iPrint), which
 * can't be had. It holds only the members that PrinterManager.imprimirIPrint calls.
 */
package com.iPrint;

public enum iPrinters {
	EPSON
}
