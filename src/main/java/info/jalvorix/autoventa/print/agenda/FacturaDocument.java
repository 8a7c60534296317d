/*
 * Lays out an invoice as fixed-position text sheets for a PCL or an Epson printer, then renders it
 * once for each selected copy. prepare calls prepararHoja repeatedly. Each call takes a new sheet
 * from crearHoja and writes the header, then as many invoice lines as fit the row budget, starting
 * at contadorLineaFactura. On the last sheet it also writes the tax bases and the grand total, and
 * then it renumbers all sheets. isPCLPrinter chooses the PCL or EPSON row and column constants,
 * reading the printer type through the invoice's seller, company and application. toString stamps
 * a copy caption on every stored sheet before each rendering, so prepare has to run first.
 */
package info.jalvorix.autoventa.print.agenda;

import info.jalvorix.autoventa.persist.agenda.Base;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.LineaFactura;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.print.PrinterDocument;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.text.MessageFormat;
import java.util.Iterator;

public class FacturaDocument extends PrinterDocument {

	// POSICIONALES PARA PCL
	private static final int TOP_CABECERA_PCL = 8;
	/**
	 * Header label and value columns are shared by both printers; only the header's top row
	 * differs.
	 */
	private static final int X_ETI_CABECERA = 9;
	private static final int X_DATO_CABECERA = 28;
	private static final int TOP_TIPO_FAC_PCL = 42;
	/**
	 * Item row n of a PCL sheet lands on row 19 + n, so the fifteen-row budget ends at row 33 and
	 * the totals rules start at row 34 (TOP_TOTALES_LINEA_PCL - 4).
	 */
	private static final int TOP_ITEMS_PCL = 19;
	private static final int TOP_TOTALES_LINEA_PCL = 38;
	private static final int TOP_TOTALES_PCL = 40;
	private static final int X_ETI_DATOS_EMPRESA_PCL = 40;
	/**
	 * Budget counted in printed rows, not invoice lines; a line is only started while the count is
	 * below it, so its extra rows can run past.
	 */
	private static final int ITEMS_PAGINA_PCL = 15;

	// POSICIONALES PARA EPSON
	private static final int TOP_CABECERA_EPSON = 11;
	private static final int TOP_TIPO_FAC_EPSON = 42;
	/**
	 * On Epson the fourteen item rows span rows 21 to 34, and the totals rules start at row 36.
	 */
	private static final int TOP_ITEMS_EPSON = 21;
	private static final int TOP_TOTALES_LINEA_EPSON = 40;
	private static final int TOP_TOTALES_EPSON = 42;
	private static final int X_ETI_DATOS_EMPRESA_EPSON = 41;
	private static final int ITEMS_PAGINA_EPSON = 14;

	/**
	 * Copy captions are centred in 40 columns, the width prepararTipoFactura writes them at.
	 */
	private static final String TXT_ALB = StringFormater.alignCenter(
			"ALBARAN", 40);
	private static final String TXT_FAC_CLIE = StringFormater.alignCenter(
			"* * *  FACTURA PARA EL CLIENTE  * * *", 40);
	private static final String TXT_FAC_VEND = StringFormater.alignCenter(
			"* * *  FACTURA PARA EL VENDEDOR  * * *", 40);

	/**
	 * Index of the next invoice line to place; it carries over between prepararHoja calls, so
	 * sheets must be built in order.
	 */
	int contadorLineaFactura = 0;
	private Factura factura;
	/**
	 * Entries 0, 1 and 2 choose the client copy, the seller copy and the delivery note in
	 * toString, so the array needs at least three entries.
	 */
	private boolean[] selected;

	public FacturaDocument(Factura factura, boolean[] selected) {
		this.factura = factura;
		this.selected = selected;
	}

	/**
	 * Adds sheets until the last invoice line and the totals are placed. An invoice with no lines
	 * still gets one sheet, which carries the header and the totals.
	 */
	public void prepare() {
		int hoja = 0;
		while (!prepararHoja(hoja++))
			;
	}

