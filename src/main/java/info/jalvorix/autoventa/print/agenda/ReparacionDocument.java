/*
 * Lays out a repair order as fixed-width text sheets, using either a PCL or an Epson-style layout
 * depending on the application's printer type setting. prepare builds sheets one at a time. Each
 * sheet repeats the company and customer header and the fault and work texts, then takes as many
 * repair lines as fit, starting where the previous sheet stopped. The totals go on the last sheet.
 * Page numbers are rewritten on every sheet whenever a further sheet is added, and toString stamps
 * a copy label onto all sheets and renders the whole set once per selected copy.
 */
package info.jalvorix.autoventa.print.agenda;

import info.jalvorix.autoventa.persist.agenda.Base;
import info.jalvorix.autoventa.persist.agenda.LineaReparacion;
import info.jalvorix.autoventa.persist.agenda.Reparacion;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.print.PrinterDocument;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Iterator;

public class ReparacionDocument extends PrinterDocument {

	/**
	 * Item rows per sheet: the fixed texts take one each and a repair line one, or two with a
	 * discount.
	 */
	private static final int ITEMS_PAGINA_EPSON = 14;
	private static final int ITEMS_PAGINA_PCL = 15;
	/**
	 * Row of the copy label for both printers. It is also the page number row and the Epson grand
	 * total row, so on Epson the label, page number and grand total sit side by side at columns 1,
	 * 50 and 65.
	 */
	private static final int TOP_TIPO_PED_EPSON = 42;
	private static final int TOP_TIPO_PED_PCL = 42;
	private static final int TOP_TOTALES_EPSON = 42;
	/**
	 * Base row for the three tax lines, which print at offsets -1, 0 and 1, so Epson uses rows 39
	 * to 41. The totals titles and rules sit 4 to 2 rows above this row, and the grand total row
	 * is 2 rows below it.
	 */
	private static final int TOP_TOTALES_LINEA_EPSON = 40;
	/**
	 * First item row. When rules are printed, prepararCabecera draws the column heading block in
	 * the three rows just above it: rows 18 to 20 on Epson, and rows 16 to 18 above TOP_ITEMS_PCL.
	 */
	private static final int TOP_ITEMS_EPSON = 21;
	/**
	 * Row of the repair number. The customer data runs six more rows below it, and the company
	 * block, when printed, fills rows above it.
	 */
	private static final int TOP_CABECERA_EPSON = 11;
	private static final int TOP_TOTALES_PCL = 40;
	private static final int TOP_TOTALES_LINEA_PCL = 38;
	private static final int TOP_ITEMS_PCL = 19;
	private static final int TOP_CABECERA_PCL = 8;

	private static final int X_ETI_DATOS_EMPRESA_EPSON = 41;
	private static final int X_ETI_DATOS_EMPRESA_PCL = 40;
	private static final int X_ETI_CABECERA = 9;
	private static final int X_DATO_CABECERA = 26;
	
	/**
	 * Both copy labels are centred to 40 characters, which is the width prepararTipoReparacion
	 * writes, so stamping the technician label fully covers the customer label.
	 */
	private static final String TXT_REP_CLIE = StringFormater.alignCenter("* * *  HOJA PARA EL CLIENTE  * * *", 40);
	private static final String TXT_REP_TEC = StringFormater.alignCenter("* * *  HOJA PARA EL TÉCNICO  * * *", 40);

	private Reparacion reparacion;
	/**
	 * Copies to render: entry 0 for the customer and entry 1 for the technician. toString reads
	 * both entries, so the array needs at least two.
	 */
	private boolean[] selected;
	/**
	 * Index of the first repair line not yet placed; each sheet starts there.
	 */
	private int siguienteLinea = 0;

	public ReparacionDocument(Reparacion reparacion, boolean[] selected) {
		this.reparacion = reparacion;
		this.selected = selected;
	}

	/**
	 * Builds sheets one after another until prepararHoja reports that every repair line and the
	 * totals are placed. There is always at least one sheet, even with no lines.
	 */
	@Override
	public void prepare() {
		for (int hoja = 0; !prepararHoja(hoja);
		hoja++);
	}

