/*
 * Stand-in for a class of the proprietary iPrint Bluetooth printer SDK (package com.iPrint), which
 * can't be had. It holds only the members that PrinterManager.imprimirIPrint calls; Print() logs
 * the job and, when the system property iprint.out names a file, appends it there.
 */
package com.iPrint;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class iPrint {
	private btConnection connection;
	private iSettings settings;
	private StringBuilder job;

	public iPrint(Context context) {
	}

	public void Connection(btConnection connection) {
		this.connection = connection;
	}

	public void Settings(iSettings settings) {
		this.settings = settings;
	}

	public void Start() {
		job = new StringBuilder();
	}

	public void Add(iObject object) {
		if (job != null)
			job.append(object.getText());
	}

	public void End() {
	}

	public void Print() throws IOException {
		if (connection == null || !connection.isConnected())
			throw new IOException("No conectado");
		String text = job == null ? "" : job.toString();
		Log.i("iPrint", text);
		String out = System.getProperty("iprint.out");
		if (out != null) {
			Writer writer = new OutputStreamWriter(new FileOutputStream(out, true), "UTF-8");
			try {
				writer.write(text);
			} finally {
				writer.close();
			}
		}
	}
}
