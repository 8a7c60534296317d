/*
 * Runs each communication the Comunicar screen offers and checks its effects from three sides. The
 * first is the text log on screen. The second is the request log the OficinaServer keeps, with
 * entries such as "login 01" or "upload 01 cliente". The third is what the shared Workspace holds
 * afterwards. setUp seeds the server from a JSON file, starts GreenMail, points the SMTP system
 * properties at it, and stores the server URL and credentials in the first aplicacion row. With
 * the task executor running work inline, the server calls happen during the click, but results
 * reach the screen only once the main looper idles. ComunicarConFallo makes one chosen table's
 * transfer fail.
 */
package info.jalvorix.autoventa.ui.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.util.ErrorSender;
import info.jalvorix.autoventa.util.Preferencias;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oficina.OficinaServer;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Sync, data load, program update and crash reports through the Comunicar screen, against the
 * office server stand-in and GreenMail, both on free loopback ports.
 */
@RunWith(RobolectricTestRunner.class)
public class ComunicarTest {

	/**
	 * Its getLog() list gathers one string per request. Tests clear it between phases so that
	 * later assertions see only the requests of the next run.
	 */
	private OficinaServer oficina;
	private GreenMail mail;
	/**
	 * The workspace the activity itself reads, so data stored here before a click is what gets
	 * uploaded, and data read here afterwards is what was downloaded.
	 */
	private Workspace ws;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take any free port; getPort() reads it back when the URL is built
		// below. The seed is decoded as UTF-8 so accented names in it arrive intact.
		oficina = new OficinaServer(0, new String(Files.readAllBytes(Paths.get("stubs/server/oficina/seed.json")),
				StandardCharsets.UTF_8));
		// SMTP only, bound to loopback on a free port; setUser creates the sending account before
		// start().
		mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.setUser("remitente@correo.example", "PASSWORD_PLACEHOLDER");
		mail.start();
		System.setProperty("autoventa.smtp.host", "127.0.0.1");
		// The real port is read only after start(), since it is chosen when the server binds.
		System.setProperty("autoventa.smtp.port", "" + mail.getSmtp().getPort());
		System.setProperty("autoventa.smtp.ssl", "false");
		// The tasks run where they are started; their results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ws = Main.getWorkspace();
		// The first aplicacion row carries the server URL and login, and storing it makes the
		// values visible to the activity created later in each test.
		Aplicacion aplicacion = (Aplicacion) ws.getEntities("aplicacion", null, null).get(0);
		// Comunicar picks the report mail's recipients from the URL: "oficina.jalvorix" has some.
		aplicacion.setRutaServidor("http://127.0.0.1:" + oficina.getPort() + "/oficina.jalvorix/autoventa");
		// These must match the seeded account; aWrongPasswordIsLoggedAndChangesNothing changes
		// only the password to get a refused login.
		aplicacion.setUsuarioServidor("ruta01");
		aplicacion.setPasswordServidor("clave01");
		ws.store("aplicacion", aplicacion);
	}

	@After
	public void tearDown() {
		// Both servers are stopped so the next test binds fresh ports. The proxy properties are
		// cleared because actualizarPrograma sets them, and left in place they would send later
		// tests' HTTP through the office server's port.
		oficina.stop();
		mail.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Opens Comunicar, clicks the button and runs what it starts; returns the log on screen. */
	private String comunicar(int boton) {
		// setup() takes the activity through create, start and resume, so its buttons and the
		// stored aplicacion are ready before the click.
		Comunicar activity = Robolectric.buildActivity(Comunicar.class).setup().get();
		activity.findViewById(boton).performClick();
		// The work already ran inside the click; idling delivers the results it posted, which is
		// when the log text is written.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.txtInformacion)).getText().toString();
	}

	/**
	 * keyValues alternate name and value: set(ws, v, "codigo", "01") stores {codigo=01}. An odd
	 * count fails on keyValues[i + 1]. The entity is stored after the map is applied, so the
	 * activity sees the change.
	 */
	private void set(String entityName, Entity entity, String... keyValues) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		entity.set(map);
		ws.store(entityName, entity);
	}

	/**
	 * True when any received message has exactly this subject and a body whose text contains the
	 * fragment. The |= keeps scanning every message, and the result is false when nothing was
	 * received.
	 */
	private boolean mailed(String subject, String text) throws Exception {
		boolean mailed = false;
		for (jakarta.mail.internet.MimeMessage message : mail.getReceivedMessages()) {
			mailed |= message.getSubject().equals(subject) && message.getContent().toString().contains(text);
		}
		return mailed;
	}

	/**
	 * The first seeded vendedor row, read fresh each call so assertions see what the last sync
	 * stored.
	 */
	private Vendedor vendedor() {
		return (Vendedor) ws.getEntities("vendedor", null, null).get(0);
	}

	private List<Entity> clientes() {
		return ws.getEntities("cliente", null, null);
	}

	@Test
	public void descargarSendsReplacesAndSendsWhatWasMadeSince() throws Exception {
		set("vendedor", vendedor(), "codigo", "01");
		// A first sync with vendedor code 01 must log in, upload the local tables, commit,
		// download every table and log out.
		String log = comunicar(R.id.btnDescargar);
		assertTrue(log, log.contains("Conectado al servidor") && log.contains("Guardando cambios : OK")
				&& log.contains("Tabla : articulo (4)") && log.contains("Desconectado del servidor"));
		// containsAll checks presence only, not the order of the requests.
		assertTrue(oficina.getLog().toString(), oficina.getLog().containsAll(List.of("login 01",
				"upload 01 aplicacion", "upload 01 lineaReparacion", "upload 01 liquidacion", "commit 01",
				"download 01 empresa", "download 01 tarifas", "logout 01")));
		// After download the local tables hold exactly the server's rows: 3 clientes, 4 articulos,
		// 2 tarifas, the seeded series and the downloaded vendedor name. The mailed report repeats
		// the screen log.
		assertEquals(3, clientes().size());
		assertEquals(4, ws.getEntities("articulo", null, null).size());
		assertEquals(2, ws.getEntities("tarifa", null, null).size());
		assertEquals("A01", ((Liquidacion) ws.getEntities("liquidacion", null, null).get(0)).getSerie());
		assertEquals("Juan Pérez", vendedor().getNombre());
		assertTrue(mailed("Vendedor 01 Juan Pérez", "Tabla : articulo (4)"));

		set("cliente", ws.newEntity("cliente"), "codigo", "0104", "razonSocial", "CAFETERÍA NUEVA", "status", "1",
				"vendedor", "01", "liquidacion", "A01/15");
		set("factura", ws.newEntity("factura"), "serie", "A01", "numero", "121", "cliente", "0104", "vendedor", "01",
				"liquidacion", "A01/15");
		// Starting the second sync with an empty request log shows that the new cliente, tied to
		// the open liquidacion, is uploaded and ends up as the server's fourth row.
		oficina.getLog().clear();
		comunicar(R.id.btnDescargar);
		assertTrue(oficina.getLog().contains("upload 01 cliente"));
		assertEquals("CAFETERÍA NUEVA", oficina.table("01", "cliente").get(3).getString("razonSocial"));
		assertEquals(4, clientes().size());
		// the office moved the vendedor's counters past what it received
		assertEquals("0105", vendedor().getUltimoCliente());
		assertEquals(122, vendedor().getProximoNumeroFactura().intValue());
	}

	@Test
	public void cargarDatosDownloadsForTheTypedVendedorWithoutUploading() throws Exception {
		Comunicar activity = Robolectric.buildActivity(Comunicar.class).setup().get();
		// btnMostrarBotones has to be pressed before btnCargar is clicked.
		activity.findViewById(R.id.btnMostrarBotones).performClick();
		activity.findViewById(R.id.btnCargar).performClick();
		// The load asks for a vendedor code in a dialog whose view is the EditText; typing 01 and
		// confirming starts a download-only run.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("01");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oficina.getLog().toString(), oficina.getLog().contains("download 01 cliente"));
		// No request of any kind may be an upload, and the typed code becomes the local vendedor's
		// code.
		assertFalse(oficina.getLog().toString().contains("upload"));
		assertEquals("01", vendedor().getCodigo());
		assertEquals(3, clientes().size());
	}

	@Test
	public void actualizarProgramaDownloadsTheApkAndStartsTheInstaller() {
		// With the proxy set to the office server's port, any plain HTTP request the update makes
		// reaches OficinaServer, which answers with the bytes of OficinaServer.APK.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + oficina.getPort());
		Comunicar activity = Robolectric.buildActivity(Comunicar.class).setup().get();
		activity.findViewById(R.id.btnActualizarPrograma).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		File apk = new File(Environment.getExternalStorageDirectory(), "download/autoventa.android_2_0.apk");
		// Comparing sizes shows the whole APK was written under the external storage download
		// folder.
		assertEquals(OficinaServer.APK.length, apk.length());
		Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		// After handing the APK to the installer, the screen closes itself.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCrashReportIsMailedByTheNextSyncAndDeleted() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: fallo de prueba");
		// ErrorSender stores the report in the app's errores.txt; the next sync has to mail it
		// with an "Errores del Vendedor" subject and then remove the file.
		new ErrorSender(app, new Preferencias(app)).send(report);
		assertTrue(app.getFileStreamPath("errores.txt").exists());
		set("vendedor", vendedor(), "codigo", "01");
		comunicar(R.id.btnDescargar);
		assertFalse(app.getFileStreamPath("errores.txt").exists());
		assertTrue(mailed("Errores del Vendedor 01 Juan Pérez", "fallo de prueba"));
	}

	@Test
	public void aWrongPasswordIsLoggedAndChangesNothing() throws Exception {
		set("aplicacion", ws.getEntities("aplicacion", null, null).get(0), "passwordServidor", "otra");
		set("vendedor", vendedor(), "codigo", "01");
		int clientes = clientes().size();
		String log = comunicar(R.id.btnDescargar);
		// With the login refused, the request log holds only the login, and no local row changes.
		// The vendedor keeps its seeded name "VENDEDOR" rather than the downloaded one.
		assertTrue(log, log.contains("Error al conectar"));
		assertEquals(List.of("login 01"), oficina.getLog());
		assertEquals(clientes, clientes().size());
		assertEquals("VENDEDOR", vendedor().getNombre());
	}

	@Test
	public void aSecondCommunicationRunsInTheSameScreen() throws Exception {
		set("vendedor", vendedor(), "codigo", "01");
		Comunicar activity = Robolectric.buildActivity(Comunicar.class).setup().get();
		activity.findViewById(R.id.btnDescargar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The second run must reach the server from the same activity instance, started from
		// options menu item 1 and its confirmation dialog, without typing a code.
		oficina.getLog().clear();
		shadowOf(activity).clickMenuItem(1); // Carga de datos
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oficina.getLog().toString(), oficina.getLog().contains("download 01 cliente"));
	}

	@Test
	public void theServerChosenAfterTheScreenStateWasSavedIsUsed() throws Exception {
		Aplicacion aplicacion = (Aplicacion) ws.getEntities("aplicacion", null, null).get(0);
		set("aplicacion", aplicacion, "rutaServidorLocal", aplicacion.getRutaServidor(), "rutaServidor",
				"http://127.0.0.1:1/oficina.jalvorix");
		set("vendedor", vendedor(), "codigo", "01");
		ActivityController<Comunicar> controller = Robolectric.buildActivity(Comunicar.class).setup();
		// The state is saved before the spinner changes. A commit reaching OficinaServer therefore
		// shows the URL came from the selection made afterwards.
		controller.saveInstanceState(new Bundle());
		((Spinner) controller.get().findViewById(R.id.spnSeleccionServidor)).setSelection(1); // Oficina
		controller.get().findViewById(R.id.btnDescargar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oficina.getLog().toString(), oficina.getLog().contains("commit 01"));
	}

	@Test
	public void aCommunicationGoesOnWhileTheScreenIsRecreated() throws Exception {
		List<Runnable> background = new ArrayList<>();
		// Collecting the work instead of running it lets the test hand the task over, as a
		// configuration change would, before any request is made.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		set("vendedor", vendedor(), "codigo", "01");
		Comunicar activity = Robolectric.buildActivity(Comunicar.class).setup().get();
		activity.findViewById(R.id.btnDescargar).performClick();
		activity.onRetainNonConfigurationInstance(); // a configuration change hands the task on
		// The click queued the communication as its first runnable. Running it after the handover
		// must still reach the commit.
		background.get(0).run();
		assertTrue(oficina.getLog().toString(), oficina.getLog().contains("commit 01"));
	}

	@Test
	public void httpsWithoutAPortGoesToPort443() {
		Comunicar activity = Robolectric.buildActivity(Comunicar.class).setup().get();
		// A port of -1 means the URL gave none, and the https scheme must resolve it to 443.
		assertEquals(443, activity.createClientConnectionManager().getSchemeRegistry().getScheme("https").resolvePort(-1));
	}

	@Test
	public void repairsGoUpOnceAndAFailedStepCommitsOrReplacesNothing() throws Exception {
		set("vendedor", vendedor(), "codigo", "01");
		set("reparacion", ws.newEntity("reparacion"), "serie", "A", "numero", "1", "liquidacion", "A/0");
		comunicar(R.id.btnDescargar);
		// The repair has to be uploaded exactly once per sync, however many tables refer to it.
		assertEquals(oficina.getLog().toString(), 1, Collections.frequency(oficina.getLog(), "upload 01 reparacion"));
		ComunicarConFallo.tabla = "lineaReparacion";
		oficina.getLog().clear();
		// With lineaReparacion failing to send, the run must stop before commit. No idle is
		// needed, since the requests are made during the click.
		Robolectric.buildActivity(ComunicarConFallo.class).setup().get().findViewById(R.id.btnDescargar).performClick();
		assertFalse(oficina.getLog().toString(), oficina.getLog().contains("commit 01"));
		ComunicarConFallo.tabla = "lote";
		// A failed download of lote must not leave the workspace inside a transaction, so nothing
		// is half replaced.
		Robolectric.buildActivity(ComunicarConFallo.class).setup().get().findViewById(R.id.btnDescargar).performClick();
		assertFalse(ws.isTransactionActive());
	}

	/** Comunicar whose upload or download of one table fails. */
	public static class ComunicarConFallo extends Comunicar {
		/**
		 * Static because Robolectric creates the activity itself and no constructor argument can
		 * reach it. The value stays set after the test that assigns it.
		 */
		static String tabla;

		@Override
		protected boolean sendEntities(String entityName, List<Map<String, Object>> list, String message,
				boolean forceEmpty) throws IOException, JSONException {
			// Short-circuiting means the chosen table never reaches the server, and false reports
			// the send as failed.
			return !entityName.equals(tabla) && super.sendEntities(entityName, list, message, forceEmpty);
		}

		@Override
		protected List<Map<String, Object>> receiveEntities(String entityName) throws IOException, JSONException {
			// Null stands for a failed download of the chosen table; other tables go through the
			// normal path.
			return entityName.equals(tabla) ? null : super.receiveEntities(entityName);
		}
	}
}
