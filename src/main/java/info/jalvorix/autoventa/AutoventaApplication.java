package info.jalvorix.autoventa;

import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.util.ErrorSender;
import info.jalvorix.autoventa.util.Preferencias;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are not sent anywhere by ACRA itself: ErrorSender keeps them in errores.txt, and
 * Comunicar mails that file on the next sync.
 */
@ReportsCrashes(formKey = "")
public class AutoventaApplication extends Application {

	private static Workspace workspace;

	private boolean highResolution = false;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		ErrorReporter.getInstance().setReportSender(new ErrorSender(this, new Preferencias(this)));
		workspace = new Workspace(this);
		workspace.loadXMLResources(this);
		// Read once: a change of the flag in Configuración applies on the next start.
		Aplicacion aplicacion = Main.getAplicacion();
		highResolution = aplicacion != null && Boolean.TRUE.equals(aplicacion.getHighResolution());
	}

	public static Workspace getWorkspace() {
		return workspace;
	}

	public boolean highResolution() {
		return highResolution;
	}
}
