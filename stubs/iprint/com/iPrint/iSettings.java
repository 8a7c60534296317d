/*
 * Stand-in for a class of the proprietary iPrint Bluetooth printer SDK (package com.iPrint), which
 * can't be had. It holds only the members that PrinterManager.imprimirIPrint calls.
 */
package com.iPrint;

public class iSettings {
	private iPaperType paperType;
	private iPrinters printerType;

	public iSettings() {
	}

	public void SetPaperType(iPaperType paperType) {
		this.paperType = paperType;
	}

	public void PrinterType(iPrinters printerType) {
		this.printerType = printerType;
	}
}