	/**
	 * Builds one sheet and appends it to vctHojas. Returns true once every invoice line and the
	 * totals have been placed.
	 */
	public boolean prepararHoja(int hoja) {
		int cuentaLinea = 0;
		// Where this sheet resumes, as left by the previous call.
		int comienzoPagina = contadorLineaFactura;
		LineaFactura lineaFactura;
		StringBuffer[] buffer = crearHoja();

		prepararCabecera(buffer);

		int linea = 0;
		// Worked example on PCL: lines of one row each fill item rows 0 to 14, and then the check
		// 15 < 15 fails, so the sixteenth line starts the next sheet.
		while (
				cuentaLinea < (isPCLPrinter() ? ITEMS_PAGINA_PCL : ITEMS_PAGINA_EPSON) &&
				comienzoPagina + linea < factura.getLineaFacturas().size()) {
			lineaFactura = (LineaFactura) factura.getLineaFacturas().get(
					comienzoPagina + linea);
			Pedido pedido = factura.getPedido();
			// The machine and meter-reading block is tied to the sheet's first line, so it repeats
			// at the top of every sheet that has lines, as long as the order has a machine and
			// either reading is nonzero.
			if (
					linea == 0 && 
					pedido != null && 
					pedido.getMaquina() != null &&
					(
							factura.getLecturaInicial().intValue() != 0
							||
							factura.getLecturaFinal().intValue() != 0
					)
				) {
				// prepararLineasLectura returns 3. It writes on the second and third of those
				// rows, leaves the first one empty, and the invoice line follows after them.
				cuentaLinea += prepararLineasLectura(buffer, factura, cuentaLinea);
			}
			cuentaLinea += prepararLinea(buffer, lineaFactura, cuentaLinea);
			linea++;
		}

		// The next sheet resumes at the first line not placed here.
		contadorLineaFactura = comienzoPagina + linea;
		boolean completado = comienzoPagina + linea >= factura
				.getLineaFacturas().size();

		// Totals go only on the sheet that places the last line, unless that line's rows ran past
		// the item rows into theirs; then they go on one more sheet.
		completado = completado && cuentaLinea <= (isPCLPrinter() ? ITEMS_PAGINA_PCL : ITEMS_PAGINA_EPSON);
		// Example: a PCL sheet has used 14 rows, and its last line has a discount and a lot,
		// taking 3 more rows to reach 17. completado turns false, and the next call finds no lines
		// left, so that sheet gets only the header and the totals.
		if (completado) {
			prepararTotales(buffer);
		}
		
		vctHojas.add(buffer);

		// Page numbers are rewritten on every sheet each time one is added, so earlier sheets show
		// the final count. A single-sheet invoice gets no page number. They go on the copy caption's
		// row, right of it and left of the Epson grand total.
		if (vctHojas.size() > 1) {
			prepararNumerosPagina();
		}
		return completado;
	}

	/**
	 * Joins serie and numero with an underscore; serie A and number 12 give A_12.
	 */
	public String getCodigo() {
		return new StringBuilder(String.valueOf(factura.getSerie())).append("_").append(factura.getNumero()).toString();
	}

	private void prepararNumerosPagina() {
		for (int j = 0; j < vctHojas.size(); j++) {
			String texto = "Hoja:" + String.valueOf(j + 1) + " de "
					+ String.valueOf(vctHojas.size());
			// With three sheets, the second one reads Hoja:2 de 3, written 20 wide at column 50 of
			// row 42.
			write(vctHojas.get(j), 50, 42, texto, 20);
		}
	}

