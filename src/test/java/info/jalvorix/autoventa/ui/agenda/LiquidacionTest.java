/*
 * Tests the settlement screens under Robolectric, reached the way a user reaches them. setUp seeds
 * the workspace, opens Main, clicks the Liquidaciones option and keeps the started list activity
 * in list. Each test opens the tabbed panel from the list's first row with open, starts tab
 * activities from their intents with tab, and sends the form with enviar. select then checks the
 * result against the database file itself. The print test skips the UI: it builds a
 * LiquidacionDocument directly and checks fixed lines of its rendered text.
 */
package info.jalvorix.autoventa.ui.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.agenda.Cobro;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.LineaFactura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.misc.FormaPago;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.print.agenda.LiquidacionDocument;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Main → Liquidaciones: the settlement form with the day's totals, the deposit checks,
 * closing with the print dialog, and the read-only view.
 */
@RunWith(RobolectricTestRunner.class)
public class LiquidacionTest {

	/**
	 * The settlement list that setUp starts from Main; open and select both work through it.
	 */
	private LiquidacionTablePanel list;

	/** One invoice of 121 (2 x 50 + 21% IVA), paid 100 in cash and 21 by cheque; saldo de caja 20. */
	@Before
	public void setUp() throws PersistenceException {
		Workspace w = Main.getWorkspace();
		// Relies on the workspace already holding a settlement and a vendedor; each test uses the
		// first of each.
		Liquidacion liquidacion = (Liquidacion) w.getEntities("liquidacion", null, null).get(0);
		Vendedor vendedor = (Vendedor) w.getEntities("vendedor", null, null).get(0);
		// This balance sets the deposit limit: 100 in cash plus 20 of saldo allows up to 120, so
		// 110 is accepted and 120.5 is refused.
		vendedor.setSaldoCaja(20.0);
		w.store("vendedor", vendedor);
		Cliente cliente = (Cliente) w.newEntity("cliente");
		cliente.setCodigo("C1");
		w.store("cliente", cliente);
		Factura factura = (Factura) w.newEntity("factura");
		factura.setSerie("A");
		factura.setNumero(1);
		factura.setCliente(cliente);
		factura.setVendedor(vendedor);
		factura.setLiquidacion(liquidacion);
		w.store("factura", factura);
		LineaFactura linea = (LineaFactura) w.newEntity("lineafactura");
		linea.setFactura(factura);
		linea.setCantidad(2.0);
		linea.setPrecio(50.0);
		linea.setIva(21.0);
		w.store("lineafactura", linea);
		// Each triple is the payment code, its description and the amount, given as text to
		// setImporte.
		String[][] cobros = { { "EV", "EFECTIVO", "100" }, { "TV", "TALÓN", "21" } };
		for (String[] c : cobros) {
			FormaPago formaPago = (FormaPago) w.newEntity("formapago");
			formaPago.setCodigo(c[0]);
			formaPago.setDescripcion(c[1]);
			w.store("formapago", formaPago);
			Cobro cobro = (Cobro) w.newEntity("cobro");
			cobro.setFactura(factura);
			cobro.setLiquidacion(liquidacion);
			cobro.setFormaPago(formaPago);
			cobro.setImporte(c[2]);
			w.store("cobro", cobro);
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The option's index in Main.OPCIONES is passed as both the clicked position and its id.
		int opcion = Arrays.asList(Main.OPCIONES).indexOf("Liquidaciones");
		((ListView) main.findViewById(R.id.listMenu)).performItemClick(null, opcion, opcion);
		// The intent that Main's click started is turned into the list activity, as Android would
		// do.
		list = Robolectric.buildActivity(LiquidacionTablePanel.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void settlementShowsTotalsSavesClosedAndOffersPrinting() {
		LiquidacionTabbedPanel tabbed = open(false);
		assertTrue(((TextView) tabbed.findViewById(R.id.tabbedTitle)).getText().toString()
				.contains("Facturación 121,00 Cobrado 121,00"));
		LiquidacionPanel form = (LiquidacionPanel) tab(tabbed, "liquidacion", LiquidacionPanel.class);
		String[][] totales = { { "Total Facturación", "121,00" }, { "Total Cobrado", "121,00" },
				{ "Ingreso en Efectivo", "100,00" }, { "Ingreso en Talón", "21,00" },
				{ "Ingreso en Tarjeta de Crédito", "0,00" }, { "Efectivo", "100,00" }, { "Talón", "21,00" } };
		for (String[] total : totales) {
			assertEquals(total[0], total[1], field(form, total[0]).getText().toString());
		}
		// A deposit of 110 is within the 120 limit, so the send is expected to pass.
		field(form, "Ingreso Billetes Banco").setText("110");
		((CheckBox) form.findViewById(R.id.layoutEntityFields).findViewWithTag("cerrada")).setChecked(true);
		// Null means store threw no PersistenceException and Enviar was pressed on the parent.
		assertNull(enviar(tabbed, form));

		// Closing the settlement is what brings up this dialog, which offers its sections as a
		// three-item list.
		AlertDialog print = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Atención : Imprimir liquidación", shadowOf(print).getTitle());
		ListAdapter secciones = print.getListView().getAdapter();
		assertEquals(3, secciones.getCount());
		assertEquals("Resumen", secciones.getItem(0));
		assertEquals("Facturación / Cobros", secciones.getItem(1));
		assertEquals("Resumen Artículos", secciones.getItem(2));
		// The value is deposit and closed flag joined by '|'; the flag is stored as 1.
		assertEquals("110.0|1", select("select ingresobanco || '|' || cerrada from liquidacion"));

		// The view: facturas and cobros tabs, read-only.
		tabbed = open(true);
		assertEquals(View.INVISIBLE, tabbed.findViewById(R.id.buttonEnviar).getVisibility());
		// rows also asserts that Nuevo is hidden, so each tab opens as read-only.
		assertEquals(1, rows(tab(tabbed, "factura", FacturaTablePanel.class)));
		assertEquals(2, rows(tab(tabbed, "cobro", CobroTablePanel.class)));
	}

	@Test
	public void depositAboveCashPlusSaldoOrNegativeIsRefused() {
		LiquidacionTabbedPanel tabbed = open(false);
		LiquidacionPanel form = (LiquidacionPanel) tab(tabbed, "liquidacion", LiquidacionPanel.class);
		field(form, "Ingreso Billetes Banco").setText("120.5");
		assertEquals("Importe a ingresar superior al saldo.", enviar(tabbed, form));
		field(form, "Ingreso Billetes Banco").setText("-1");
		assertEquals("No puede realizar un ingreso en negativo.", enviar(tabbed, form));
	}

	/**
	 * 27 more invoices, each of its own article, and 27 cash collections on an earlier
	 * settlement's invoices: each printed section runs onto a second sheet.
	 */
	@Test
	public void printedSettlementContinuesBelowEachHeaderAndCountsEarlierInvoicesCollections() throws Exception {
		Workspace w = Main.getWorkspace();
		Liquidacion liquidacion = (Liquidacion) w.getEntities("liquidacion", null, null).get(0);
		// A second settlement, A/99, owns the older invoices whose collections fall in the current
		// one.
		Liquidacion anterior = (Liquidacion) w.newEntity("liquidacion");
		anterior.setSerie("A");
		anterior.setNumero(99);
		w.store("liquidacion", anterior);
		Cliente cliente = (Cliente) w.getEntities("cliente", null, null).get(0);
		FormaPago efectivo = (FormaPago) w.getEntities("formapago", "codigo = 'EV'", null).get(0);
		// Invoices 0 to 26 belong to the current settlement, each with one line of its own article
		// B0 to B26. Invoices 27 to 53 belong to the earlier one, each with a cash collection of 1
		// in the current settlement.
		for (int n = 0; n < 54; n++) {
			Factura factura = (Factura) w.newEntity("factura");
			factura.setSerie("B");
			factura.setNumero(n);
			factura.setCliente(cliente);
			factura.setVendedor(liquidacion.getVendedor());
			factura.setLiquidacion(n < 27 ? liquidacion : anterior);
			w.store("factura", factura);
			if (n < 27) {
				Articulo articulo = (Articulo) w.newEntity("articulo");
				articulo.setCodigo("B" + n);
				w.store("articulo", articulo);
				LineaFactura linea = (LineaFactura) w.newEntity("lineafactura");
				linea.setFactura(factura);
				linea.setArticulo(articulo);
				w.store("lineafactura", linea);
			} else {
				Cobro cobro = (Cobro) w.newEntity("cobro");
				cobro.setFactura(factura);
				cobro.setLiquidacion(liquidacion);
				cobro.setFormaPago(efectivo);
				cobro.setImporte("1");
				w.store("cobro", cobro);
			}
		}
		// Three true flags; the assertions below reach the invoice, pending-collection and article
		// sections.
		LiquidacionDocument documento = new LiquidacionDocument(liquidacion, new boolean[] { true, true, true });
		documento.prepare();
		// no printer codes: row r of sheet h is line 44 * h + r
		String[] h = documento.toString("").split("\r\n");
		// the second sheets of the invoices, the pending collections and the articles
		for (int r : new int[] { 44 * 2 + 10, 44 * 4 + 10, 44 * 6 + 5 })
			assertTrue(h[r].startsWith("       =====") && h[r + 1].startsWith("       B"));
		// 121 from the day's invoice and 27 from the earlier ones
		assertTrue(h[27].startsWith("       TOTAL INGRESOS") && h[27].endsWith(" 148,00"));
	}

	/** Long click edits the first row, click views it. */
	private LiquidacionTabbedPanel open(boolean view) {
		// Only row 0 is used, which in setUp is the seeded settlement.
		ListView rows = list.findViewById(R.id.listview);
		if (view) {
			rows.getOnItemClickListener().onItemClick(rows, null, 0, 0);
		} else {
			rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		}
		Intent intent = shadowOf(list).getNextStartedActivity();
		// Fails early if the click started anything other than the tabbed panel.
		assertEquals(LiquidacionTabbedPanel.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LiquidacionTabbedPanel.class, intent).setup().get();
	}

	/** Starts a tab's activity from its intent, as the TabHost would. */
	private Activity tab(LiquidacionTabbedPanel tabbed, String tag, Class<? extends Activity> type) {
		// Robolectric's TabHost does not start tab activities, so the helper builds the one from
		// the tab's spec itself.
		TabHost tabs = tabbed.findViewById(R.id.my_tabhost);
		Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tag)).getContentAsIntent();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** What Enviar does with the tab (its saveEntity and store), then the parent's Enviar; the refusal shown, if any. */
	private String enviar(LiquidacionTabbedPanel tabbed, LiquidacionPanel form) {
		// saveEntity copies the editors into the entity before store checks it.
		form.saveEntity();
		try {
			// A refused deposit comes back as the PersistenceException message, and Enviar on the
			// parent is then never pressed.
			form.store();
		} catch (PersistenceException e) {
			return e.getMessage();
		}
		tabbed.findViewById(R.id.buttonEnviar).performClick();
		return null;
	}

	/** The editor under the label the user reads. */
	private TextView field(Activity form, String label) {
		LinearLayout fields = form.findViewById(R.id.layoutEntityFields);
		// Each field row is a LinearLayout holding the label at child 0 and the editor at child 1.
		for (int i = 0; i < fields.getChildCount(); i++) {
			View child = fields.getChildAt(i);
			if (child instanceof LinearLayout
					&& label.equals(((TextView) ((LinearLayout) child).getChildAt(0)).getText().toString())) {
				return (TextView) ((LinearLayout) child).getChildAt(1);
			}
		}
		// An unknown label fails the test rather than returning null.
		throw new AssertionError("No field " + label);
	}

	private int rows(Activity table) {
		// Checks that the table opened read-only before counting its rows.
		assertEquals(View.INVISIBLE, table.findViewById(R.id.btnNew).getVisibility());
		return ((ListView) table.findViewById(R.id.listview)).getAdapter().getCount();
	}

	private String select(String sql) {
		// Opens the app's autoventa database file read-only, so the query sees only what has been
		// written to it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(list.getDatabasePath("autoventa").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		Cursor cursor = db.rawQuery(sql, null);
		// Returns column 0 of the first row.
		cursor.moveToFirst();
		String value = cursor.getString(0);
		cursor.close();
		db.close();
		return value;
	}
}
