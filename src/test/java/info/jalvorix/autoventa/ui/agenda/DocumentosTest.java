/*
 * Drives the document screens of a client's card as a user would. Tabs are opened from their
 * TabHost specs, buttons are pressed, and values are typed into fields found by tag. The latest
 * dialog or toast is read, and dialogs are answered. Results are checked against rows read back
 * from the database, and against totals in screen titles. The last tests build printer documents
 * straight from stored rows, and check the text rows each sheet produces.
 */
package info.jalvorix.autoventa.ui.agenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.agenda.*;
import info.jalvorix.autoventa.persist.guia.*;
import info.jalvorix.autoventa.print.agenda.*;
import info.jalvorix.autoventa.ui.guia.ClienteTabbedPanel;
import info.jalvorix.autoventa.util.print.PrinterDocument;
import info.jalvorix.autoventa.util.text.StringFormater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/**
 * Invoices, templates, payments, orders, gifts and repairs from a client's card. Tab panels are
 * started by hand and get saveEntity where their tab host's store would.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentosTest {

	private Workspace ws;
	private Cliente cliente;
	/**
	 * The C1 card opened in setUp; every test starts its document lists from its tabs.
	 */
	private ClienteTabbedPanel ficha;

	@Before
	public void setUp() throws Exception {
		ws = Main.getWorkspace();
		// make fills entities from string pairs, so relations are given by code or serie and
		// number, and numbers and booleans by their text.
		cliente = (Cliente) make("cliente", "codigo", "C1", "recargo", "true");
		// A1 has lot control and weight 1, so its lines need a valid lote; B2 has neither.
		make("articulo", "codigo", "A1", "precio", "10", "iva", "21",
				"recargoEquivalencia", "5.2", "controlLote", "true", "peso", "1");
		make("lote", "articulo", "A1", "lote", "L1");
		make("articulo", "codigo", "B2", "precio", "2", "iva", "10", "recargoEquivalencia", "1.4");
		ficha = start(new Intent(RuntimeEnvironment.getApplication(), ClienteTabbedPanel.class)
				.putExtra("entity", cliente.getId()).putExtra("readOnly", true));
	}

	private Entity make(String name, String... kv) throws Exception {
		return set(name, ws.newEntity(name), kv);
	}

	private Entity set(String name, Entity e, String... kv) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		// kv holds name, value pairs; an odd count throws when the last name has no value.
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		e.set(map);
		ws.store(name, e);
		return e;
	}

	/** Rows as the database holds them: the cached instances are dropped first. */
	private List<Entity> rows(String name, String where) {
		ws.beginTransaction();
		ws.rollback();
		return ws.getEntities(name, where, null);
	}

	@SuppressWarnings("unchecked")
	private <T> T first(String name) {
		return (T) rows(name, null).get(0);
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T start(Intent i) throws Exception {
		// The activity class is taken from the Intent's component, so an Intent without one fails
		// here.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** Starts a tab's activity as the TabHost would. */
	private <T extends Activity> T tab(Activity host, String tag) throws Exception {
		TabHost th = host.findViewById(R.id.my_tabhost);
		// Two shadows are needed: the TabHost's gives the spec for a tag, and the spec's gives the
		// Intent that tab would start.
		return start(shadowOf(shadowOf(th).getSpecByTag(tag)).getContentAsIntent());
	}

	private <T extends Activity> T open(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		// getNextStartedActivity consumes the Intent, so each click's screen is started exactly
		// once.
		return start(shadowOf(a).getNextStartedActivity());
	}

	/** Long click (edit) or click (view) on a list row; null when nothing opens. */
	private <T extends Activity> T row(Activity a, int pos, boolean edit) throws Exception {
		// Edit is reached through the long-click listener, called directly with no view; view is
		// reached through a plain item click.
		ListView lv = a.findViewById(R.id.listview);
		if (edit)
			lv.getOnItemLongClickListener().onItemLongClick(lv, null, pos, pos);
		else
			lv.performItemClick(null, pos, pos);
		Intent i = shadowOf(a).getNextStartedActivity();
		// When nothing started, as when editing is refused, null is returned instead of a screen.
		return i == null ? null : this.<T>start(i);
	}

	private void tick(Activity a, int pos) {
		// A fresh row view is built, and its first child is ticked as a CheckBox; the multi-row
		// actions and delete then act on the ticked rows.
		ListView lv = a.findViewById(R.id.listview);
		((CheckBox) ((ViewGroup) lv.getAdapter().getView(pos, null, lv)).getChildAt(0)).setChecked(true);
	}

	private void delete(Activity a) {
		a.findViewById(R.id.btnDelete).performClick();
		// The confirmation is accepted, and the looper idles so the queued deletion finishes
		// before the rows are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into each field (tag, text pairs) and leaves it. */
	private <T extends Activity> T type(T p, String... ft) {
		for (int i = 0; i < ft.length; i += 2) {
			// Fields are found by their tag; firing the focus-lost listener mimics leaving the
			// field after typing.
			TextView v = p.getWindow().getDecorView().findViewWithTag(ft[i]);
			v.setText(ft[i + 1]);
			if (v.getOnFocusChangeListener() != null)
				v.getOnFocusChangeListener().onFocusChange(v, false);
		}
		return p;
	}

	private void select(Activity p, String field, int pos) {
		((Spinner) p.getWindow().getDecorView().findViewWithTag(field)).setSelection(pos);
	}

	private void send(Activity a) {
		a.findViewById(R.id.buttonEnviar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The latest dialog's message, or its title without one; answers "No" or closes it. */
	private String dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence m = shadowOf(d).getMessage();
		// An empty message falls back to the title, for dialogs that carry only a title.
		String s = String.valueOf(m != null && m.length() > 0 ? m : shadowOf(d).getTitle());
		// Pressing the negative button answers "No", so print prompts are declined.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	private Activity linea(Activity lineas, String... ft) throws Exception {
		// A new line is opened from the lines list, its fields are typed and it is sent.
		Activity lin = type(open(lineas, R.id.btnNew), ft);
		send(lin);
		return lin;
	}

	private String titulo(Activity a) {
		return ((TextView) a.findViewById(R.id.tabbedTitle)).getText().toString();
	}

	@Test
	public void factura() throws Exception {
		// A tariff of 9.5 under the list price of 10 brings the raised-tariff warning when A1 is
		// picked, yet the line keeps 9.5. The vendedor's last date is in the future, so a toast
		// reports a wrong terminal date and the new invoice takes that date.
		make("tarifa", "cliente", "C1", "articulo", "A1", "precio", "9.5");
		set("vendedor", ws.findEntity("vendedor", null), "ultimaFecha", "2099-01-01");
		make("factura", "serie", "A", "numero", "9", "cliente", "C1", "vendedor", "1", "fecha", "2020-01-01");
		FacturaTablePanel facturas = tab(ficha, "factura");
		FacturaTabbedPanel fac = open(facturas, R.id.btnNew);
		assertEquals("Tiene la fecha errónea en el terminal", ShadowToast.getTextOfLatestToast());
		LineaFacturaTablePanel lineas = tab(fac, "lineafactura");
		Activity lin = type(open(lineas, R.id.btnNew), "articulo", "A1");
		assertTrue(dialog().startsWith("LA TARIFA DE ESTE ARTÍCULO HA SUBIDO : PRECIO ACTUAL : 10,00, PRECIO ANTERIOR : 9,50"));
		// Each refused send leaves the line open; dialog() closes the message before the next try.
		send(type(lin, "cantidad", "2"));
		assertEquals("Debe introducir lote", dialog());
		send(type(lin, "lote", "L9"));
		assertEquals("Lote erróneo", dialog());
		send(type(lin, "lote", "L1"));
		assertTrue(lin.isFinishing());
		// Bases are 19 and 5.40, with taxes 3.99 + 0.988 and 0.54 + 0.0756. The raw sum 29.9936
		// would show 29,99, so the expected 30,00 comes from amounts rounded to cents before they
		// are added.
		linea(lineas, "articulo", "B2", "cantidad", "3", "descuento", "10");
		((FacturaPanel) tab(fac, "factura")).saveEntity();
		send(fac);
		assertEquals("Atención : Imprimir factura", dialog());
		// 2 x 9.5 at 21% + 5.2% and 3 x 2 - 10% at 10% + 1.4%
		assertTrue(titulo(fac).endsWith("Total 30,00"));
		Factura f = first("factura");
		// The new invoice is numbered 1 from the vendedor's counter, not after the stored A/9.
		assertEquals("A/1 2099-01-01", f.getSerie() + "/" + f.getNumero() + " " + StringFormater.format(f.getFecha(), "yyyy-MM-dd"));
		List<Entity> ls = rows("lineafactura", "id_factura = " + f.getId());
		LineaFactura l = (LineaFactura) ls.get(0);
		assertEquals("2 9.5 L1 2.0", ls.size() + " " + l.getPrecio() + " " + l.getLote() + " " + l.getCantidad());
		// The counter moves to 1, and with no cobro the whole 30.00 becomes the client's debt.
		assertEquals("1 30.0", this.<Vendedor>first("vendedor").getNumeroFactura() + " " + this.<Cliente>first("cliente").getTotalDeuda());
		// edit is offered only where the invoice allows it; viewing asks to print on leaving
		assertNull(row(facturas, 1, true));
		// Row 1 is the older A/9, whose edit is refused; row 0 is the new invoice and opens.
		assertEquals("No se puede modificar Factura", dialog());
		assertTrue(titulo(row(facturas, 0, true)).startsWith("Factura : A/1"));
		FacturaTabbedPanel view = row(facturas, 0, false);
		// Viewing hides the send button.
		assertEquals(View.INVISIBLE, view.findViewById(R.id.buttonEnviar).getVisibility());
		view.onBackPressed();
		assertEquals("Atención : Imprimir factura", dialog());
	}

	@Test
	public void plantilla() throws Exception {
		make("ultimaventa", "cliente", "C1", "articulo", "A1", "cantidad", "4", "precio", "10");
		make("ultimaventa", "cliente", "C1", "articulo", "B2", "cantidad", "1", "precio", "2");
		FacturaTablePanel facturas = tab(ficha, "factura");
		// btnAddMultiple opens the template built from the client's ultimaventa rows.
		PlantillaTablePanel pl = open(facturas, R.id.btnAddMultiple);
		ListView lv = pl.findViewById(R.id.listview);
		ViewGroup a1 = (ViewGroup) lv.getAdapter().getView(0, null, lv);
		// Quantity 5 is typed and sent without a lote, which is refused; L1 is then typed and sent
		// again.
		for (int id : new int[] { R.id.grid_cantidad, R.id.grid_lote }) {
			EditText e = a1.findViewById(id);
			e.setText(id == R.id.grid_lote ? "L1" : "5");
			e.getOnFocusChangeListener().onFocusChange(e, false);
			send(pl);
		}
		// The refusal comes as a toast, and the second send closes the template.
		assertEquals("Falta introducir lote", ShadowToast.getTextOfLatestToast());
		assertTrue(pl.isFinishing());
		// The template's result is handed back by hand; the invoice list then starts the new
		// invoice.
		shadowOf(facturas).receiveResult(shadowOf(facturas).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		FacturaTabbedPanel fac = start(shadowOf(facturas).getNextStartedActivity());
		ListView lineas = ((Activity) tab(fac, "lineafactura")).findViewById(R.id.listview);
		// Only one line results: A1 with the typed quantity and lot, at the template price of 10.
		assertEquals(1, lineas.getAdapter().getCount());
		LineaFactura l = (LineaFactura) lineas.getAdapter().getItem(0);
		assertEquals("A1 5.0 L1 10.0", l.getArticulo().getCodigo() + " " + l.getCantidad() + " " + l.getLote() + " " + l.getPrecio());
	}

	@Test
	public void cobro() throws Exception {
		make("formapago", "codigo", "EV", "descripcion", "E");
		make("formapago", "codigo", "TV", "descripcion", "T");
		make("liquidacion", "serie", "A", "numero", "5");
		// The liquidacion is referred to as "A/5" and the invoice as "A|7"; each reference uses
		// its own separator.
		make("factura", "serie", "A", "numero", "7", "cliente", "C1", "vendedor", "1", "liquidacion", "A/5");
		// 5 x 2 = 10 base, with 1.00 IVA and 0.14 recargo, makes 11.14, which is also set as the
		// client's debt.
		make("lineafactura", "factura", "A|7", "articulo", "B2", "cantidad", "5", "precio", "2", "iva", "10", "recargoEquivalencia", "1.4");
		set("cliente", cliente, "totalDeuda", "11.14");
		FacturaTablePanel facturas = tab(ficha, "factura");
		FacturaTabbedPanel fac = row(facturas, 0, true);
		CobroTablePanel cobros = tab(fac, "cobro");
		// Two cobros of 5 are entered with the same payment method, the spinner's entry 1.
		for (int n = 0; n < 2; n++) {
			Activity cobro = open(cobros, R.id.btnNew);
			select(cobro, "formapago", 1);
			send(type(cobro, "importe", "5"));
			assertTrue(cobro.isFinishing());
		}
		send(fac);
		// Two equal cobros are refused when the invoice is sent; after the second is changed to 3,
		// the invoice goes through.
		assertEquals("Hay cobros iguales", dialog());
		send(type(row(cobros, 1, true), "importe", "3"));
		send(fac);
		assertEquals("Atención : Imprimir factura", dialog());
		List<Entity> cs = rows("cobro", null);
		assertEquals("TV 5.0 3.0", ((Cobro) cs.get(0)).getFormaPago().getCodigo() + " "
				+ ((Cobro) cs.get(0)).getImporte() + " " + ((Cobro) cs.get(1)).getImporte());
		// 11.14 - 5 - 3 = 3.14 remains, both on the invoice and as the client's debt.
		assertEquals("3.14 3.14", this.<Factura>first("factura").getTotalPendiente() + " " + this.<Cliente>first("cliente").getTotalDeuda());
		// the list hides its delete button; its delete removes lines and cobros first
		tick(facturas, 0);
		delete(facturas);
		// The invoice is gone, and so are its lines and cobros.
		assertEquals("[][][]", "" + rows("factura", null) + rows("lineafactura", null) + rows("cobro", null));
	}

	@Test
	public void pedido() throws Exception {
		// A machine for C1 gives the header's maquina spinner a choice at position 1.
		make("maquina", "codigo", "M1", "cliente", "C1");
		PedidoTablePanel pedidos = tab(ficha, "pedido");
		PedidoTabbedPanel ped = open(pedidos, R.id.btnNew);
		LineaPedidoTablePanel lineas = tab(ped, "lineapedido");
		// The A1 line without a lote is refused and entered again with L1.
		linea(lineas, "articulo", "A1", "cantidad", "2");
		assertEquals("Debe introducir lote", dialog());
		linea(lineas, "articulo", "A1", "cantidad", "2", "lote", "L1");
		linea(lineas, "articulo", "B2", "cantidad", "1");
		PedidoPanel cab = tab(ped, "pedido");
		select(cab, "maquina", 1);
		cab.saveEntity();
		send(ped);
		assertEquals("Atención : Imprimir albarán", dialog());
		// 2 x 10 with 21% and 5.2% gives 25.24; 1 x 2 with 10% and 1.4% gives 2.228; 27.468 is
		// shown as 27,47.
		assertTrue(titulo(ped).endsWith("Total 27,47"));
		Pedido p = first("pedido");
		// Orders are numbered with a dash, and each one moves the vendedor's numeroPedido on.
		assertEquals("A-1 M1 27.47 1", p.getSerieNumero() + " " + p.getMaquina().getCodigo() + " " + p.getTotal() + " "
				+ this.<Vendedor>first("vendedor").getNumeroPedido());
		// the list hides its delete button; its delete removes the lines first
		tick(pedidos, 0);
		delete(pedidos);
		assertEquals("[][]", "" + rows("pedido", null) + rows("lineapedido", null));
	}

	@Test
	public void pedidosAFactura() throws Exception {
		make("articulo", "codigo", "MQ", "precio", "0.5", "iva", "21");
		// M1 last read 100, so a lecturaFinal of 150 bills 50 units of MQ; order A/2 has no
		// machine.
		make("maquina", "codigo", "M1", "cliente", "C1", "articulo", "MQ", "ultimaLectura", "100");
		make("pedido", "serie", "A", "numero", "1", "cliente", "C1", "maquina", "M1");
		make("lineapedido", "pedido", "A|1", "articulo", "B2", "cantidad", "4");
		make("lineapedido", "pedido", "A|1", "articulo", "A1", "cantidad", "1");
		make("pedido", "serie", "A", "numero", "2", "cliente", "C1", "maquina", "");
		make("lineapedido", "pedido", "A|2", "articulo", "A1", "cantidad", "2");
		PedidoTablePanel pedidos = tab(ficha, "pedido");
		// Both orders are ticked and turned into a single invoice by btnAddMultiple.
		tick(pedidos, 0);
		tick(pedidos, 1);
		FacturaTabbedPanel fac = open(pedidos, R.id.btnAddMultiple);
		type((FacturaPanel) tab(fac, "factura"), "lecturaFinal", "150").saveEntity();
		send(fac);
		assertEquals("Atención : Imprimir factura", dialog());
		Factura f = first("factura");
		// The invoice keeps both readings and links to the first order.
		assertEquals("100 150 A-1", f.getLecturaInicial() + " " + f.getLecturaFinal() + " " + f.getPedido().getSerieNumero());
		StringBuilder b = new StringBuilder();
		// Expected order: the machine line, then A/1's B2, then A/2's A1; A/1's A1 is left out.
		for (Entity e : rows("lineafactura", "id_factura = " + f.getId()))
			b.append(((LineaFactura) e).getArticulo().getCodigo() + "x" + ((LineaFactura) e).getCantidad() + " ");
		// machine reading; order lines, weighed ones only from the order without machine
		assertEquals("MQx50.0 B2x4.0 A1x2.0 ", b.toString());
	}

	@Test
	public void obsequio() throws Exception {
		ObsequioTabbedPanel obs = open(tab(ficha, "obsequio"), R.id.btnNew);
		LineaObsequioTablePanel lineas = tab(obs, "lineaobsequio");
		// A line with nothing typed is sent to bring up the validation messages one at a time.
		Activity lin = linea(lineas);
		assertEquals("Debe introducir artículo", dialog());
		send(type(lin, "articulo", "A1"));
		assertEquals("Debe introducir cantidad", dialog());
		send(type(lin, "cantidad", "3"));
		assertTrue(lin.isFinishing());
		((ObsequioPanel) tab(obs, "obsequio")).saveEntity();
		send(obs);
		assertTrue(obs.isFinishing());
		Obsequio o = first("obsequio");
		// The gift takes serie A, number 1, and moves the vendedor's numeroObsequio to 1.
		assertEquals("A/1 1 1", o.getSerie() + "/" + o.getNumero() + " " + rows("lineaobsequio", "id_obsequio = " + o.getId()).size()
				+ " " + this.<Vendedor>first("vendedor").getNumeroObsequio());
	}

	@Test
	public void reparacion() throws Exception {
		ReparacionTablePanel reparaciones = tab(ficha, "reparacion");
		ReparacionPanel cab = tab(open(reparaciones, R.id.btnNew), "reparacion");
		// With no machine for the client, storing the header must throw; reaching
		// assertTrue(false) fails the test.
		try {
			cab.saveEntity();
			cab.store();
			assertTrue(false);
		} catch (PersistenceException e) {
			assertEquals("Debe introducir una máquina", e.getMessage());
		}
		make("maquina", "codigo", "M1", "cliente", "C1");
		// Once M1 exists, a new repair can be stored.
		ReparacionTabbedPanel rep = open(reparaciones, R.id.btnNew);
		cab = type((ReparacionPanel) tab(rep, "reparacion"), "descripcion", "NO ENFRIA");
		linea(tab(rep, "lineareparacion"), "articulo", "B2", "cantidad", "2");
		cab.saveEntity();
		send(rep);
		assertEquals("Atención : Imprimir reparación", dialog());
		// 2 x 2 = 4 base with 10% and 1.4% gives 4 + 0.40 + 0.056 = 4.456, shown as 4,46.
		assertTrue(titulo(rep).endsWith("Total 4,46"));
		Reparacion r = first("reparacion");
		assertEquals("A/1 M1 NO ENFRIA 4.46", r.getSerie() + "/" + r.getNumero() + " " + r.getMaquina().getCodigo() + " "
				+ r.getDescripcion() + " " + r.getTotal());
	}

	private String text(View v) {
		// A TextView gives its trimmed text, plus ";" when it is not empty; a group joins its
		// children's text depth first.
		if (v instanceof TextView)
			return ((TextView) v).getText().toString().trim() + (((TextView) v).length() > 0 ? ";" : "");
		String s = "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			s += text(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Lists outside a client or invoice: the first row is built for a document without client or invoice, then recycled. */
	@Test
	public void filasSinClienteNiFactura() throws Exception {
		make("factura", "serie", "A", "numero", "1", "fecha", "2020-01-02");
		make("factura", "serie", "A", "numero", "2", "cliente", "C1", "fecha", "2020-01-01");
		make("cobro", "importe", "1", "fecha", "2020-01-02");
		make("cobro", "factura", "A|1", "importe", "2", "fecha", "2020-01-01");
		String s = "";
		for (Class<?> c : new Class<?>[] { FacturaTablePanel.class, CobroTablePanel.class }) {
			ListView lv = ((Activity) start(new Intent(RuntimeEnvironment.getApplication(), c))).findViewById(R.id.listview);
			// Row 0, the newer document without client or invoice, is built fresh, and its view is
			// handed to row 1 for reuse. Row 1's text must then show its own client or invoice.
			s += text(lv.getAdapter().getView(1, lv.getAdapter().getView(0, null, lv), lv)) + "|";
		}
		assertEquals("A/2;01-01-20 00:00;C1;Total Factura : 0,00;|A/1\t02/01/2020;01/01/2020;2,00;|", s);
	}

	@Test
	public void lineaSinFactura() throws Exception {
		// A line panel started alone with entity -1, with no parent invoice, still saves and
		// closes.
		Activity lin = type(start(new Intent(RuntimeEnvironment.getApplication(), LineaFacturaPanel.class).putExtra("entity", -1)),
				"articulo", "B2", "cantidad", "1");
		send(lin);
		assertTrue(lin.isFinishing());
	}

	@Test
	public void plantillaSinCantidad() throws Exception {
		make("ultimaventa", "cliente", "C1", "articulo", "B2", "cantidad", "1", "precio", "2");
		PlantillaTablePanel pl = open(tab(ficha, "factura"), R.id.btnAddMultiple);
		ListView lv = pl.findViewById(R.id.listview);
		EditText e = lv.getAdapter().getView(0, null, lv).findViewById(R.id.grid_cantidad);
		e.setText("");
		e.getOnFocusChangeListener().onFocusChange(e, false);
		// Clearing the quantity and leaving the field stores 0, which a rebuilt row shows as 0.0.
		assertEquals("0.0", ((EditText) lv.getAdapter().getView(0, null, lv).findViewById(R.id.grid_cantidad)).getText().toString());
	}

	@Test
	public void pedidoImpreso() throws Exception {
		PedidoTabbedPanel ped = open(tab(ficha, "pedido"), R.id.btnNew);
		linea(tab(ped, "lineapedido"), "articulo", "B2", "cantidad", "1");
		((PedidoPanel) tab(ped, "pedido")).saveEntity();
		send(ped);
		// AsyncTask work then runs on the calling thread, so printing finishes within the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Accepting the print prompt prints the order; the toast reports success and the order
		// screen closes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Impresión correcta", ShadowToast.getTextOfLatestToast());
		assertTrue(ped.isFinishing());
	}

	/** An invoice's, an order's and a repair's sheets, with rules; their lines at 21, 13 and 5% IVA in turn. */
	private List<String[]> documentos(String tipo, int lineas, String descuento) throws Exception {
		set("aplicacion", ws.findEntity("aplicacion", null), "tipoImpresora", tipo, "imprimirRallas", "true");
		// The printer type and ruled-line printing are set on the seeded aplicacion, and C3 is
		// added with no price.
		make("articulo", "codigo", "C3");
		List<String[]> hojas = new ArrayList<String[]>();
		for (String doc : new String[] { "factura", "pedido", "reparacion" }) {
			make(doc, "serie", "A", "numero", "1", "cliente", "C1", "vendedor", "1");
			// Line n uses A1, B2 and C3 in turn, with price n % 3 + 1 and IVA 21 - 8 * (n % 3).
			// For example, n = 4 gives B2 at price 2 with 13% IVA.
			for (int n = 0; n < lineas; n++)
				make("linea" + doc, doc, "A|1", "articulo", "A1B2C3".substring(n % 3 * 2, n % 3 * 2 + 2), "cantidad", "1",
						"precio", "" + (n % 3 + 1), "iva", "" + (21 - n % 3 * 8), "descuento", descuento);
		}
		boolean[] copia = { true, false, false };
		// Each document is prepared, and its text is split into rows on CRLF, keeping trailing
		// empty rows.
		for (PrinterDocument d : new PrinterDocument[] { new FacturaDocument(this.<Factura>first("factura"), copia),
				new PedidoDocument(this.<Pedido>first("pedido"), copia), new ReparacionDocument(this.<Reparacion>first("reparacion"), copia) }) {
			d.prepare();
			// no printer codes: row r of sheet h is line 44 * h + r
			hojas.add(d.toString("").split("\r\n", -1));
		}
		return hojas;
	}

	@Test
	public void pclGrandTotalGoesBelowTheThirdTaxBase() throws Exception {
		for (String[] h : documentos("PCL", 3, "0")) {
			// Bases of 1, 2 and 3 at 21, 13 and 5% give 6 + 0.21 + 0.26 + 0.15 = 6,62 on row 40;
			// 1,21 is the 21% base with its tax.
			assertTrue(h[39], h[39].endsWith(" 1,21"));
			assertEquals("6,62", h[40].trim());
		}
	}

	/** Two rows a line; on Epson items end at row 34 and the third tax base is on row 41. */
	@Test
	public void discountedLinesKeepAboveTheTotalsAndPageNumbersBelowThem() throws Exception {
		for (String[] h : documentos("EPSON", 20, "10")) {
			// n is the index of the last sheet. The loop checks rows 35 to 41 of each earlier
			// sheet and then jumps 38 rows: after row 41 it goes to row 79, which is row 35 of the
			// next sheet.
			int n = h.length / 44 - 1;
			for (int r = 35; r < 44 * n; r = r % 44 == 41 ? r + 38 : r + 1)
				assertEquals("", h[r]);
			// The seven lines at price 1 less 10% give 6.30 + 1.323 at 21%, shown as 7,62 on the
			// last sheet, with its sheet number below.
			assertTrue(h[44 * n + 41].endsWith(" 7,62") && h[44 * n + 42].contains("Hoja:" + (n + 1) + " de " + (n + 1)));
		}
	}

	@Test
	public void invoiceLineRunningPastTheItemRowsSendsTheTotalsToAnotherSheet() throws Exception {
		documentos("PCL", 14, "0");
		// A fifteenth line with discount and lot runs past the item rows, so the totals rule
		// starts on the second sheet.
		make("lineafactura", "factura", "A|1", "articulo", "A1", "cantidad", "1", "descuento", "10", "lote", "L1");
		FacturaDocument d = new FacturaDocument(this.<Factura>first("factura"), new boolean[] { true, false, false });
		d.prepare();
		String[] h = d.toString("").split("\r\n");
		assertTrue(h[35].contains("Lote: L1") && h[44 + 34].startsWith("       ====="));
	}

	@Test
	public void unpricedOrderPrintsTheQuantityOfADiscountedLine() throws Exception {
		make("maquina", "codigo", "M1", "cliente", "C1");
		make("pedido", "serie", "A", "numero", "1", "cliente", "C1", "vendedor", "1", "maquina", "M1");
		make("lineapedido", "pedido", "A|1", "articulo", "B2", "cantidad", "3", "precio", "2", "descuento", "10");
		PedidoDocument d = new PedidoDocument(this.<Pedido>first("pedido"), new boolean[] { true, false });
		d.prepare();
		// Row 22 holds the discount and, with prices left out, ends with the quantity 3.
		assertTrue(d.toString("").split("\r\n")[22].matches(" +Descuento 10,00% +3"));
	}
}