	/**
	 * Writes the optional company block, the invoice and client labels with their values, and the
	 * optional ruled heading of the item table.
	 */
	private void prepararCabecera(StringBuffer[] buffer) {

		String numeroFactura = "";
		String fechaFactura = "";
		String datosCliente = "";
		String direccionCliente = "";
		String poblacionCliente = "";
		String nifCliente = "";
		String vendedor = "";
		// Both must be non-null: observaciones has its length read and totalPuntoVerde is unboxed
		// below.
		String observaciones = factura.getObservaciones();
		Double totalPuntoVerde = factura.getTotalPuntoVerde();
		
		Cliente cliente = factura.getCliente();
		
		if (factura != null) {
			numeroFactura = new StringBuilder(String.valueOf(factura.getSerie()))
					.append("/").append(factura.getNumero()).toString();
			
			
			if (factura.getFecha() != null) {
				fechaFactura = StringFormater.format(factura.getFecha(),
					"dd/MM/yyyy HH:mm");
			}
			totalPuntoVerde = factura.getTotalPuntoVerde();
		}

		if (cliente != null) {
			datosCliente = new StringBuilder(String.valueOf(cliente.getCodigo())).append(" ").append(cliente.getRazonSocial()).toString();
			// The trade name is appended after the legal name when either the company header or
			// the rules are printed.
			if (getAplicacion().getImprimirCabecera() || getAplicacion().getImprimirRallas())
				datosCliente = datosCliente.concat(" ").concat(cliente.getNombreComercial());
			direccionCliente = cliente.getVia();
			poblacionCliente = new StringBuilder(String.valueOf(cliente.getCodigoPostal())).append(" ").append(factura.getCliente().getPoblacion()).toString();
			nifCliente = cliente.getCif();
		}

		if (factura.getVendedor() != null) {
			vendedor = new StringBuilder(String.valueOf(factura.getVendedor().getCodigo())).append(" ").append(factura.getVendedor().getNombre()).toString();
		}

		int cabecera = (isPCLPrinter() ? TOP_CABECERA_PCL : TOP_CABECERA_EPSON);
		// PREPARAR EMPRESA SI EL OBJETO APLICACION ASI LO INDICA
		int etiquetasDatos = (isPCLPrinter() ? X_ETI_DATOS_EMPRESA_PCL
				: X_ETI_DATOS_EMPRESA_EPSON);
		// The company block sits at column 40 (PCL) or 41 (Epson) above the invoice header. On PCL
		// it fills rows 0 to 7. On Epson it runs from row 2 to row 10, with row 3 left empty
		// because the name starts one row higher.
		if (getAplicacion().getImprimirCabecera()) {
			write(buffer, etiquetasDatos, cabecera
					- (isPCLPrinter() ? 8 : 9), getEmpresa()
					.getNombreComercial());
			write(buffer, etiquetasDatos, cabecera - 7, getEmpresa()
					.getRazonSocial());
			write(buffer, etiquetasDatos, cabecera - 6, getEmpresa().getVia());
			write(buffer, etiquetasDatos, cabecera - 5, new StringBuilder(
					String.valueOf(getEmpresa().getCodigoPostal())).append(" - ")
					.append(getEmpresa().getPoblacion()).toString());
			write(buffer, etiquetasDatos, cabecera - 4, getEmpresa().getProvincia());
			write(buffer, etiquetasDatos, cabecera - 3, new StringBuilder("NIF  : ")
					.append(getEmpresa().getCif()).toString());
			// The FAX label is added only when a fax number is set, so an empty fax adds nothing.
			write(buffer, etiquetasDatos, cabecera - 2, new StringBuilder("TELF.: ")
					.append(getEmpresa().getTelefono())
					.append(getEmpresa().getFax().length() > 0 ? " FAX : "
							: "").append(getEmpresa().getFax()).toString());
			// The email comes from the seller, not the company, and gets its label only when it is
			// non-empty.
			write(buffer, etiquetasDatos, cabecera - 1, new StringBuilder(
					String.valueOf(getVendedor().getEmail().length() > 0 ? "Email: "
							: "")).append(getVendedor().getEmail()).toString());
		}
		// A non-empty observation moves the block up one row, so its extra ninth row still ends
		// before the PCL item heading: rows 8 to 15 become 7 to 15.
		int inicio = cabecera - (observaciones.length() > 0 ? 1 : 0);
		write(buffer, X_ETI_CABECERA, inicio, "No de factura:");
		write(buffer, X_DATO_CABECERA, inicio, numeroFactura, 60);

		write(buffer, X_ETI_CABECERA, inicio + 1, "Fecha de factura:");
		write(buffer, X_DATO_CABECERA, inicio + 1, fechaFactura, 60);

		write(buffer, X_ETI_CABECERA, inicio + 2, "Cliente:");
		write(buffer, X_DATO_CABECERA, inicio + 2, datosCliente, 60);

		write(buffer, X_ETI_CABECERA, inicio + 3, "Direccion:");
		write(buffer, X_DATO_CABECERA, inicio + 3, direccionCliente, 60);

		write(buffer, X_ETI_CABECERA, inicio + 4, "Poblacion:");
		write(buffer, X_DATO_CABECERA, inicio + 4, poblacionCliente, 60);

		write(buffer, X_ETI_CABECERA, inicio + 5, "NIF:");
		write(buffer, X_DATO_CABECERA, inicio + 5, nifCliente, 60);

		write(buffer, X_ETI_CABECERA, inicio + 6, "Vendedor:");
		write(buffer, X_DATO_CABECERA, inicio + 6, vendedor, 60);

		write(buffer, X_ETI_CABECERA, inicio + 7, "Total punto verde:");
		write(buffer, X_DATO_CABECERA, inicio + 7, totalPuntoVerde.doubleValue(), 6, 10);

		if (observaciones.length() > 0) {
			write(buffer, X_ETI_CABECERA, inicio + 8, "Observaciones:");
			write(buffer, X_DATO_CABECERA, inicio + 8, observaciones, 60);
		}
		// PREPARAR RALLAS Y CABECERA SI EL OBJETO APLICACION ASI LO INDICA
		if (getAplicacion().getImprimirRallas()) {
			// Each ruled heading is an '=' rule, the column titles and another '=' rule. They take
			// rows 16 to 18 on PCL and 18 to 20 on Epson, just above the first item rows 19 and
			// 21.
			if (isPCLPrinter()) {
				write(buffer, 7, 16, StringFormater.space(73)
						.replace(' ', '='));
				write(buffer, 7, 17, "COD.", 7);
				write(buffer, 15, 17, "DESCRIPCION", 27);
				write(buffer, 42, 17, "CANTIDAD", 10);
				write(buffer, 55, 17, "PRECIO", 9);
				write(buffer, 68, 17, "TOTAL", 12);
				write(buffer, 7, 18, StringFormater.space(73)
						.replace(' ', '='));
			} else {
				write(buffer, 0, 18, StringFormater.space(84)
						.replace(' ', '='));
				write(buffer, 0, 19, "COD.", 7);
				write(buffer, 9, 19, "DESCRIPCION", 27);
				write(buffer, 40, 19, "CANTIDAD", 10);
				write(buffer, 61, 19, "PRECIO", 9);
				write(buffer, 75, 19, "TOTAL", 12);
				write(buffer, 0, 20, StringFormater.space(84)
						.replace(' ', '='));
			}
		}
	}

