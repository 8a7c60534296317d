/*
 * Lays out a salesperson's settlement report as fixed-column text on the sheets of a
 * PrinterDocument. prepare() picks sections from three flags: a totals summary, an invoice listing
 * followed by a listing of collections on other settlements' invoices, and a per-article sales
 * summary. Each section opens a new sheet. The listings write a header that resets the shared row
 * cursor coordy, then one row per entity, and start a fresh sheet plus header once the cursor
 * passes row 30. Each listing ends with a footer of totals summed in Acumulador instances. Amounts
 * are formatted with StringFormater and right-aligned so they end under the matching header
 * columns.
 */
package info.jalvorix.autoventa.print.agenda;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityUtils;
import info.jalvorix.autoventa.persist.agenda.Cobro;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.math.Calcular;
import info.jalvorix.autoventa.util.print.PrinterDocument;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class LiquidacionDocument extends PrinterDocument{

	/**
	 * Current row on the current sheet, shared by every section. Each header sets it to the row of
	 * its separator line, and each data or footer write moves it down from there.
	 */
	private int		coordy	= 0;
	private Liquidacion	liquidacion;
	/**
	 * Section flags read by index in prepare(): 0 is the summary, 1 the invoice and pending
	 * listings, 2 the article summary. All three are read unconditionally, so an array shorter
	 * than three throws ArrayIndexOutOfBoundsException.
	 */
	private boolean[]	selected;

	/**
	 * Stores both references as given, so a caller changing the flag array before prepare()
	 * changes which sections print.
	 */
	public LiquidacionDocument(Liquidacion liquidacion, boolean[] selected){
		this.liquidacion = liquidacion;
		this.selected = selected;
	}

	/**
	 * Sections are built in a fixed order: summary, invoices, pending collections, articles. The
	 * summary writes through getHoja(0) rather than the current sheet, and it relies on running
	 * before any other section adds a sheet.
	 */
	@Override
	public void prepare(){
		if(selected[0])
			prepararResumenTotalesPeriodo();
		if(selected[1]){
			prepararFacturas();
			prepararPendientes();
		}
		if(selected[2])
			prepararResumenArticulos();
	}

	/**
	 * Lists every invoice of the settlement with its amounts split by payment type. The five
	 * totals are summed while the rows are written and are printed in the footer.
	 */
	private void prepararFacturas(){
		Acumulador totalImporte = new Acumulador(2);
		Acumulador totalEfectivo = new Acumulador(2);
		Acumulador totalTalon = new Acumulador(2);
		Acumulador totalTarjeta = new Acumulador(2);
		Acumulador totalPendiente = new Acumulador(2);
		// The new sheet must exist before the header, because the header and every row write to
		// getHojaActual().
		addHoja();
		prepararCabeceraFacturas();
		for(Entity entity:liquidacion.getFacturas()){
			Factura factura = (Factura) entity;
			// Amounts are accumulated before the page check, so an invoice that forces a new sheet
			// still counts in the single footer at the end.
			totalImporte.add(factura.getTotal());
			totalPendiente.add(factura.getTotalPendiente());
			totalEfectivo.add(factura.getTotalEfectivo());
			totalTalon.add(factura.getTotalTalones());
			totalTarjeta.add(factura.getTotalTarjeta());
			// The page check runs before each line. From coordy 30 the row advances to 31, the
			// last line a sheet takes. Above 30 a new sheet and header start. Because the row
			// advances before writing, the first line of each sheet sits one below the separator,
			// at row 11.
			if(coordy > 30){
				addHoja();
				prepararCabeceraFacturas();
			}
			coordy = coordy + 1;
			prepararFactura(coordy, factura);
		}
		// The footer needs two rows below the last one. After a last row at 31, a new sheet and
		// header move it to separator row 11 and totals row 12. After a last row at 30, it fits at
		// rows 31 and 32.
		if(coordy > 30){
			addHoja();
			prepararCabeceraFacturas();
		}
		prepararPieFacturas(totalImporte.getAcumulado(), totalEfectivo.getAcumulado(), totalTalon.getAcumulado(), totalTarjeta
				.getAcumulado(), totalPendiente.getAcumulado());
	}

	/**
	 * Advances the cursor first, so the separator lands directly under the last row and the totals
	 * on the next row. For example, after a last row at 25 the separator goes at 26, the totals at
	 * 27, and the cursor ends at 28.
	 */
	public void prepararPieFacturas(double totalImporte, double totalEfectivo, double totalTalon, double totalTarjeta,
			double totalPendiente){
		coordy++;
		write(getHojaActual(), 07, coordy++, "                                     ======== ======== ======== ======== ========");
		write(getHojaActual(), 44, coordy, totalImporte, 2, 8);
		write(getHojaActual(), 53, coordy, totalEfectivo, 2, 8);
		write(getHojaActual(), 62, coordy, totalTalon, 2, 8);
		write(getHojaActual(), 71, coordy, totalTarjeta, 2, 8);
		write(getHojaActual(), 80, coordy++, totalPendiente, 2, 8);
	}

	/**
	 * The column starts mirror the header drawn from column 7. The pending amount starts at 81
	 * with width 7 so it ends at 88, the same column as the footer's pending total at 80 with
	 * width 8.
	 */
	private void prepararFactura(int ypos, Factura fact){
		Cliente cliente = fact.getCliente();
		write(getHojaActual(), 07, ypos, fact.getSerie() + "/" + fact.getNumero(), 11);
		write(getHojaActual(), 18, ypos, cliente.getCodigo(), 4);
		write(getHojaActual(), 23, ypos, cliente.getRazonSocial(), 21);
		write(getHojaActual(), 44, ypos, StringFormater.alignRight(StringFormater.format(fact.getTotal(), "#,###.##"), 8));
		write(getHojaActual(), 53, ypos, StringFormater.alignRight(StringFormater.format(fact.getTotalEfectivo(), "#,###.##"), 8));
		write(getHojaActual(), 62, ypos, StringFormater.alignRight(StringFormater.format(fact.getTotalTalones(), "#,###.##"), 8));
		write(getHojaActual(), 71, ypos, StringFormater.alignRight(StringFormater.format(fact.getTotalTarjeta(), "#,###.##"), 8));
		write(getHojaActual(), 81, ypos, StringFormater.alignRight(StringFormater.format(fact.getTotalPendiente(), "#,###.##"), 7));
		// The client's annual consumption gets one decimal in a 4-wide field at column 89, under
		// the "C. A." heading.
		write(getHojaActual(), 89, ypos, StringFormater.alignRight(StringFormater
				.format(fact.getCliente().getConsumoAnual(), "##.#"), 4));
	}

	/**
	 * Lists collections gathered in this settlement that belong to invoices of a different
	 * settlement. The paging and footer logic match the invoice listing, with their own header.
	 */
	private void prepararPendientes(){
		Acumulador totalImporte = new Acumulador(2);
		Acumulador totalEfectivo = new Acumulador(2);
		Acumulador totalTalon = new Acumulador(2);
		Acumulador totalTarjeta = new Acumulador(2);
		Acumulador totalPendiente = new Acumulador(2);
		addHoja();
		prepararCabeceraPendientes();
		for(Entity entity:liquidacion.getCobros()){
			Cobro cobro = (Cobro) entity;
			// Collections on this settlement's own invoices are skipped here because those
			// invoices already appear, with their payments, in the invoice listing.
			if(!EntityUtils.equals(cobro.getFactura().getLiquidacion(), liquidacion)){
				// The invoice total and pending amount are added once per listed collection. An
				// invoice with two collections here therefore adds its total twice.
				totalImporte.add(cobro.getFactura().getTotal());
				totalPendiente.add(cobro.getFactura().getTotalPendiente());
				// Only the first matching payment type receives the amount. A collection of none
				// of the three types adds to no payment column but still adds its invoice amounts
				// above.
				if(cobro.isCobroEfectivo()){
					totalEfectivo.add(cobro.getImporte());
				}else if(cobro.isCobroTalones()){
					totalTalon.add(cobro.getImporte());
				}else if(cobro.isCobroTarjeta()){
					totalTarjeta.add(cobro.getImporte());
				}
				if(coordy > 30){
					addHoja();
					prepararCabeceraPendientes();
				}
				coordy = coordy + 1;
				prepararPendiente(coordy, cobro);
			}
		}
		if(coordy > 30){
			addHoja();
			prepararCabeceraPendientes();
		}
		prepararPiePendientes(totalImporte.getAcumulado(), totalEfectivo.getAcumulado(), totalTalon.getAcumulado(), totalTarjeta
				.getAcumulado(), totalPendiente.getAcumulado());
	}

	/**
	 * Each payment column shows the collection amount only under its own type and 0 under the
	 * other two, mirroring the accumulation in prepararPendientes().
	 */
	private void prepararPendiente(int ypos, Cobro cobro){
		Factura factura = cobro.getFactura();
		Cliente cliente = factura.getCliente();
		write(getHojaActual(), 07, ypos, factura.getSerie() + "/" + factura.getNumero(), 10);
		// The collection date is printed with day and month only, in a 5-wide column.
		write(getHojaActual(), 18, ypos, StringFormater.format(cobro.getFecha(), "dd/MM"), 5);
		write(getHojaActual(), 24, ypos, cliente.getCodigo(), 4);
		write(getHojaActual(), 29, ypos, cliente.getRazonSocial(), 16);
		write(getHojaActual(), 45, ypos, factura.getTotal(), 2, 9);
		write(getHojaActual(), 54, ypos, StringFormater.alignRight(StringFormater.format(cobro.isCobroEfectivo() ? cobro.getImporte()
				: 0, "#,###.##"), 8));
		write(getHojaActual(), 63, ypos, StringFormater.alignRight(StringFormater.format(cobro.isCobroTalones() ? cobro.getImporte()
				: 0, "#,###.##"), 8));
		write(getHojaActual(), 72, ypos, StringFormater.alignRight(StringFormater.format(cobro.isCobroTarjeta() ? cobro.getImporte()
				: 0, "#,###.##"), 8));
		write(getHojaActual(), 81, ypos, StringFormater.alignRight(StringFormater
				.format(factura.getTotalPendiente(), "#,###.##"), 8));
	}

	/**
	 * Header rows: company at 2, salesperson at 3, print date at 4, title at 6, and column
	 * headings at 8 and 9. The separator is at 10, where the cursor stays, so the first data row
	 * is 11.
	 */
	private void prepararCabeceraPendientes(){
		coordy = 2;
		write(getHojaActual(), 07, coordy++, liquidacion.getVendedor().getEmpresa().getRazonSocial());
		write(getHojaActual(), 07, coordy++, liquidacion.getVendedor().getNombre());
		write(getHojaActual(), 07, coordy++, "Fecha : " + StringFormater.format(new Date(), "dd/MM/yyyy"));
		coordy++;
		write(getHojaActual(), 07, coordy++, "*** PENDIENTES ***");
		coordy++;
		write(getHojaActual(), 07, coordy++, "  NUMERO   FECHA COD.     RAZON         TOTAL   TOTAL     TOTAL    TOTAL   TOTAL");
		write(getHojaActual(), 07, coordy++, "  FACTURA  FACT. CLIE     SOCIAL       IMPORTE EFECTIVO   TALON  T.CREDIT  PEND.");
		write(getHojaActual(), 07, coordy, "========== ===== ==== =============== ======== ======== ======== ======== ========");
	}

	/**
	 * Same row layout as the invoice footer, but here the cursor is left on the totals row instead
	 * of moving past it.
	 */
	public void prepararPiePendientes(double totalImporte, double totalEfectivo, double totalTalon, double totalTarjeta,
			double totalPendiente){
		coordy++;
		write(getHojaActual(), 07, coordy++, "                                      ======== ======== ======== ======== ========");
		write(getHojaActual(), 45, coordy, StringFormater.alignRight(StringFormater.format(totalImporte, "#,###.##"), 8));
		write(getHojaActual(), 54, coordy, StringFormater.alignRight(StringFormater.format(totalEfectivo, "#,###.##"), 8));
		write(getHojaActual(), 63, coordy, StringFormater.alignRight(StringFormater.format(totalTalon, "#,###.##"), 8));
		write(getHojaActual(), 72, coordy, StringFormater.alignRight(StringFormater.format(totalTarjeta, "#,###.##"), 8));
		write(getHojaActual(), 81, coordy, StringFormater.alignRight(StringFormater.format(totalPendiente, "#,###.##"), 8));
	}

	/**
	 * Same row layout as the pending header, so the cursor ends on separator row 10 and invoice
	 * rows start at 11.
	 */
	private void prepararCabeceraFacturas(){
		coordy = 2;
		write(getHojaActual(), 07, coordy++, liquidacion.getVendedor().getEmpresa().getRazonSocial());
		write(getHojaActual(), 07, coordy++, liquidacion.getVendedor().getNombre());
		write(getHojaActual(), 07, coordy++, "Fecha : " + StringFormater.format(new Date(), "dd/MM/yyyy"));
		coordy++;
		write(getHojaActual(), 07, coordy++, "*** FACTURAS ***");
		coordy++;
		write(getHojaActual(), 07, coordy++, "  NUMERO   COD.       RAZON           TOTAL     TOTAL   TOTAL    TOTAL    TOTAL    C.");
		write(getHojaActual(), 07, coordy++, "  FACTURA  CLI.       SOCIAL         IMPORTE  EFECTIVO  TALON   T.CREDIT  PEND.    A.");
		write(getHojaActual(), 07, coordy, "========== ==== ==================== ======== ======== ======== ======== ======== ====");
	}

	/**
	 * Builds the one-page totals summary at fixed rows on sheet 0, without using coordy. The
	 * invoices supply billing per payment type plus the pending credit. The collections on other
	 * settlements' invoices supply the pending payments.
	 */
	private void prepararResumenTotalesPeriodo(){
		Acumulador totalCredito = new Acumulador(2);
		Acumulador totalFacturacion = new Acumulador(2);
		Acumulador ingresoDiaEfectivo = new Acumulador(2);
		Acumulador ingresoDiaTalon = new Acumulador(2);
		Acumulador ingresoDiaTarjeta = new Acumulador(2);
		Acumulador ingresoPendienteEfectivo = new Acumulador(2);
		Acumulador ingresoPendienteTalon = new Acumulador(2);
		Acumulador ingresoPendienteTarjeta = new Acumulador(2);
		addHoja();
		Iterator<Entity> iteFacturas = liquidacion.getFacturas().iterator();
		while(iteFacturas.hasNext()){
			Factura factura = (Factura) iteFacturas.next();
			totalFacturacion.add(factura.getTotal());
			// The unpaid part of each invoice is what the summary prints as "IMPORTE A CREDITO".
			totalCredito.add(factura.getTotalPendiente());
			ingresoDiaEfectivo.add(factura.getTotalEfectivo());
			ingresoDiaTalon.add(factura.getTotalTalones());
			ingresoDiaTarjeta.add(factura.getTotalTarjeta());
		}
		Iterator<Entity> iteCobros = liquidacion.getCobros().iterator();
		while(iteCobros.hasNext()){
			Cobro cobro = (Cobro) iteCobros.next();
			// As in the pending listing, collections on invoices of another settlement, or of
			// none, count here; this settlement's own invoices are in the day amounts above.
			if(!EntityUtils.equals(cobro.getFactura().getLiquidacion(), liquidacion)){
				if(cobro.isCobroEfectivo()){
					ingresoPendienteEfectivo.add(cobro.getImporte());
				}else if(cobro.isCobroTalones()){
					ingresoPendienteTalon.add(cobro.getImporte());
				}else if(cobro.isCobroTarjeta()){
					ingresoPendienteTarjeta.add(cobro.getImporte());
				}
			}
		}
		// Sums the three day amounts and the three pending amounts, rounded to two decimals. For
		// example, cash 100, check 0, card 50, pending cash 20 and pending card 10 give 180.00.
		Double totalCobrado = Calcular.round(ingresoDiaEfectivo.getAcumulado() + ingresoDiaTalon.getAcumulado()
				+ ingresoDiaTarjeta.getAcumulado() + ingresoPendienteEfectivo.getAcumulado() + ingresoPendienteTarjeta.getAcumulado()
				+ ingresoPendienteTalon.getAcumulado(), 2);
		write(getHoja(0), 8, 2, liquidacion.getVendedor().getEmpresa().getRazonSocial());
		write(getHoja(0), 8, 3, "Fecha impresion : " + StringFormater.format(new Date(), "dd/MM/yyyy HH:mm"));
		// Shifts the title left by half the salesperson's name length to roughly center it. A
		// 10-character name starts at column 14, and an 11-character name also starts at 14
		// because of integer division.
		write(getHoja(0), 19 - liquidacion.getVendedor().getNombre().length() / 2, 5, "*** LIQUIDACION : "
				+ liquidacion.getVendedor().getNombre() + " Fecha : " + StringFormater.format(liquidacion.getFecha(), "dd/MM/yyyy")
				+ " ***");
		write(getHoja(0), 36, 7, "*** TOTALES ***");
		write(getHoja(0), 7, 9, "FACTURACION");
		write(getHoja(0), 7, 11, "IMPORTE EFECTIVO..........:");
		write(getHoja(0), 37, 11, StringFormater.alignRight(StringFormater
				.format(ingresoDiaEfectivo.getAcumulado(), "##,###,###.##"), 13));
		write(getHoja(0), 7, 12, "IMPORTE TALON.............:");
		write(getHoja(0), 37, 12, StringFormater.alignRight(StringFormater.format(ingresoDiaTalon.getAcumulado(), "##,###,###.##")
				, 13));
		write(getHoja(0), 7, 13, "IMPORTE TARJETA DE CREDITO:");
		write(getHoja(0), 37, 13, StringFormater.alignRight(StringFormater.format(ingresoDiaTarjeta.getAcumulado(), "##,###,###.##"),
				13));
		write(getHoja(0), 7, 14, "IMPORTE A CREDITO.........:");
		write(getHoja(0), 37, 14, StringFormater.alignRight(StringFormater.format(totalCredito.getAcumulado(), "##,###,###.##"), 13));
		write(getHoja(0), 7, 16, "TOTAL FACTURACION.................:");
		write(getHoja(0), 44, 16, StringFormater.alignRight(StringFormater.format(totalFacturacion.getAcumulado(), "##,###,###.##"),
				13));
		// The first three collection lines reuse the same day accumulators as the billing lines,
		// so they always print the same figures as rows 11 to 13.
		write(getHoja(0), 7, 18, "COBROS");
		write(getHoja(0), 7, 20, "IMPORTE EFECTIVO..........:");
		write(getHoja(0), 37, 20, StringFormater.alignRight(StringFormater
				.format(ingresoDiaEfectivo.getAcumulado(), "##,###,###.##"), 13));
		write(getHoja(0), 7, 21, "IMPORTE TALON.............:");
		write(getHoja(0), 37, 21, StringFormater.alignRight(StringFormater.format(ingresoDiaTalon.getAcumulado(), "##,###,###.##")
				, 13));
		write(getHoja(0), 7, 22, "IMPORTE TARJETA DE CREDITO:");
		write(getHoja(0), 37, 22, StringFormater.alignRight(StringFormater.format(ingresoDiaTarjeta.getAcumulado(), "##,###,###.##"),
				13));
		write(getHoja(0), 7, 23, "IMPORTE PDTES. EFECTIVO...:");
		write(getHoja(0), 37, 23, StringFormater.alignRight(StringFormater.format(ingresoPendienteEfectivo.getAcumulado(),
				"##,###,###.##"), 13));
		write(getHoja(0), 7, 24, "IMPORTE PDTES. TALON......:");
		write(getHoja(0), 37, 24, StringFormater.alignRight(StringFormater.format(ingresoPendienteTalon.getAcumulado(),
				"##,###,###.##"), 13));
		write(getHoja(0), 7, 25, "IMPORTE PDTES. T.CREDITO..:");
		write(getHoja(0), 37, 25, StringFormater.alignRight(StringFormater.format(ingresoPendienteTarjeta.getAcumulado(),
				"##,###,###.##"), 13));
		// The grand totals sit at column 44 instead of 37, which offsets them from the individual
		// amounts above.
		write(getHoja(0), 7, 27, "TOTAL INGRESOS....................:");
		write(getHoja(0), 44, 27, StringFormater.alignRight(StringFormater.format(totalCobrado, "##,###,###.##"), 13));
		write(getHoja(0), 7, 29, "INGRESO EFECTIVO BILLETES BANCO ..:");
		write(getHoja(0), 44, 29, StringFormater
				.alignRight(StringFormater.format(liquidacion.getIngresoBanco(), "##,###,###.##"), 13));
		write(getHoja(0), 7, 31, "TOTAL PESO ...............:");
		write(getHoja(0), 37, 31, StringFormater.format(liquidacion.getTotalKgs(), "##,###,###.##"));
	}

	/**
	 * Lists each article sold in the settlement with its units, weight, sales total, average price
	 * and gifts, followed by totals. The paging works as in the other listings, with a header
	 * whose separator is at row 5.
	 */
	private void prepararResumenArticulos(){
		Acumulador unidades = new Acumulador(2);
		Acumulador peso = new Acumulador(2);
		// The sales total sums with Liquidacion.DECIMALS decimals, while the other three sums use
		// two.
		Acumulador total = new Acumulador(Liquidacion.DECIMALS);
		Acumulador obsequios = new Acumulador(2);
		addHoja();
		prepararCabeceraResumenArticulos();
		for(Entity entity:liquidacion.getArticulos()){
			Articulo articulo = (Articulo) entity;
			if(coordy > 30){
				addHoja();
				prepararCabeceraResumenArticulos();
			}
			coordy = coordy + 1;
			prepararVentaArticulo(coordy, articulo);
			// The article's sales map is fetched again here, after prepararVentaArticulo fetched
			// it for the row. The totals read the same four keys the row printed.
			Map<String, Double> ventas = liquidacion.getVentasArticulo(articulo);
			unidades.add(ventas.get("unidades"));
			peso.add(ventas.get("peso"));
			total.add(ventas.get("total"));
			obsequios.add(ventas.get("obsequios"));
		}
		// No page check precedes the totals block, so it always follows the last row on the same
		// sheet. For example, after row 31 it occupies rows 32 to 34.
		coordy = coordy + 1;
		// The 46-character rule starts at column 50 and spans the units through gifts columns. The
		// totals leave the average-price column at 77 empty.
		write(getHojaActual(), 50, coordy, StringFormater.space(46).replace(' ', '-'));
		coordy = coordy + 1;
		write(getHojaActual(), 40, coordy, "TOTALES :", 10);
		write(getHojaActual(), 50, coordy, StringFormater.alignRight(StringFormater.format(unidades.getAcumulado(), "###,###.##"), 8));
		write(getHojaActual(), 59, coordy, StringFormater.alignRight(StringFormater.format(peso.getAcumulado(), "###,###.##"), 8));
		write(getHojaActual(), 68, coordy, StringFormater.alignRight(StringFormater.format(total.getAcumulado(), "###,###.##"), 9));
		write(getHojaActual(), 87, coordy, StringFormater
				.alignRight(StringFormater.format(obsequios.getAcumulado(), "###,###.##"), 9));
		coordy = coordy + 1;
		write(getHojaActual(), 50, coordy, StringFormater.space(46).replace(' ', '='));
	}

	/**
	 * Prints one article row from the map returned by getVentasArticulo, using the keys
	 * "unidades", "peso", "total" and "obsequios".
	 */
	private void prepararVentaArticulo(int ypos, Articulo articulo){
		Map<String, Double> ventas = liquidacion.getVentasArticulo(articulo);
		write(getHojaActual(), 07, ypos, articulo.getCodigo(), 11);
		write(getHojaActual(), 19, ypos, articulo.getDescripcion(), 30);
		write(getHojaActual(), 50, ypos, StringFormater.alignRight(StringFormater.format(ventas.get("unidades"), "###,###.##"), 8));
		write(getHojaActual(), 59, ypos, StringFormater.alignRight(StringFormater.format(ventas.get("peso"), "###,###.##"), 8));
		write(getHojaActual(), 68, ypos, StringFormater.alignRight(StringFormater.format(ventas.get("total"), "###,###.##"), 9));
		// The average price is the total divided by the units, for example 120 / 40 = 3. When the
		// units value equals Liquidacion.NULL_DOUBLE, 0 is shown instead.
		write(getHojaActual(), 77, ypos, StringFormater.alignRight(StringFormater.format(ventas.get("unidades").equals(
				Liquidacion.NULL_DOUBLE) ? 0 : ventas.get("total") / ventas.get("unidades"), "###,###.##"), 9));
		write(getHojaActual(), 87, ypos, StringFormater.alignRight(StringFormater.format(ventas.get("obsequios"), "###,###.##"), 9));
	}

	/**
	 * The title goes at row 1, offset by half the name length as in the summary, and the headings
	 * at rows 3 and 4. The separator is at 5, so article rows start at 6.
	 */
	private void prepararCabeceraResumenArticulos(){
		coordy = 1;
		write(getHojaActual(), 21 - liquidacion.getVendedor().getNombre().length() / 2, coordy++, "*** RESUMEN ARTICULOS - "
				+ liquidacion.getVendedor().getNombre() + " - " + StringFormater.format(liquidacion.getFecha(), "dd/MM/yyyy") + " ***");
		coordy++;
		write(getHojaActual(), 07, coordy++, "                                                               TOTAL     PRECIO          ");
		write(getHojaActual(), 07, coordy++, "                 ARTICULO                  UNIDADES   PESO     VENTA     MEDIO   OBSEQUIO");
		write(getHojaActual(), 07, coordy, "========================================== ======== ======== ========= ========= ========");
	}
}
