/*
 * Robolectric tests of the Workspace against the seeded database. They cover the seed rows, ids
 * that keep advancing across new Workspace instances, stored values read back, lists that write
 * through, and rollback. They also cover toMap feeding set, and the totals that invoices, debts,
 * settlements, numbering and tariffs compute. The helpers create entities with newEntity, fill
 * them, and store them under the entity name looked up from their class; clients are linked to the
 * seeded vendedor.
 */
package info.jalvorix.autoventa.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.persist.agenda.Cobro;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.LineaFactura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.misc.FormaPago;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.persist.stock.Lote;
import info.jalvorix.autoventa.persist.stock.Tarifa;
import info.jalvorix.autoventa.persist.stock.TarifaArticulo;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {

	/**
	 * Main's shared Workspace; the new Workspace instances below open the same database to check
	 * what was actually written.
	 */
	private Workspace workspace = Main.getWorkspace();

	private Entity store(Entity entity) throws PersistenceException {
		// store needs the entity name, so it is looked up from the mapping of the entity's class
		// and callers pass only the entity.
		workspace.store(workspace.getMapping(entity.getClass()).getEntityName(), entity);
		return entity;
	}

	private Cliente cliente(String codigo, boolean recargo) throws PersistenceException {
		Cliente cliente = (Cliente) workspace.newEntity("cliente");
		cliente.setCodigo(codigo);
		cliente.setRecargo(recargo);
		// findEntity with a null key is how the tests reach the seeded vendedor.
		cliente.setVendedor((Vendedor) workspace.findEntity("vendedor", null));
		return (Cliente) store(cliente);
	}

	private Articulo articulo(String codigo, double precio) throws PersistenceException {
		Articulo articulo = (Articulo) workspace.newEntity("articulo");
		articulo.setCodigo(codigo);
		articulo.setPrecio(precio);
		return (Articulo) store(articulo);
	}

	@Test
	public void freshDatabaseHoldsTheSeedRowsAndIdsAdvanceAcrossRestarts() {
		Aplicacion aplicacion = (Aplicacion) workspace.getEntities("aplicacion", null, null).get(0);
		assertEquals("console", aplicacion.getImpresora());
		assertEquals("N/C", aplicacion.getTipoImpresora());
		assertEquals(Integer.valueOf(1), aplicacion.getId());
		Vendedor vendedor = (Vendedor) workspace.findEntity("vendedor", null);
		assertEquals("A", vendedor.getSerie());
		assertEquals(aplicacion, vendedor.getEmpresa().getAplicacion());
		Liquidacion liquidacion = (Liquidacion) workspace.getEntities("liquidacion", null, null).get(0);
		assertFalse(liquidacion.getCerrada());
		// An id with no row gives null rather than an exception.
		assertNull(workspace.getEntity("cliente", 999));

		// newEntity takes an id before anything is stored; if it gave 5, the restarted Workspace
		// must hand out 6, not reuse 5.
		int id = workspace.newEntity("cliente").getId();
		Workspace restarted = new Workspace(RuntimeEnvironment.getApplication());
		restarted.loadXMLResources(RuntimeEnvironment.getApplication());
		assertEquals(id + 1, restarted.newEntity("cliente").getId().intValue());
		// Reopening does not seed a second aplicacion.
		assertEquals(1, restarted.getEntities("aplicacion", null, null).size());
	}

	@Test
	public void storedValuesReadBackEqualInAFreshWorkspace() throws Exception {
		Cliente cliente = cliente("C1", true);
		cliente.setRazonSocial("Bar Pepe");
		cliente.setOrdenRuta(3);
		cliente.setTotalDeuda(12.5);
		// parseStringToDate takes a date-only string here and a date with time in the factura
		// test.
		cliente.setFechaAlta(AbstractEntity.parseStringToDate("2026-03-04"));
		store(cliente);
		Lote lote = (Lote) workspace.newEntity("lote");
		lote.setLote("L1");
		store(lote);

		// A fresh Workspace has nothing cached, so the values below come from the database.
		Workspace fresh = new Workspace(RuntimeEnvironment.getApplication());
		Cliente leido = (Cliente) fresh.findEntity("cliente", new String[] { "C1" });
		// The row read back is a new object, but within the fresh Workspace the same id returns
		// that same instance.
		assertNotSame(cliente, leido);
		assertSame(leido, fresh.getEntity("cliente", cliente.getId()));
		assertEquals("Bar Pepe", leido.getRazonSocial());
		assertEquals(Boolean.TRUE, leido.getRecargo());
		assertEquals(Integer.valueOf(3), leido.getOrdenRuta());
		assertEquals(Double.valueOf(12.5), leido.getTotalDeuda());
		assertEquals(cliente.getFechaAlta(), leido.getFechaAlta());
		// The vendedor relation comes back as an entity with the same id.
		assertEquals(cliente.getVendedor().getId(), leido.getVendedor().getId());
		// Fields never set read back as null, not zero or empty.
		assertNull(leido.getRuta());
		assertNull(((Lote) fresh.getEntity("lote", lote.getId())).getCaducidad());
		assertNull(fresh.findEntity("cliente", new String[] { "C2" }));
	}

	@Test
	public void listsWriteThroughAndRollbackDiscards() throws Exception {
		// The list from getEntities writes through: adding a new plantilla stores it, and clear
		// removes every row.
		List<Entity> plantillas = workspace.getEntities("plantilla", null, null);
		plantillas.add(workspace.newEntity("plantilla"));
		assertEquals(1, workspace.getEntities("plantilla", null, null).size());
		workspace.getEntities("plantilla", null, null).clear();
		assertTrue(workspace.getEntities("plantilla", null, null).isEmpty());

		// A client stored inside a transaction is undone by rollback, which also ends the
		// transaction.
		workspace.beginTransaction();
		Cliente cliente = cliente("C9", false);
		workspace.rollback();
		assertFalse(workspace.isTransactionActive());
		assertNull(workspace.getEntity("cliente", cliente.getId()));
	}

	@Test
	public void toMapReadsBackThroughSet() throws Exception {
		Cliente cliente = cliente("C1", true);
		Factura factura = (Factura) workspace.newEntity("factura");
		factura.setSerie("A");
		factura.setNumero(7);
		factura.setFecha(AbstractEntity.parseStringToDate("2026-05-06 10:30"));
		factura.setCliente(cliente);
		factura.setLiquidacion((Liquidacion) workspace.getEntities("liquidacion", null, null).get(0));
		store(factura);

		Factura copia = (Factura) workspace.newEntity("factura");
		// toMap's output is accepted by set: the date survives and relations resolve to the same
		// cached instances.
		copia.set(workspace.getMapping("factura").toMap(factura));
		assertEquals(factura.getFecha(), copia.getFecha());
		assertSame(cliente, copia.getCliente());
		assertSame(factura.getLiquidacion(), copia.getLiquidacion());
		assertEquals(Integer.valueOf(7), copia.getNumero());
		// parseNumeroSerie turns "A|7" into the key under which findEntity finds this invoice.
		assertSame(factura, workspace.findEntity("factura", Factura.parseNumeroSerie("A|7")));
	}

	@Test
	public void invoiceTotalsByIvaAndRecargoFeedDebtAndSettlement() throws Exception {
		Cliente cliente = cliente("C1", true);
		Liquidacion liquidacion = (Liquidacion) workspace.getEntities("liquidacion", null, null).get(0);
		Factura factura = (Factura) workspace.newEntity("factura");
		factura.setCliente(cliente);
		factura.setLiquidacion(liquidacion);
		store(factura);
		Articulo articulo = articulo("A1", 10);
		double[][] lineas = { { 2, 10, 0, 21, 5.2 }, { 1, 10, 10, 10, 1.4 } };
		for (double[] l : lineas) {
			LineaFactura linea = (LineaFactura) workspace.newEntity("lineafactura");
			linea.setFactura(factura);
			linea.setArticulo(articulo);
			linea.setCantidad(l[0]);
			linea.setPrecio(l[1]);
			linea.setDescuento(l[2]);
			linea.setIva(l[3]);
			linea.setRecargoEquivalencia(l[4]);
			factura.getLineaFacturas().add(linea);
		}
		String[] formas = { "EV", "TV", "TPV" };
		// Cobros of 10, 7 and 4 are paid in EV, TV and TPV, 21 in all, leaving 35.27 - 21 = 14.27
		// pending.
		for (int i = 0; i < formas.length; i++) {
			FormaPago formaPago = (FormaPago) workspace.newEntity("formapago");
			formaPago.setCodigo(formas[i]);
			store(formaPago);
			Cobro cobro = (Cobro) workspace.newEntity("cobro");
			cobro.setFactura(factura);
			cobro.setLiquidacion(liquidacion);
			cobro.setFormaPago(formaPago);
			cobro.setImporte(Double.valueOf(10 - 3 * i));
			store(cobro);
		}
		assertEquals(Double.valueOf(29), factura.getBaseImponible());
		assertEquals(Double.valueOf(6.27), factura.getTotalImpuestos());
		assertEquals(Double.valueOf(35.27), factura.getTotal());
		assertEquals(2, factura.getBases().size());
		assertEquals(Double.valueOf(14.27), factura.getTotalPendiente());

		// recalcularDeuda is called before reading the debt, which then matches the invoice's
		// 14.27 pending.
		cliente.recalcularDeuda();
		assertEquals(Double.valueOf(14.27), cliente.getTotalDeuda());
		assertTrue(cliente.tieneDeuda());

		assertEquals(Double.valueOf(35.27), liquidacion.getTotalFacturacion());
		// The settlement splits what was collected by payment code: EV gives efectivo 10, TV gives
		// talon 7 and TPV gives tarjeta 4.
		assertEquals(Double.valueOf(21), liquidacion.getTotalCobrado());
		assertEquals(Double.valueOf(10), liquidacion.getTotalEfectivo());
		assertEquals(Double.valueOf(7), liquidacion.getTotalTalon());
		assertEquals(Double.valueOf(4), liquidacion.getTotalTarjeta());
	}

	@Test
	public void numberingAndTariffRules() throws Exception {
		Vendedor vendedor = (Vendedor) workspace.findEntity("vendedor", null);
		// With numeroFactura at 41, the next number offered is 42.
		vendedor.setNumeroFactura(41);
		assertEquals(Integer.valueOf(42), vendedor.getProximoNumeroFactura());
		String codigo = vendedor.getUltimoCliente();
		vendedor.nextCliente();
		// After nextCliente the code ends in 2, with the rest unchanged.
		assertEquals(codigo.substring(0, codigo.length() - 1) + "2", vendedor.getUltimoCliente());

		Cliente conTarifa = cliente("C1", false);
		Cliente sinTarifa = cliente("C2", false);
		Articulo articulo = articulo("A1", 10);
		Tarifa tarifa = (Tarifa) workspace.newEntity("tarifa");
		tarifa.setCliente(conTarifa);
		tarifa.setArticulo(articulo);
		tarifa.setPrecio(12d);
		store(tarifa);
		TarifaArticulo tramo = (TarifaArticulo) workspace.newEntity("tarifaarticulo");
		tramo.setArticulo(articulo);
		tramo.setCantidad(10d);
		tramo.setPrecio(8d);
		tramo.setDescuento(5d);
		store(tramo);
		// A client tariff of 12 replaces the article price of 10; without one the price stays 10
		// and no difference is reported.
		assertEquals(Double.valueOf(12), articulo.getPrecio(conTarifa));
		assertTrue(articulo.tienePrecioTarifaDiferente(conTarifa));
		assertEquals(Double.valueOf(10), articulo.getPrecio(sinTarifa));
		assertFalse(articulo.tienePrecioTarifaDiferente(sinTarifa));
		// The tramo starts at 10 units with price 8 and discount 5. It applies at 12 units; at 9
		// units the list price 10, or the given discount 2, comes back instead.
		assertEquals(Double.valueOf(8), articulo.getPrecioTarifa(12d));
		assertEquals(Double.valueOf(10), articulo.getPrecioTarifa(9d));
		assertEquals(Double.valueOf(5), articulo.getDescuentoTarifa(10d, 2d));
		assertEquals(Double.valueOf(2), articulo.getDescuentoTarifa(9d, 2d));
	}
}
