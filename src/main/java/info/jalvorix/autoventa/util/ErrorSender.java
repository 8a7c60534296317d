/*
 * Crash-report sender for the ACRA library. Each report becomes a plain-text block with the app
 * name, version code, Android version, phone model, custom data, stack trace and logcat. That
 * block is appended to the error file through Preferencias and also written to the error log. The
 * context supplies only the app name.
 */
package info.jalvorix.autoventa.util;

import android.content.Context;
import android.util.Log;

import info.jalvorix.autoventa.R;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class ErrorSender implements ReportSender {
	private Context context;
	private Preferencias preferencias;
	
	public ErrorSender(Context context, Preferencias preferencias){
		this.context = context;
		this.preferencias = preferencias;
	}
	
	@Override
	public void send(CrashReportData crashReportData) throws ReportSenderException {
		// The body is built twice, once to store and once to log. The int from guardarError is not
		// checked, so send returns normally even when storing fails.
		preferencias.guardarError(cuerpoMensaje(crashReportData));
	    Log.e("Error",cuerpoMensaje(crashReportData));
	}

	private String cuerpoMensaje(CrashReportData crashReportData){
		StringBuffer buff = new StringBuffer();
		buff.append("Aplicación : "+context.getString(R.string.app_name)+"\n");
		buff.append("Versión    : "+crashReportData.get(ReportField.APP_VERSION_CODE)+"\n");
		buff.append("Android    : "+crashReportData.get(ReportField.ANDROID_VERSION)+"\n");
		buff.append("Modelo     : "+crashReportData.get(ReportField.PHONE_MODEL)+"\n");
		buff.append("Información: "+crashReportData.get(ReportField.CUSTOM_DATA)+"\n");
		buff.append("Stack      : "+crashReportData.get(ReportField.STACK_TRACE)+"\n");
		buff.append("Log        : "+crashReportData.get(ReportField.LOGCAT)+"\n");
		return buff.toString();
	}
	
}