	/**
	 * Writes the machine's brand, model and serial number, and below that 'Lectura : initial -
	 * final', in the description column. It returns how many rows it reserves, counted from
	 * numeroLinea.
	 */
	private int prepararLineasLectura(StringBuffer[] buffer, Factura f, int numeroLinea) {
		int i = 1;
		Maquina maquina = f.getPedido().getMaquina();
		String descripcion = new StringBuilder(String.valueOf(maquina.getMarca()
				.getDescripcion())).append(" ").append(maquina.getModelo())
				.append(" N/S: ").append(maquina.getNumeroSerie()).toString();
		if (isPCLPrinter()) {
			write(buffer, 15, numeroLinea + TOP_ITEMS_PCL + i, descripcion, 27);
		} else {
			write(buffer, 16, numeroLinea + TOP_ITEMS_EPSON + i, descripcion, 27);
		}
		i++;
		descripcion = "Lectura : " + f.getLecturaInicial() + " - " + f.getLecturaFinal();
		if (isPCLPrinter()) {
			write(buffer, 15, numeroLinea + TOP_ITEMS_PCL + 2, descripcion, 27);
		} else {
			write(buffer, 16, numeroLinea + TOP_ITEMS_EPSON + 2, descripcion, 27);
		}
		i++;
		return i;
	}
	
