/*
 * Tests Configuración, the administrator lists, clients, machines and articles under Robolectric.
 * Each screen is started from an explicit intent with the extras its caller would pass. The static
 * helpers do what Android or a TabHost would do: start the next activity, resolve a tab's intent,
 * press Enviar and read the dialog it shows. datos seeds two routes, one article and three clients
 * through make, which stores text values the way the sync does. Assertions read entities back
 * through fresh so they see the database rather than the workspace's cache.
 */
package info.jalvorix.autoventa.ui.guia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityPanel;
import info.jalvorix.autoventa.ui.aplicacion.AplicacionTablePanel;
import info.jalvorix.autoventa.ui.aplicacion.EmpresaTablePanel;
import info.jalvorix.autoventa.ui.stock.ArticuloTablePanel;
import info.jalvorix.autoventa.ui.util.Configuracion;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Configuración, the administrator lists, clients, machines, last sales and articles, each screen
 * started with the extras its caller passes.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientesTest {

	/**
	 * The shared workspace that the seeded rows and the activities under test both use.
	 */
	private final Workspace ws = Main.getWorkspace();
	/**
	 * Client 0003, the one that has a debt, used for the card, machine and edit tests.
	 */
	private Cliente bar;

	private static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent i) {
		// setClass points the intent at cls even when a bare Intent is given; setup runs the
		// activity up to resumed.
		return Robolectric.buildActivity(cls, i.setClass(RuntimeEnvironment.getApplication(), cls)).setup();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T start(Intent i) throws Exception {
		// The activity class comes from the intent's component name, so the intent must name one.
		return build((Class<T>) Class.forName(i.getComponent().getClassName()), i).get();
	}

	/** Starts what the activity started, as Android would. */
	private static <T extends Activity> T next(Activity a) throws Exception {
		return start(shadowOf(a).getNextStartedActivity());
	}

	/** The intent of a tab, which the real TabHost would start. */
	private static Intent tab(Activity tabbed, String tag) {
		TabHost.TabSpec spec = shadowOf((TabHost) tabbed.findViewById(R.id.my_tabhost)).getSpecByTag(tag);
		// Returns null when no tab has that tag; tests use this to assert that a tab is absent.
		return spec == null ? null : shadowOf(spec).getContentAsIntent();
	}

	private static EditText field(Activity a, String tag) {
		// Searches by tag across the whole window and returns null when no view has the tag, as
		// the usuarioservidor check needs.
		return (EditText) a.getWindow().getDecorView().findViewWithTag(tag);
	}

	private static String value(Activity a, String tag) {
		return field(a, tag).getText().toString();
	}

	/** Presses Enviar; returns the message shown, or null. */
	private static String enviar(Activity a) {
		// Clearing first keeps a dialog from an earlier press from being read as this one's
		// message.
		ShadowAlertDialog.reset();
		a.findViewById(R.id.buttonEnviar).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	private static int count(Activity a) {
		return list(a).getAdapter().getCount();
	}

	private static View row(Activity a, int i) {
		// Passing no convertView makes the adapter build a fresh row.
		return list(a).getAdapter().getView(i, null, list(a));
	}

	private static void longClick(Activity a, int i) {
		list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, i, i);
	}

	private static void click(Activity a, int i) {
		// Unlike longClick, this goes through the ListView with a real row view.
		list(a).performItemClick(row(a, i), i, i);
	}

	/** Drops the workspace's cache, so the entity is read from the database. */
	private Entity fresh(String name, Integer id) {
		ws.beginTransaction();
		// Rolling back an empty transaction is what clears the cached entities, so the next
		// getEntity loads from the database.
		ws.rollback();
		return ws.getEntity(name, id);
	}

	private Entity first(String name) {
		return ws.getEntities(name, null, null).get(0);
	}

	/** A row as the sync loads it: values as text, references by their keys. */
	private Entity make(String name, String... keyValues) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		// Arguments are read in name, value pairs; an odd count throws at keyValues[i + 1].
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		Entity entity = ws.newEntity(name);
		// References can be given by their key; for example, "factura", "A|1" names invoice A/1 by
		// serie and numero.
		entity.set(map);
		ws.store(name, entity);
		return entity;
	}

	private static String text(View v) {
		// Collects the text of each visible TextView followed by '|', depth first. A row's
		// CheckBox is also a TextView, and its empty text gives the leading '|' in "|0003|BAR
		// PACO|".
		String s = v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			s += text(((ViewGroup) v).getChildAt(i));
		}
		return s;
	}

	@Before
	public void datos() throws Exception {
		// Routes 01 and 02 set the client order. 0003 (route 01, order 1) comes before 0002 (route
		// 01, order 2), which comes before 0001 (route 02).
		make("ruta", "codigo", "01", "descripcion", "NORTE");
		make("ruta", "codigo", "02", "descripcion", "SUR");
		make("articulo", "codigo", "A1", "descripcion", "CAFE", "precio", "9");
		make("cliente", "codigo", "0001", "razonSocial", "PANADERIA", "ruta", "02", "ordenRuta", "1");
		make("cliente", "codigo", "0002", "razonSocial", "CAFE SOL", "ruta", "01", "ordenRuta", "2", "vendedor", "1");
		bar = (Cliente) make("cliente", "codigo", "0003", "razonSocial", "BAR PACO", "ruta", "01", "ordenRuta", "1",
				"totalDeuda", "12.5", "vendedor", "1");
	}

	/** Opens Configuración, fills a field of each tab, stores the tabs as the parent would, sends. */
	private Configuracion configuracion(boolean limited, String... tabFieldValues) throws Exception {
		// The limited extra selects which form opens; the limited one has no empresa tab and no
		// usuarioservidor field.
		Configuracion c = build(Configuracion.class, new Intent().putExtra("limited", limited)).get();
		// Arguments come in triples: tab tag, field tag and value.
		for (int i = 0; i < tabFieldValues.length; i += 3) {
			EntityPanel p = start(tab(c, tabFieldValues[i]));
			field(p, tabFieldValues[i + 1]).setText(tabFieldValues[i + 2]);
			if (limited) {
				((CheckBox) p.getWindow().getDecorView().findViewWithTag("imprimirCabecera")).setChecked(true);
				assertNull(field(p, "usuarioservidor"));
			}
			// Each tab is saved and stored before the parent's Enviar, the way the parent would
			// store it.
			p.saveEntity();
			p.store();
		}
		assertNull(enviar(c));
		// A send that is accepted finishes the configuration activity.
		assertTrue(c.isFinishing());
		return c;
	}

	@Test
	public void configuracionLimitedAndFull() throws Exception {
		Configuracion limited = configuracion(true, "aplicacion", "impresora", "00:11:22:AA:BB:CC");
		assertNull(tab(limited, "empresa"));
		Aplicacion aplicacion = (Aplicacion) fresh("aplicacion", first("aplicacion").getId());
		assertEquals("00:11:22:AA:BB:CC", aplicacion.getImpresora());
		assertTrue(aplicacion.getImprimirCabecera());
		// The limited form leaves the administrator password at its stored value.
		assertEquals("admin", aplicacion.getPasswordAdministrador());

		configuracion(false, "aplicacion", "usuarioservidor", "ruta01", "empresa", "razonsocial", "DISTRIBUCIONES SUR",
				"vendedor", "nombre", "PEPE");
		assertEquals("ruta01", ((Aplicacion) fresh("aplicacion", aplicacion.getId())).getUsuarioServidor());
		assertEquals("DISTRIBUCIONES SUR", ((Empresa) first("empresa")).getRazonSocial());
		assertEquals("PEPE", ((Vendedor) first("vendedor")).getNombre());
	}

	/** Nuevo, long click to edit, click to view, tick and Borrar (confirmed) in one list. */
	private void lista(Class<? extends Activity> cls, String name, String property) throws Exception {
		// Field tags are the lower-cased property, for example razonSocial becomes razonsocial.
		String tag = property.toLowerCase();
		ActivityController<? extends Activity> c = build(cls, new Intent());
		Activity table = c.get();
		table.findViewById(R.id.btnNew).performClick();
		EntityPanel panel = next(table);
		field(panel, "codigo").setText("Z9");
		assertNull(enviar(panel));
		// Cycling the controller makes the list reload after returning from the panel.
		c.pause().stop().restart().resume();
		assertEquals(1, ((ViewGroup) table.findViewById(R.id.listViewTitle)).getChildCount());
		Entity e = ws.findEntity(name, new String[] { "Z9" });
		// The test takes the row position to be the entity's index in getEntities order.
		int pos = ws.getEntities(name, null, null).indexOf(e);

		longClick(table, pos);
		panel = next(table);
		field(panel, tag).setText("EDITADO");
		assertNull(enviar(panel));
		// Reads the property back from the database through the entity's mapping.
		assertEquals("EDITADO", ws.getMapping(name).toMap(fresh(name, e.getId())).get(property));

		click(table, pos);
		panel = next(table);
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.buttonEnviar).getVisibility());
		assertEquals("EDITADO", value(panel, tag));

		((ViewGroup) row(table, pos)).getChildAt(0).performClick();
		// pressed twice: the second finds nothing left to delete
		for (int n = 0; n < 2; n++) {
			table.findViewById(R.id.btnDelete).performClick();
			// Confirms the deletion in the dialog that Borrar shows.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the work that the confirmation posted to the main looper before the next press
			// or assertion.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(fresh(name, e.getId()));
		// One row remains, the one that existed before the new row was added.
		assertEquals(1, count(table));
	}

	@Test
	public void aplicacionEmpresaAndVendedorLists() throws Exception {
		lista(AplicacionTablePanel.class, "aplicacion", "impresora");
		lista(EmpresaTablePanel.class, "empresa", "razonSocial");
		lista(VendedorTablePanel.class, "vendedor", "nombre");
	}

	@Test
	public void clientesInRouteOrderWithDebtIconsSearchAndRouteFilter() throws Exception {
		// The invoice takes date and minutes, while the collection below uses only the date part,
		// the first ten characters.
		String hoy = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		make("factura", "serie", "A", "numero", "1", "fecha", hoy, "cliente", "0003", "vendedor", "1");
		// Collects 5 on invoice A/1 of client 0003.
		make("cobro", "fecha", hoy.substring(0, 10), "importe", "5", "factura", "A|1");
		ActivityController<ClienteTablePanel> c = build(ClienteTablePanel.class, new Intent());
		ClienteTablePanel t = c.get();
		assertEquals(3, count(t));
		ViewGroup row = (ViewGroup) row(t, 0);
		// The message on failure is the row's text, so a mismatch shows what was actually
		// rendered.
		assertTrue(text(row), text(row).startsWith("|0003|BAR PACO|") && text(row).contains("Total Deuda : 12"));
		ViewGroup iconos = (ViewGroup) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		assertEquals(Color.RED, ((TextView) iconos.getChildAt(2)).getCurrentTextColor());
		assertEquals(32, iconos.getChildAt(0).getLayoutParams().width);
		assertEquals(32, iconos.getChildAt(1).getLayoutParams().width);
		assertTrue(text(row(t, 1)).startsWith("|0002|CAFE SOL|"));
		assertTrue(text(row(t, 2)).startsWith("|0001|PANADERIA|"));
		// a ticked row reused for another client shows that client's tick
		CheckBox tick = (CheckBox) row.getChildAt(0);
		tick.performClick();
		// Reuses the ticked row view for position 1, client 0002, which has not been ticked.
		list(t).getAdapter().getView(1, row, list(t));
		assertFalse(tick.isChecked());

		// Searching for "sol" leaves only CAFE SOL.
		c.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "sol")).resume();
		assertEquals(1, count(t));

		TextView title = (TextView) t.findViewById(R.id.txtEntityTablePanelTitle);
		RoboMenu menu = new RoboMenu(t);
		// The menu must be created so that item 3 can be checked to switch its title between
		// filtering and removing the filter.
		t.onCreateOptionsMenu(menu);
		t.findViewById(R.id.btnMenu).performClick();
		// Item 1 of the route dialog filters to route SUR, leaving only PANADERIA.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		assertEquals(1, count(t));
		assertTrue(text(row(t, 0)).startsWith("|0001|PANADERIA|"));
		assertEquals("Clientes - SUR", title.getText().toString());
		assertEquals("Quitar Filtro", menu.findItem(3).getTitle());
		// Selecting the item again removes the filter, restoring all three clients and the plain
		// title.
		t.onOptionsItemSelected(menu.findItem(3));
		assertEquals("Filtro por Rutas", menu.findItem(3).getTitle());
		assertEquals(3, count(t));
		assertEquals("Clientes", title.getText().toString());
	}

	/** What ClienteTablePanel starts on a click: the card, read-only. */
	private ClienteTabbedPanel card(Cliente cliente) throws Exception {
		// The client's id and the readOnly flag are the extras the card reads.
		return build(ClienteTabbedPanel.class, new Intent().putExtra("entity", cliente.getId()).putExtra("readOnly", true))
				.get();
	}

	@Test
	public void clientCardTabsListTheClientsRowsAndLastSalesReadOnly() throws Exception {
		Vendedor vendedor = (Vendedor) first("vendedor");
		// With numeroObsequio at -1, the card is expected to show no obsequio tab.
		vendedor.setNumeroObsequio(-1);
		ws.store("vendedor", vendedor);
		String[] tabs = { "factura", "pedido", "reparacion", "ultimaventa", "maquina" };
		for (String name : tabs) {
			// Each table gets one row for 0003 and one for 0001, so a count of 1 per tab shows
			// only the card's client is listed.
			for (String cliente : new String[] { "0003", "0001" }) {
				make(name, "serie", "A", "numero", cliente, "fecha", "2026-01-02", "cliente", cliente, "vendedor", "1",
						"articulo", "A1", "cantidad", "3", "codigo", "M" + cliente);
			}
		}
		ClienteTabbedPanel card = card(bar);
		assertEquals("0003 BAR PACO\n", ((TextView) card.findViewById(R.id.tabbedTitle)).getText().toString());
		assertNull(tab(card, "obsequio"));
		for (String name : tabs) {
			assertEquals(name, 1, count(start(tab(card, name))));
		}
		Activity ventas = start(tab(card, "ultimaventa"));
		assertTrue(text(row(ventas, 0)), text(row(ventas, 0)).startsWith("|A1 CAFE|C: 3"));
		assertEquals(View.INVISIBLE, ventas.findViewById(R.id.btnNew).getVisibility());
		// Last sales have no click listener, so their rows open nothing.
		assertNull(list(ventas).getOnItemClickListener());
		Activity datos = start(tab(card, "cliente"));
		assertEquals("0003", value(datos, "codigo"));
	}

	@Test
	public void newClientChecksItsFormAndEditMarksModificado() throws Exception {
		ClienteTablePanel t = build(ClienteTablePanel.class, new Intent()).get();
		t.findViewById(R.id.btnNew).performClick();
		ClientePanel panel = next(t);
		// The new client's code is proposed as C001, and after saving the vendedor's ultimoCliente
		// has moved on to C002.
		assertEquals("C001", value(panel, "codigo"));
		assertEquals(InputType.TYPE_CLASS_DATETIME, field(panel, "fechaAlta").getInputType() & InputType.TYPE_MASK_CLASS);
		// The checks run in a fixed order: email, route order, business name, then CIF. Each send
		// reports only the first field still missing or invalid.
		assertEquals("Falta introducir el email", enviar(panel));
		field(panel, "correoelectronico").setText("nuevo@example.com");
		// An order of 0 is refused and 3 is accepted.
		field(panel, "ordenruta").setText("0");
		assertEquals("El orden tiene que ser mayor que 1", enviar(panel));
		field(panel, "ordenruta").setText("3");
		assertEquals("Falta introducir la razón social", enviar(panel));
		field(panel, "razonsocial").setText("KIOSKO LUZ");
		assertEquals("Falta introducir el cif", enviar(panel));
		field(panel, "cif").setText("B12345678");
		assertNull(enviar(panel));
		Cliente nuevo = (Cliente) fresh("cliente", ws.findEntity("cliente", new String[] { "C001" }).getId());
		assertEquals(Cliente.NUEVO, nuevo.getStatus());
		// The form never set a route, yet the stored client ends up on NORTE.
		assertEquals("NORTE", nuevo.getRuta().getDescripcion());
		// The new client is tied to the settlement that is still open.
		assertEquals(ws.getEntities("liquidacion", "cerrada=0", null).get(0), nuevo.getLiquidacion());
		assertEquals("C002", ((Vendedor) first("vendedor")).getUltimoCliente());

		// Row 0 is BAR PACO in route order, so this edit marks 0003 as modified.
		longClick(t, 0);
		panel = next(t);
		field(panel, "correoelectronico").setText("bar@example.com");
		field(panel, "cif").setText("B1");
		field(panel, "telefono").setText("955000000");
		assertNull(enviar(panel));
		assertEquals(Cliente.MODIFICADO, ((Cliente) fresh("cliente", bar.getId())).getStatus());
	}

	@Test
	public void maquinasAddEditAndView() throws Exception {
		make("tipomaquina", "codigo", "T1", "descripcion", "CAFETERA");
		make("marca", "codigo", "S", "descripcion", "SAECO");
		// The machine list is the maquina tab of client 0003's card.
		Activity t = start(tab(card(bar), "maquina"));
		t.findViewById(R.id.btnNew).performClick();
		MaquinaPanel panel = next(t);
		// leaving the article pick-list for another field, then tapping it again
		field(panel, "modelo").requestFocus();
		// Focus must reach the article field again after moving to modelo.
		field(panel, "articulo").requestFocus();
		assertTrue(field(panel, "articulo").isFocused() && !field(panel, "modelo").isFocused());
		// A new machine takes its client from the card it was opened from.
		assertEquals("0003", value(panel, "cliente"));
		assertEquals("Falta introducir el número de máquina", enviar(panel));
		field(panel, "numeroMaquina").setText("77");
		assertEquals("Falta introducir el número de serie", enviar(panel));
		field(panel, "numeroSerie").setText("SN-1");
		field(panel, "articulo").setText("A1");
		assertNull(enviar(panel));
		assertEquals(1, count(t));
		Maquina maquina = (Maquina) fresh("maquina", ((Entity) list(t).getAdapter().getItem(0)).getId());
		assertEquals(bar.getId(), maquina.getCliente().getId());
		// The form never set the type; T1 is the only machine type seeded.
		assertEquals("CAFETERA", maquina.getTipoMaquina().getDescripcion());
		assertEquals("A1", maquina.getArticulo().getCodigo());
		assertNotNull(maquina.getLiquidacion());

		longClick(t, 0);
		panel = next(t);
		// The machine type cannot be changed once the machine exists.
		assertFalse(panel.getWindow().getDecorView().findViewWithTag("tipoMaquina").isEnabled());
		field(panel, "modelo").setText("MAGIC");
		assertNull(enviar(panel));
		assertEquals("MAGIC", ((Maquina) fresh("maquina", maquina.getId())).getModelo());
		click(t, 0);
		panel = next(t);
		assertFalse(field(panel, "modelo").isEnabled());
	}

	/** Main opens Artículos read-only unless the aplicacion has modificarArticulos. */
	private ActivityController<ArticuloTablePanel> articulos() {
		boolean modificar = ((Aplicacion) first("aplicacion")).getModificarArticulos();
		// Artículos opens read-only unless modificarArticulos is set.
		return build(ArticuloTablePanel.class, new Intent().putExtra("readOnly", !modificar));
	}

	@Test
	public void articulosSearchViewAndEditOnlyWhenAllowed() throws Exception {
		make("articulo", "codigo", "B2", "descripcion", "TUERCA");
		ActivityController<ArticuloTablePanel> c = articulos();
		ArticuloTablePanel table = c.get();
		assertEquals(2, count(table));
		// A read-only table has no long-click listener, so its rows cannot be edited.
		assertNull(list(table).getOnItemLongClickListener());
		c.pause().newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "tuer")).resume();
		assertEquals(1, count(table));
		click(table, 0);
		EntityPanel panel = next(table);
		assertEquals("TUERCA", value(panel, "descripcion"));
		assertEquals(View.INVISIBLE, panel.findViewById(R.id.buttonEnviar).getVisibility());

		Aplicacion aplicacion = (Aplicacion) first("aplicacion");
		aplicacion.setModificarArticulos(true);
		ws.store("aplicacion", aplicacion);
		// A new table is built so that it picks up the changed flag.
		table = articulos().get();
		longClick(table, 0);
		panel = next(table);
		field(panel, "descripcion").setText("CAFE MOLIDO");
		assertNull(enviar(panel));
		// With the list unfiltered, row 0 is the first article, A1, which is the one edited here.
		assertEquals("CAFE MOLIDO", ((Articulo) fresh("articulo", first("articulo").getId())).getDescripcion());
	}
}
