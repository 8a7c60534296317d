/*
 * Checks that the invoice built in setUp reaches each kind of printer the aplicacion row can name:
 * Bluetooth, console preview, PDF, a log name sent as shared text, and an unknown name. setUp
 * stores a cliente, an articulo and a factura with one line through the Workspace, and
 * recalculates before the last store. impresora() chooses the printer, and imprimir() opens the
 * invoice read-only, presses back and picks a button of the print dialog. The expected output is
 * always rendered directly with documento(). Results are read from the last toast, the started
 * intents, the Bluetooth socket's sink or the written file.
 */
package info.jalvorix.autoventa.util.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.LineaFactura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.print.agenda.FacturaDocument;
import info.jalvorix.autoventa.print.agenda.LiquidacionDocument;
import info.jalvorix.autoventa.ui.agenda.FacturaTabbedPanel;
import info.jalvorix.autoventa.ui.aplicacion.AplicacionPanel;
import info.jalvorix.autoventa.ui.print.DocumentPreviewPanel;
import info.jalvorix.autoventa.ui.util.Configuracion;
import info.jalvorix.autoventa.ui.util.DeviceListActivity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;

import com.itextpdf.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Printing: an invoice made through the Workspace, printed from FacturaTabbedPanel's dialog
 * to each kind of printer the aplicacion can name, and the Bluetooth printer picked in
 * Configuración.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {

	private static final String MAC = "00:11:22:AA:BB:CC";
	private Workspace ws;
	/**
	 * Rebuilt in each setUp and read by documento() to render the expected text.
	 */
	private Factura factura;

	@Before
	public void setUp() throws Exception {
		// The tasks print where they are started; their results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ws = Main.getWorkspace();
		Cliente cliente = (Cliente) ws.newEntity("cliente");
		cliente.setCodigo("C1");
		cliente.setRazonSocial("Bar Peña");
		ws.store("cliente", cliente);
		Articulo articulo = (Articulo) ws.newEntity("articulo");
		articulo.setCodigo("A1");
		articulo.setDescripcion("Café molido");
		articulo.setDescripcionPublica("Café molido");
		articulo.setPrecio(3.5);
		articulo.setIva(10.0);
		ws.store("articulo", articulo);
		factura = (Factura) ws.newEntity("factura");
		factura.setCliente(cliente);
		// The first seeded vendedor is used, since findEntity gets no filter.
		factura.setVendedor((Vendedor) ws.findEntity("vendedor", null));
		factura.setSerie("A");
		factura.setNumero(1);
		ws.store("factura", factura);
		LineaFactura linea = (LineaFactura) ws.newEntity("lineafactura");
		linea.setFactura(factura);
		linea.setArticulo(articulo);
		linea.setDescripcion("Café molido");
		linea.setCantidad(2.0);
		linea.setPrecio(3.5);
		linea.setIva(10.0);
		// The line goes into the invoice's list before recalculate(), so the stored totals include
		// its 2 × 3.5 at 10% IVA.
		factura.getLineaFacturas().add(linea);
		factura.recalculate();
		ws.store("factura", factura);
	}

	private void impresora(String impresora, String tipo) throws Exception {
		Aplicacion aplicacion = (Aplicacion) ws.getEntities("aplicacion", null, null).get(0);
		aplicacion.setImpresora(impresora);
		aplicacion.setTipoImpresora(tipo);
		aplicacion.setFactorBluetooth(0);
		ws.store("aplicacion", aplicacion);
	}

	/** Opens the invoice as its list's view does, goes back and presses the print dialog's button. */
	private FacturaTabbedPanel imprimir(int boton) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacturaTabbedPanel.class);
		// The same extras the invoice list passes: the stored id and read-only mode.
		intent.putExtra("entity", factura.getId());
		intent.putExtra("readOnly", Boolean.TRUE);
		FacturaTabbedPanel panel = Robolectric.buildActivity(FacturaTabbedPanel.class, intent).setup().get();
		// Going back from a read-only invoice raises the print dialog. Each of its buttons must
		// end with the panel finishing.
		panel.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(panel.isFinishing());
		return panel;
	}

	private String documento(String tipo) {
		// The third flag is true only while the invoice has an amount pending. The prepared
		// document rendered for a printer type is the exact text each test expects.
		FacturaDocument documento = new FacturaDocument(factura, new boolean[] {true, true, factura.getTotalPendiente() > 0});
		documento.prepare();
		return documento.toString(tipo);
	}

	/** The result the print task shows once done. */
	private String resultado() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** What the screen shared through the chooser it opened. */
	private Intent compartido(Activity activity) {
		// The share is wrapped in a chooser, and the real intent travels as its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private void assertPdf(Intent share) throws Exception {
		assertEquals("application/pdf", share.getType());
		File pdf = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("previsualizacion.pdf", pdf.getName());
		// ISO-8859-1 maps each byte to one char, so the binary file can be checked for its %PDF
		// header. The file is deleted so the next print starts without it.
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
		pdf.delete();
	}

	@Test
	public void bluetoothPrinterReceivesTheInvoiceWithEpsonCodes() throws Exception {
		impresora(MAC, "EPSON");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// Below Android 10 the secure socket is used, which Robolectric shares among all devices.
		ShadowBuild.setVersionRelease("9");
		BluetoothSocket socket = adapter.getRemoteDevice(MAC)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ByteArrayOutputStream recibido = new ByteArrayOutputStream();
		// Drains the socket's sink on a second thread until it ends. The join caps the wait at ten
		// seconds.
		Thread lector = new Thread(() -> {
			try (InputStream in = shadowOf(socket).getOutputStreamSink()) {
				for (int b; (b = in.read()) != -1;)
					recibido.write(b);
			} catch (Exception e) {
				// the sink ends when the printer closes the socket
			}
		});
		lector.start();
		imprimir(DialogInterface.BUTTON_POSITIVE);
		lector.join(10000);
		assertEquals("Impresión correcta", resultado());
		String texto = recibido.toString("ISO-8859-1");
		// Decoding the bytes as ISO-8859-1 must give exactly the EPSON rendering, accented text
		// included, with the type's opening and closing codes.
		assertEquals(documento("EPSON"), texto);
		assertTrue(texto.startsWith("\u001bk2\u001bM") && texto.contains("Café molido") && texto.endsWith("\f"));
	}

	@Test
	public void consolePreviewShowsTheInvoiceAndSharesItAsPdf() throws Exception {
		// Previsualizar and, with the seeded printer "console", Si both open the preview screen.
		for (int boton : new int[] {DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE}) {
			FacturaTabbedPanel panel = imprimir(boton);
			Intent preview = shadowOf(panel).getNextStartedActivity();
			assertEquals(DocumentPreviewPanel.class.getName(), preview.getComponent().getClassName());
			assertEquals(documento("N/C"), preview.getStringExtra("text"));
			DocumentPreviewPanel pantalla = Robolectric.buildActivity(DocumentPreviewPanel.class, preview).setup().get();
			String html = shadowOf((WebView) pantalla.findViewById(R.id.preview_text)).getLastLoadDataWithBaseURL().data;
			// Only "Caf" is checked, so the test holds however the accented letter is written in
			// the HTML.
			assertTrue(html.contains("Caf") && html.contains("<hr>"));
			pantalla.findViewById(R.id.btnCompartir).performClick();
			assertPdf(compartido(pantalla));
		}
	}

	@Test
	public void pdfPrinterWritesTheFileAndOpensTheShareChooser() throws Exception {
		// An empty printer name with type PDF writes the file and offers it through the share
		// chooser.
		impresora("", "PDF");
		FacturaTabbedPanel panel = imprimir(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Impresión correcta", resultado());
		assertPdf(compartido(panel));
	}

	@Test
	public void logPrinterSharesTheTextWithRawBTInEachPrinterCode() throws Exception {
		// Each row holds a printer type, the prefix its rendering must start with, and the suffix
		// it must end with.
		String[][] codigos = {{"PCL", "\u001b(s0p16.67h12.0v0s0b3T          ", "\f"}, {"EPSON", "\u001bk2\u001bM", "\f"},
				{"N/C", "          ", "< NEW PAGE >"}};
		for (String[] codigo : codigos) {
			impresora("impresora.log", codigo[0]);
			FacturaTabbedPanel panel = imprimir(DialogInterface.BUTTON_POSITIVE);
			Intent share = compartido(panel);
			// With printer name "impresora.log", the text goes to this fixed package as
			// EXTRA_TEXT, not to a device.
			assertEquals("ru.a402d.rawbtprinter", share.getPackage());
			String texto = share.getStringExtra(Intent.EXTRA_TEXT);
			assertEquals(documento(codigo[0]), texto);
			assertTrue(texto.startsWith(codigo[1]) && texto.endsWith(codigo[2]));
		}
	}

	@Test
	public void unknownPrinterIsNotAssigned() throws Exception {
		// A name that is none of the cases above gives the "not assigned" result and prints
		// nothing.
		impresora("ninguna", "EPSON");
		imprimir(DialogInterface.BUTTON_POSITIVE);
		assertEquals("No hay impresora asignada", resultado());
	}

	@Test
	public void printerButtonEnablesBluetoothAndPutsThePickedDeviceIntoTheSavedForm() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(MAC)));
		// The picker only lists bonded devices once these permissions are granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Configuracion.class).putExtra("limited", true);
		Configuracion configuracion = Robolectric.buildActivity(Configuracion.class, intent).setup().get();
		TabHost tabs = configuracion.findViewById(R.id.my_tabhost);
		// The aplicacion tab's intent is built into its own activity so its fields and buttons can
		// be used.
		Intent tab = shadowOf(shadowOf(tabs).getSpecByTag("aplicacion")).getContentAsIntent();
		AplicacionPanel panel = Robolectric.buildActivity(AplicacionPanel.class, tab).setup().get();
		// With Bluetooth off the button asks to enable it first, and the list follows.
		boton(panel.findViewById(R.id.layoutEntityFields)).performClick();
		Intent activar = shadowOf(panel).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, activar.getAction());
		shadowOf(adapter).setEnabled(true);
		shadowOf(panel).receiveResult(activar, Activity.RESULT_OK, null);
		Intent pick = shadowOf(panel).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
		DeviceListActivity lista = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView vinculados = lista.findViewById(R.id.paired_list);
		vinculados.performItemClick(vinculados.getAdapter().getView(0, null, vinculados), 0, 0);
		assertTrue(lista.isFinishing());
		// The list's own result, the picked address, is handed back to the form, which puts it
		// into the field tagged "impresora".
		shadowOf(panel).receiveResult(pick, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
		EditText campo = panel.findViewById(R.id.layoutEntityFields).findViewWithTag("impresora");
		assertEquals(MAC, campo.getText().toString());
		panel.saveEntity();
		configuracion.findViewById(R.id.buttonEnviar).performClick();
		// A new Workspace reads from storage, so the check proves that saveEntity plus
		// buttonEnviar wrote the address, not just the form.
		Aplicacion guardada = (Aplicacion) new Workspace(RuntimeEnvironment.getApplication())
				.getEntities("aplicacion", null, null).get(0);
		assertEquals(MAC, guardada.getImpresora());
	}

	@Test
	public void pdfPrinterReportsAFileItCannotWriteAndSharesNothing() throws Exception {
		impresora("", "PDF");
		// A folder in the file's place: its error is the result.
		File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "previsualizacion.pdf");
		// A directory at the PDF's path makes writing the file fail. The result has to name the
		// file, and nothing may be shared.
		pdf.mkdirs();
		FacturaTabbedPanel panel = imprimir(DialogInterface.BUTTON_POSITIVE);
		// Removed after printing so the folder does not stay in place of the file.
		pdf.delete();
		assertTrue(resultado(), resultado().contains("previsualizacion.pdf"));
		assertNull(shadowOf(panel).getNextStartedActivity());
	}

	@Test
	public void bluetoothSocketThatCannotBeCreatedGivesItsError() throws Exception {
		// From Android 10 the insecure socket is used; with Bluetooth off creating it throws.
		ShadowBuild.setVersionRelease("13");
		PrinterManager pm = new PrinterManager(RuntimeEnvironment.getApplication(),
				(Aplicacion) ws.getEntities("aplicacion", null, null).get(0));
		pm.configureBluetooth(MAC);
		// The error comes back as the returned string, here just the exception's class name, not
		// as a throw.
		assertEquals("java.io.IOException", pm.imprimirBluetooth("x"));
	}

	@Test
	public void rtfOfTwoSheetsClosesItsGroupOnce() {
		// The seeded settlement's invoices and pending collections, a sheet each.
		LiquidacionDocument documento = new LiquidacionDocument((Liquidacion) ws.findEntity("liquidacion", null),
				new boolean[] { false, true, false });
		// Flags false, true, false select the settlement's invoices and pending collections, each
		// on its own sheet.
		documento.prepare();
		String rtf = documento.toRTF();
		// Removing every "}" or every "{" leaves the same length only when both braces occur
		// equally often: "{a}{b}" gives 4 either way.
		assertEquals(rtf.replace("}", "").length(), rtf.replace("{", "").length());
		assertTrue(rtf.endsWith("\\par }"));
	}

	/**
	 * Depth-first search for the first ImageButton under the view; null when there is none.
	 */
	private View boton(View view) {
		if (view instanceof ImageButton)
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = boton(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void aDevicePickedAfterThePrinterFormWasRecreatedFillsThePrinter() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<AplicacionPanel> controller = Robolectric.buildActivity(AplicacionPanel.class,
				new Intent().putExtra("entity", -1)).setup();
		// The picker is launched before the form is recreated, so its result arrives at the new
		// instance.
		boton(controller.get().findViewById(R.id.layoutEntityFields)).performClick();
		Intent pick = shadowOf(controller.get()).getNextStartedActivity();
		AplicacionPanel panel = controller.recreate().get();
		shadowOf(panel).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("DeviceAddress", MAC));
		EditText campo = panel.findViewById(R.id.layoutEntityFields).findViewWithTag("impresora");
		// The new form must still put the returned address into the printer field.
		assertEquals(MAC, campo.getText().toString());
	}

	@Test
	public void previewSharesItsPdfAndTellsWhenItCannotBeWritten() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentPreviewPanel.class)
				.putExtra("text", "Café\r< NEW PAGE >\rTotal");
		DocumentPreviewPanel pantalla = Robolectric.buildActivity(DocumentPreviewPanel.class, intent).setup().get();
		pantalla.findViewById(R.id.btnCompartir).performClick();
		File pdf = new File(((Uri) compartido(pantalla).getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		PdfReader reader = new PdfReader(pdf.getPath());
		assertEquals(2, reader.getNumberOfPages());
		reader.close();
		// a PDF that cannot be written is not shared, and the screen says so
		pdf.delete();
		// With a directory in its place the PDF cannot be written. The second share must start
		// nothing and show a dialog mentioning PDF.
		pdf.mkdir();
		pantalla.findViewById(R.id.btnCompartir).performClick();
		assertNull(shadowOf(pantalla).getNextStartedActivity());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("PDF"));
		pdf.delete();
	}
}