	/**
	 * Fills sheet number hoja (zero-based) and appends it to vctHojas. Returns true once the last
	 * repair line and the totals fit on this sheet.
	 */
	public boolean prepararHoja(int hoja) {
		// Row counter for the item area, reset for each sheet and shared by the fixed texts and
		// the repair lines, so the fault, work and machine texts repeat at the top of every sheet.
		int cuentaLinea = 0;
		int comienzoPagina = siguienteLinea;
		StringBuffer[] buffer = crearHoja();
		prepararCabecera(buffer);

		prepararLinea(buffer, "Averia : " + reparacion.getDescripcion(), cuentaLinea++);
		prepararLinea(buffer, "Reparacion : " + reparacion.getTrabajoRealizado(), cuentaLinea++);
		if (reparacion.getMaquina() != null)
			prepararLinea(buffer, "Maquina : " + reparacion.getMaquina().getCodigo(), cuentaLinea++);

		int linea = 0;
		// The limit is checked before a line is placed. On Epson, with three fixed texts and only
		// undiscounted lines, rows 3 to 13 take 11 lines and a twelfth line moves to the next
		// sheet.
		while( cuentaLinea < (isPCLPrinter() ? ITEMS_PAGINA_PCL : (ITEMS_PAGINA_EPSON))
				&& comienzoPagina+linea < reparacion.getLineaReparaciones().size()) {
			LineaReparacion lineaReparacion = (LineaReparacion) reparacion.getLineaReparaciones().get(comienzoPagina+linea);
			prepararLinea(buffer, lineaReparacion, cuentaLinea);
			cuentaLinea+= (lineaReparacion.getDescuento().doubleValue()==0 ? 1 : 2);		// Si tiene descuento se usa otra linea
			linea++;
		}
		// Stored so the next call resumes at the first line this sheet could not take.
		siguienteLinea = comienzoPagina + linea;
		// Totals go only on the sheet that holds the last line, or on the only sheet when there
		// are no lines. A discounted last line on the last item row runs into the totals rows, so
		// then they go on one more sheet.
		boolean completado = (comienzoPagina + linea >= reparacion.getLineaReparaciones().size())
				&& cuentaLinea <= (isPCLPrinter() ? ITEMS_PAGINA_PCL : (ITEMS_PAGINA_EPSON));
		if(completado)
			prepararTotales(buffer);
		vctHojas.add(buffer);
		// Every sheet is renumbered each time one is added, because the sheet count is known only
		// at the end. For example, "Hoja:1 de 2" is overwritten by "Hoja:1 de 3". A single sheet
		// gets no number.
		if(vctHojas.size()>1)
			prepararNumerosPagina();
		return completado;
	}

	public String getCodigo() {
		// Series and number joined by an underscore, so series A with number 15 gives A_15.
		return reparacion.getSerie()+"_"+reparacion.getNumero();
	}

	private void prepararNumerosPagina() {
		for (int j = 0; j < vctHojas.size(); j++) {
			String texto =
				"Hoja:"+
				String.valueOf(j+1)+
				" de " +
				String.valueOf(vctHojas.size());
			// Page number goes at column 50, row 42, cut to 20 characters: on the copy label's row,
			// right of it and left of the grand total.
			write(vctHojas.get(j), 50, 42
					, texto, 20);
		}
	}
	