	/**
	 * Writes one invoice line and returns the rows it used: 1 for the main row, plus one each for
	 * the discount, lot and organic-product rows that apply, so from 1 to 4.
	 */
	private int prepararLinea(StringBuffer[] buffer, LineaFactura lf, int numeroLinea) {
		int i = 1;
		Articulo art = lf.getArticulo();
		String codigoArticulo = art == null ? "" : art.getCodigo();
		// The line's own description wins; the article's is used only when the line's description
		// is empty and an article is attached.
		String descripcionLinea = lf.getDescripcion().length() == 0
				&& art != null ? art.getDescripcion() : lf
				.getDescripcion();

		if (isPCLPrinter()) {
			write(buffer, 7, numeroLinea + TOP_ITEMS_PCL, codigoArticulo, 7);
			write(buffer, 15, numeroLinea + TOP_ITEMS_PCL, descripcionLinea, 27);
			// Without a discount, the quantity, the price (formatted with getDecimales()) and the
			// line total share the main row; otherwise they move to the discount row below.
			if (lf.getDescuento().doubleValue() == 0.000) {
				write(buffer, 42, numeroLinea + TOP_ITEMS_PCL, lf
						.getCantidad().doubleValue(), 10);
				write(buffer, 55, numeroLinea + TOP_ITEMS_PCL, lf
						.getPrecio().doubleValue(), lf.getDecimales(), 9);
				write(buffer, 68, numeroLinea + TOP_ITEMS_PCL, lf
						.getTotalLinea().doubleValue(), 2, 12);
			}
		} else {
			write(buffer, 7, numeroLinea + TOP_ITEMS_EPSON, codigoArticulo, 7);
			write(buffer, 16, numeroLinea + TOP_ITEMS_EPSON, descripcionLinea, 27);
			if (lf.getDescuento().doubleValue() == 0.000) {
				write(buffer, 55, numeroLinea + TOP_ITEMS_EPSON, lf
						.getCantidad().doubleValue(), 10);
				write(buffer, 73, numeroLinea + TOP_ITEMS_EPSON, lf
						.getPrecio().doubleValue(), lf.getDecimales(), 9);
				write(buffer, 86, numeroLinea + TOP_ITEMS_EPSON, lf
						.getTotalLinea().doubleValue(), 2, 12);
			}
		}

		// Discount row: the percentage uses the pattern ##.##, and the amounts follow with the
		// price written with 2 rather than getDecimales().
		if (lf.getDescuento().doubleValue() != 0.000) {
			String descripcion = "Descuento "
					+ StringFormater.format(lf.getDescuento(),
							"##.##") + "%";
			if (isPCLPrinter()) {
				write(buffer, 15, numeroLinea + TOP_ITEMS_PCL + i,
						descripcion, 27);
				write(buffer, 42, numeroLinea + TOP_ITEMS_PCL + i, lf
						.getCantidad().doubleValue(), 10);
				write(buffer, 55, numeroLinea + TOP_ITEMS_PCL + i, lf
						.getPrecio().doubleValue(), 2, 9);
				write(buffer, 68, numeroLinea + TOP_ITEMS_PCL + i, lf
						.getTotalLinea().doubleValue(), 2, 12);
			} else {
				write(buffer, 16, numeroLinea + TOP_ITEMS_EPSON + i,
						descripcion, 27);
				write(buffer, 55, numeroLinea + TOP_ITEMS_EPSON + i, lf
						.getCantidad().doubleValue(), 10);
				write(buffer, 73, numeroLinea + TOP_ITEMS_EPSON + i, lf
						.getPrecio().doubleValue(), 2, 9);
				write(buffer, 86, numeroLinea + TOP_ITEMS_EPSON + i, lf
						.getTotalLinea().doubleValue(), 2, 12);
			}
			i++;
		}

		// Lot row; the ' Cad.: ' expiry part is added only when getCaducidadLote is non-empty.
		if (lf.getLote().length() > 0) {
			String caducidad = lf.getCaducidadLote();
			String descripcion = new StringBuilder("Lote: ").append(lf.getLote()).append(caducidad.length() > 0 ? " Cad.: " + caducidad : "").toString();
			if (isPCLPrinter()) {
				write(buffer, 15, numeroLinea + TOP_ITEMS_PCL + i,
						descripcion, 27);
			} else {
				write(buffer, 16, numeroLinea + TOP_ITEMS_EPSON + i,
						descripcion, 27);
			}
			i++;
		}

		if (lf.getArticulo() != null) {
			if (lf.getArticulo().getEcologico()) {
				// MessageFormat fills the company's organic-product text with argument 0 as the
				// operator code, argument 1 as getCodigoCcpae, and argument 2 as empty for EU
				// products or NO otherwise. The result is centred in 74 columns.
				String descripcion = MessageFormat.format(getEmpresa().getTextoEcologico(), getEmpresa().getCodigoOperadorCcpae(), getEmpresa().getCodigoCcpae(), lf.getArticulo().getProductoUe().booleanValue() ? "" : "NO");
				if (isPCLPrinter()) {
					write(buffer, 7, numeroLinea + TOP_ITEMS_PCL + i,
							StringFormater.alignCenter(descripcion, 74), 74);
				} else {
					write(buffer, 16, numeroLinea + TOP_ITEMS_EPSON + i,
							StringFormater.alignCenter(descripcion, 74), 74);
				}
				i++;
			}
		}
		return i;
	}

