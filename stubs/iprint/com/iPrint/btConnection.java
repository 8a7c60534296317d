/*
 * Stand-in for a class of the proprietary iPrint Bluetooth printer SDK (package com.iPrint), which
 * can't be had. It holds only the members that PrinterManager.imprimirIPrint calls; Connect() only
 * marks the connection open, there is no radio behind it.
 */
package com.iPrint;

import java.io.IOException;

public class btConnection {
	private String address;
	private boolean connected = false;
	private String errorMessage = "";

	public btConnection() {
	}

	public void Address(String address) {
		this.address = address;
	}

	public void Connect() throws IOException {
		if (address == null) {
			errorMessage = "Sin dirección";
			throw new IOException(errorMessage);
		}
		connected = true;
		errorMessage = "";
	}

	public boolean isConnected() {
		return connected;
	}

	public String ErrorMessage() {
		return errorMessage;
	}
}