	private void prepararCabecera(StringBuffer[] buffer) {
		String numeroReparacion = "";
		String fechaReparacion = "";
		String datosCliente = "";
		String direccionCliente = "";
		String poblacionCliente = "";
		String nifCliente = "";
		String vendedor = "";
		Cliente cliente = reparacion.getCliente();

		if (reparacion != null) {
			// The repair number joins series and number with a slash, and the date prints as
			// dd/MM/yyyy. A missing date leaves that field blank.
			numeroReparacion = (reparacion.getSerie()+"/"+reparacion.getNumero());
			if (reparacion.getFecha() != null)
				fechaReparacion = StringFormater.format(reparacion.getFecha(), "dd/MM/yyyy");
		}
		if (cliente != null) {
			datosCliente = cliente.getCodigo()+" "+cliente.getRazonSocial();
			// The trade name is appended when either the company header or the ruled layout is
			// enabled.
			if(getAplicacion().getImprimirCabecera() || getAplicacion().getImprimirRallas())
				datosCliente = datosCliente.concat(" ").concat(cliente.getNombreComercial());
			direccionCliente = cliente.getVia();
			poblacionCliente = cliente.getCodigoPostal()+" "+reparacion.getCliente().getPoblacion();
			nifCliente = cliente.getCif();
		}
		if (reparacion.getVendedor() != null)
			vendedor = reparacion.getVendedor().getCodigo()+ " "+reparacion.getVendedor().getNombre();
		
		// On Epson the customer data starts at row 11, and the company block uses rows 2 and 4 to
		// 10. On PCL it starts at row 8, with the company block in rows 0 to 7.
		int cabecera = isPCLPrinter() ? TOP_CABECERA_PCL : TOP_CABECERA_EPSON;
		int etiquetasDatos = isPCLPrinter() ? X_ETI_DATOS_EMPRESA_PCL : X_ETI_DATOS_EMPRESA_EPSON;
		if(getAplicacion().getImprimirCabecera()) {
			write(buffer, etiquetasDatos , cabecera-(isPCLPrinter() ? 8 : 9)
					, getEmpresa().getNombreComercial());
			write(buffer, etiquetasDatos , cabecera-7
					, getEmpresa().getRazonSocial());
			write(buffer, etiquetasDatos , cabecera-6
					, getEmpresa().getVia());
			write(buffer, etiquetasDatos , cabecera-5
					, getEmpresa().getCodigoPostal()+" - "+getEmpresa().getPoblacion());
			write(buffer, etiquetasDatos , cabecera-4
					, getEmpresa().getProvincia());
			write(buffer, etiquetasDatos , cabecera-3
					, "NIF  : "+getEmpresa().getCif());
			// The FAX label is added only when the fax text is non-empty, so a missing fax leaves
			// just the phone.
			write(buffer, etiquetasDatos , cabecera-2
					, "TELF.: "+getEmpresa().getTelefono()+
					(getEmpresa().getFax().length()>0 ? " FAX : " : "")+getEmpresa().getFax());
			// The email comes from the seller rather than the company, and its label appears only
			// when the address is non-empty.
			write(buffer, etiquetasDatos , cabecera-1
					, (getVendedor().getEmail().length()>0 ? "Email: " : "")+getVendedor().getEmail());
		}
		write(buffer, X_ETI_CABECERA, cabecera
				, "No de Reparación:");
		write(buffer, X_DATO_CABECERA, cabecera
				, numeroReparacion, 60);
		write(buffer, X_ETI_CABECERA, cabecera+1
				, "Fecha:");
		write(buffer, X_DATO_CABECERA, cabecera+1
				, fechaReparacion, 60);
		write(buffer, X_ETI_CABECERA, cabecera+2
				, "Cliente:");
		write(buffer, X_DATO_CABECERA, cabecera+2
				, datosCliente, 60);
		write(buffer, X_ETI_CABECERA, cabecera+3
				, "Direccion:");
		write(buffer, X_DATO_CABECERA, cabecera+3
				, direccionCliente, 60);
		write(buffer, X_ETI_CABECERA, cabecera+4
				, "Poblacion:");
		write(buffer, X_DATO_CABECERA, cabecera+4
				, poblacionCliente, 60);
		write(buffer, X_ETI_CABECERA, cabecera+5
				, "NIF:");
		write(buffer, X_DATO_CABECERA, cabecera+5
				, nifCliente, 60);
		write(buffer, X_ETI_CABECERA, cabecera+6
				, "Vendedor:");
		write(buffer, X_DATO_CABECERA, cabecera+6
				, vendedor, 60);
		// Draws the item column titles between two rules in the three rows directly above the
		// first item row, so the block must stay in step with TOP_ITEMS_PCL and TOP_ITEMS_EPSON.
		if(getAplicacion().getImprimirRallas()) {
			if(isPCLPrinter()){
				write(buffer, 7, 16
						, StringFormater.space((73)).replace(' ', '='));
				write(buffer, 7, 17
						, "COD.", 7);
				write(buffer, 15, 17
						, "DESCRIPCION", 27);
				write(buffer, 42, 17
						, "CANTIDAD", 10);
				write(buffer, 55, 17
						, "PRECIO", 9);
				write(buffer, 68, 17
						, "TOTAL", 12);
				write(buffer, 7, 18
						, StringFormater.space((73)).replace(' ', '='));
			} else {
				write(buffer, 0, 18
						, StringFormater.space((84)).replace(' ', '='));
				write(buffer, 0, 19
						, "COD.", 7);
				write(buffer, 9, 19
						, "DESCRIPCION", 27);
				write(buffer, 40, 19
						, "CANTIDAD", 10);
				write(buffer, 61, 19
						, "PRECIO", 9);
				write(buffer, 75, 19
						, "TOTAL", 12);
				write(buffer, 0, 20
						, StringFormater.space((84)).replace(' ', '='));
			}
		}
	}