	/**
	 * Writes the optional ruled totals heading, up to three tax-base rows, the grand total, a
	 * closing rule and the company's invoice footnote.
	 */
	private void prepararTotales(StringBuffer[] buffer) {

		if (getAplicacion().getImprimirRallas()) {
			int topTotales = isPCLPrinter() ? TOP_TOTALES_LINEA_PCL
					: TOP_TOTALES_LINEA_EPSON;
			if (isPCLPrinter()) {
				write(buffer, 7, topTotales - 4, StringFormater.space(
						73).replace(' ', '='));
				write(buffer, 7, topTotales - 3, "Base Imponible", 14);
				write(buffer, 33, topTotales - 3, "Total Iva", 10);
				write(buffer, 52, topTotales - 3, "Total R.E.", 15);
				write(buffer, 69, topTotales - 3, "TOTAL", 15);
				write(buffer, 7, topTotales - 2, StringFormater.space(
						73).replace(' ', '-'));
			} else {
				write(buffer, 0, topTotales - 4, StringFormater.space(
						84).replace(' ', '='));
				write(buffer, 0, topTotales - 3, "Base Imponible", 14);
				write(buffer, 29, topTotales - 3, "Total Iva", 10);
				write(buffer, 49, topTotales - 3, "Total R.E.", 15);
				write(buffer, 75, topTotales - 3, "TOTAL", 15);
				write(buffer, 0, topTotales - 2, StringFormater.space(
						84).replace(' ', '-'));
			}
		}

		// Fills three rows at topTotales - 1, topTotales and topTotales + 1 (rows 37 to 39 on
		// PCL). Bases past the third are not printed, and missing ones pass zeros, which
		// prepararLineaTotal leaves blank.
		Iterator<Base> iterator = factura.getBases().iterator();
		for (int i = -1; i < 2; i++) {
			if (iterator.hasNext()) {
				Base base = iterator.next();
				prepararLineaTotal(buffer, base.getBase(),
						base.getPorcentajeIva(),
						base.getTotalIva(),
						base.getPorcentajeRecargoEquivalencia(), 
						base.getTotalRecargoEquivalencia(), i);	
			} else {
				prepararLineaTotal(buffer, 0.0, 0.0, 0.0, 0.0, 0.0, i);
			}
		}

		// The PCL grand total goes on row 40 below the base rows, with the rule on 41 and the
		// footnote on 43. Epson uses rows 42, 43 and 44, so its total shares the caption row.
		if (isPCLPrinter()) {
			write(buffer, 65, TOP_TOTALES_PCL, factura.getTotal().doubleValue(), 2, 15);
			if (getAplicacion().getImprimirRallas()) {
				write(buffer, 7, TOP_TOTALES_PCL + 1, StringFormater.space(73).replace(' ', '='));
			}
			if (getEmpresa().getObservacionesFactura().length() > 0) {
				write(buffer, 7, TOP_TOTALES_PCL + 3,
						getEmpresa().getObservacionesFactura());
			}
		} else {
			write(buffer, 81, TOP_TOTALES_EPSON, factura.getTotal()
					.doubleValue(), 2, 15);
			if (getAplicacion().getImprimirRallas()) {
				write(buffer, 0, TOP_TOTALES_EPSON + 1, StringFormater.space(
						84).replace(' ', '='));
			}
			if (getEmpresa().getObservacionesFactura().length() > 0) {
				write(buffer, 0, TOP_TOTALES_EPSON + 2, getEmpresa()
						.getObservacionesFactura());
			}
		}
	}

	/**
	 * Writes one tax-base row: the base, the VAT percent with a % sign, the VAT amount, the
	 * surcharge percent and amount (only when the surcharge is nonzero), and their sum. A base of
	 * exactly 0 leaves the whole row empty.
	 */
	private void prepararLineaTotal(StringBuffer[] buffer, double base,
			double piva, double iva, double prec, double rec, int linea) {
		
		// With base 100, VAT 21 and surcharge 5.2, the row total is 126.2.
		double total = base + iva + rec;
		if (base != 0.000) {
			int topTotales = isPCLPrinter() ? TOP_TOTALES_LINEA_PCL
					: TOP_TOTALES_LINEA_EPSON;
			if (isPCLPrinter()) {
				write(buffer, 9, topTotales + linea, base, 2, 11);
				write(buffer, 27, topTotales + linea, piva, 2, 5);
				write(buffer, 33, topTotales + linea, "%", 1);
				write(buffer, 35, topTotales + linea, iva, 2, 7);
				if (rec != 0) {
					write(buffer, 46, topTotales + linea, prec, 2, 5);
					write(buffer, 52, topTotales + linea, rec, 2, 5);
				}
				write(buffer, 65, topTotales + linea, total, 2, 15);
			} else {
				write(buffer, 14, topTotales + linea, base, 2, 11);
				write(buffer, 32, topTotales + linea, piva, 2, 5);
				write(buffer, 38, topTotales + linea, "%", 1);
				write(buffer, 40, topTotales + linea, iva, 2, 7);
				if (rec != 0) {
					write(buffer, 57, topTotales + linea, prec, 2, 5);
					write(buffer, 63, topTotales + linea, rec, 2, 5);
				}
				write(buffer, 82, topTotales + linea, total, 2, 15);
			}
		}
	}

	/**
	 * The caption goes on row 42, at column 7 on PCL or column 1 on Epson, 40 wide; page numbers
	 * also use that row.
	 */
	private void prepararTipoFactura(StringBuffer[] buffer, String texto) {
		if (isPCLPrinter()) {
			write(buffer, 7, TOP_TIPO_FAC_PCL, texto, 40);
		} else {
			write(buffer, 1, TOP_TIPO_FAC_EPSON, texto, 40);
		}
	}

	/**
	 * Overwrites the caption on every stored sheet, so only the text of the latest call is present
	 * when the sheets render.
	 */
	private void prepararHojasTipoFactura(String texto) {
		for (int j = 0; j < vctHojas.size(); j++) {
			StringBuffer[] lineas = vctHojas.get(j);
			prepararTipoFactura(lineas, texto);
		}
	}

	@Override
	public String toString(String printerType) {
		StringBuffer buff = new StringBuffer();
		if (factura != null) {
			if (selected[0]) {
				prepararHojasTipoFactura(TXT_FAC_CLIE);
				buff.append(super.toString(printerType));
			}
			if (selected[1]) {
				prepararHojasTipoFactura(TXT_FAC_VEND);
				buff.append(super.toString(printerType));
			}
			if (selected[2]) {
				prepararHojasTipoFactura(TXT_ALB);
				buff.append(super.toString(printerType));
			}
		}
		return buff.toString();
	}

	/**
	 * Company and application are both reached through the invoice's seller, so every layout
	 * decision needs a seller set.
	 */
	protected Empresa getEmpresa() {
		return getVendedor().getEmpresa();
	}
	
	protected Vendedor getVendedor() {
		return factura.getVendedor();
	}
	
	protected Aplicacion getAplicacion() {
		return factura.getVendedor().getEmpresa().getAplicacion();
	}

	protected boolean isPCLPrinter() {
		// Any printer type other than "PCL" selects the Epson positions, and a null type throws
		// here.
		return getAplicacion().getTipoImpresora().equals("PCL");
	}
	
}