	/**
	 * Free text starts in the description column but may run to 80 characters, crossing the
	 * quantity, price and total columns.
	 */
	private void prepararLinea(StringBuffer[] buffer, String descripcion, int numeroLinea) {
		if(isPCLPrinter())
			write(buffer, 15, (numeroLinea+TOP_ITEMS_PCL)
					, descripcion, 80);
		else
			write(buffer, 9, (numeroLinea+TOP_ITEMS_EPSON)
					, descripcion, 80);
	}

	/**
	 * Writes one repair line starting at item row numeroLinea. Without a discount, quantity, price
	 * and line total share the code and description row. With a discount, the row below holds a
	 * Descuento label with the percentage plus those three values, which is why prepararHoja
	 * counts two rows for such a line.
	 */
	private void prepararLinea(StringBuffer[] buffer, LineaReparacion lineaReparacion, int numeroLinea) {
		Articulo articulo = lineaReparacion.getArticulo();
		// A line without an article prints an empty code field.
		String codigoArticulo = (articulo==null ? "" : articulo.getCodigo());
		if(isPCLPrinter()){
			write(buffer, 7, (numeroLinea+TOP_ITEMS_PCL)
					, codigoArticulo, 7);
			write(buffer, 15, (numeroLinea+TOP_ITEMS_PCL)
					, lineaReparacion.getDescripcionPublica(), 27);

			if(lineaReparacion.getDescuento().doubleValue()==0) {
				write(buffer, 42, (numeroLinea+TOP_ITEMS_PCL)
						, lineaReparacion.getCantidad().doubleValue(), 10);
				write(buffer, 55, (numeroLinea+TOP_ITEMS_PCL)
						, lineaReparacion.getPrecio().doubleValue(),2, 9);
				write(buffer, 68, (numeroLinea+TOP_ITEMS_PCL)
						, lineaReparacion.getTotalLinea().doubleValue(),2, 12);
			}
		} else {
			write(buffer, 0, (numeroLinea+TOP_ITEMS_EPSON)
					, codigoArticulo, 7);
			write(buffer, 9, (numeroLinea+TOP_ITEMS_EPSON)
					, lineaReparacion.getDescripcionPublica(), 27);

			if(lineaReparacion.getDescuento().doubleValue()==0) {
				write(buffer, 39, (numeroLinea+TOP_ITEMS_EPSON)
						, lineaReparacion.getCantidad().doubleValue(), 10);
				write(buffer, 59, (numeroLinea+TOP_ITEMS_EPSON)
						, lineaReparacion.getPrecio().doubleValue(),2, 9);
				write(buffer, 72, (numeroLinea+TOP_ITEMS_EPSON)
						, lineaReparacion.getTotalLinea().doubleValue(),2, 12);
			}
		}
		if(lineaReparacion.getDescuento().doubleValue()!=0) {
			String descripcion = 
				"Descuento "+
				StringFormater.format(lineaReparacion.getDescuento(), "##.##")+"%";
			if(isPCLPrinter()){
				write(buffer, 15, (numeroLinea+TOP_ITEMS_PCL+1)
						, descripcion, 27);
				write(buffer, 42, (numeroLinea+TOP_ITEMS_PCL+1)
						, lineaReparacion.getCantidad().doubleValue(), 10);
				write(buffer, 55, (numeroLinea+TOP_ITEMS_PCL+1)
						, lineaReparacion.getPrecio().doubleValue(),2, 9);
				write(buffer, 68, (numeroLinea+TOP_ITEMS_PCL+1)
						, lineaReparacion.getTotalLinea().doubleValue(),2, 12);
			} else {
				write(buffer, 9, (numeroLinea+TOP_ITEMS_EPSON+1)
						, descripcion, 27);
				write(buffer, 39, (numeroLinea+TOP_ITEMS_EPSON+1)
						, lineaReparacion.getCantidad().doubleValue(), 10);
				write(buffer, 59, (numeroLinea+TOP_ITEMS_EPSON+1)
						, lineaReparacion.getPrecio().doubleValue(),2, 9);
				write(buffer, 72, (numeroLinea+TOP_ITEMS_EPSON+1)
						, lineaReparacion.getTotalLinea().doubleValue(),2, 12);
			}
		}
	}

	private void prepararTotales(StringBuffer[] buffer) {
		// With rules enabled, titles for the tax columns are framed by an equals rule and a dash
		// rule, placed 4 to 2 rows above the tax lines' base row.
		if(getAplicacion().getImprimirRallas()) {
			int topTotales;
			if(isPCLPrinter())
				topTotales = TOP_TOTALES_LINEA_PCL;
			else
				topTotales = TOP_TOTALES_LINEA_EPSON;
	
			if(isPCLPrinter()){
				write(buffer, 7, (topTotales-4)
						, StringFormater.space((73)).replace(' ', '='));
				write(buffer, 7, (topTotales-3)
						, "Base Imponible", 14);
				write(buffer, 33, (topTotales-3)
						, "Total Iva", 10);
				write(buffer, 52, (topTotales-3)
						, "Total R.E.", 15);
				write(buffer, 69, (topTotales-3)
						, "TOTAL", 15);
				write(buffer, 7, (topTotales-2)
						, StringFormater.space((73)).replace(' ', '-'));
			} else {
				write(buffer, 0, (topTotales-4)
						, StringFormater.space((84)).replace(' ', '='));
				write(buffer, 0, (topTotales-3)
						, "Base Imponible", 14);
				write(buffer, 29, (topTotales-3)
						, "Total Iva", 10);
				write(buffer, 49, (topTotales-3)
						, "Total R.E.", 15);
				write(buffer, 75, (topTotales-3)
						, "TOTAL", 15);
				write(buffer, 0, (topTotales-2)
						, StringFormater.space((84)).replace(' ', '-'));
			}
		}
		Iterator<Base> iterator = reparacion.getBases().iterator();
		// linea runs -1, 0 and 1, giving three tax rows around the base row. Only the first three
		// bases are printed, and empty slots receive zeros so that prepararLineaTotal leaves them
		// blank.
		int linea = -1;
		while (linea<2) {
			if (iterator.hasNext()) {
				Base base = iterator.next();
				prepararLineaTotal(buffer, 
						base.getBase(), 
						base.getPorcentajeIva(), 
						base.getTotalIva(),
						base.getPorcentajeRecargoEquivalencia(),
						base.getTotalRecargoEquivalencia(),
						linea++);
			} else {
				prepararLineaTotal(buffer, 0,0,0,0,0,linea++);
			}
		}
		if(isPCLPrinter()) {
			// The grand total is read from the repair itself, not summed from the printed bases.
			write(buffer, 65, (TOP_TOTALES_PCL), reparacion.getTotal().doubleValue(),2, 15);
			if(getAplicacion().getImprimirRallas())
				write(buffer, 7, (TOP_TOTALES_PCL+1)
						, StringFormater.space((73)).replace(' ', '='));
		} else {
			write(buffer, 65, (TOP_TOTALES_EPSON), reparacion.getTotal().doubleValue(),2, 15);
			if(getAplicacion().getImprimirRallas())
				write(buffer, 0, (TOP_TOTALES_EPSON+1)
						, StringFormater.space((84)).replace(' ', '='));
		}
	}

	/**
	 * Prints one tax row: base, rate with a percent sign, tax amount, the R.E. rate and amount
	 * when rec is nonzero, and the row total base + iva + rec. For example, 100 + 21 + 5.20 gives
	 * 126.20. A zero base prints nothing, which also hides the zero padding slots passed in by
	 * prepararTotales.
	 */
	private void prepararLineaTotal(StringBuffer[] buffer,
			double base, double piva, double iva, double prec, double rec,
			int linea) {
		double total = base + iva + rec;
		if(base != 0) {
			int topTotales;
			if(isPCLPrinter())
				topTotales = TOP_TOTALES_LINEA_PCL;
			else
				topTotales = TOP_TOTALES_LINEA_EPSON;
	
			if(isPCLPrinter()){
				write(buffer, 9, (topTotales+linea)
						, base,2, 11);
				write(buffer, 27, (topTotales+linea)
						, piva,2, 5);
					write(buffer, 33, (topTotales+linea)
							, "%", 1);
				write(buffer, 35, (topTotales+linea)
					, iva,2, 7);
				if(rec!=0) {
					write(buffer, 46, (topTotales+linea)
							, prec,2, 5);
					write(buffer, 52, (topTotales+linea)
								, rec,2, 5);
				}
				write(buffer, 65, (topTotales+linea)
						, total,2, 15);
			} else {
				write(buffer, 3, (topTotales+linea)
						, base,2, 11);
				write(buffer, 21, (topTotales+linea)
						, piva,2, 5);
				write(buffer, 27, (topTotales+linea)
						, "%", 1);
				write(buffer, 29, (topTotales+linea)
						, iva,2, 7);
				if(rec!=0) {
					write(buffer, 43, (topTotales+linea)
							, prec,2, 5);
					write(buffer, 49, (topTotales+linea)
								, rec,2, 5);
				}
				write(buffer, 65, (topTotales+linea)
						, total,2, 15);
			}
		}
	}
	/**
	 * The copy label uses a 40-character field on row 42, at column 7 on PCL and column 1 on
	 * Epson.
	 */
	private void prepararTipoReparacion(StringBuffer[] buffer, String texto) {
		if(isPCLPrinter())
			write(buffer, 7, TOP_TIPO_PED_PCL
					, texto, 40);
		else {
			write(buffer, 1, TOP_TIPO_PED_EPSON
				, texto, 40);
		}
	}

	private void prepararHojasTipoReparacion(String texto) {
		for (int j = 0; j < vctHojas.size(); j++) {
			StringBuffer[] lineas = vctHojas.get(j);
			prepararTipoReparacion(lineas, texto);
		}
	}

	@Override
	public String toString(String printerType) {
		StringBuffer buff = new StringBuffer();
		if(reparacion!=null){
			if(selected[0]) {
				prepararHojasTipoReparacion(TXT_REP_CLIE);
				buff.append(super.toString(printerType));
			}
			if(selected[1]) {
				prepararHojasTipoReparacion(TXT_REP_TEC);
				buff.append(super.toString(printerType));
			}
		}
		return buff.toString();
	}

	protected Empresa getEmpresa() {
		return getVendedor().getEmpresa();
	}
	
	protected Vendedor getVendedor() {
		return reparacion.getVendedor();
	}
	
	protected Aplicacion getAplicacion() {
		// The printer type and layout flags are reached through the repair's seller and that
		// seller's company, so every layout decision needs a seller with a company.
		return this.reparacion.getVendedor().getEmpresa().getAplicacion();
	}
	
	protected boolean isPCLPrinter() {
		// Any type other than exactly "PCL" gets the Epson layout, since equals compares
		// case-sensitively.
		return getAplicacion().getTipoImpresora().equals("PCL");
	}
}
