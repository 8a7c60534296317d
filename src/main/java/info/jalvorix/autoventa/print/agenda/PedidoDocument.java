package info.jalvorix.autoventa.print.agenda;

import info.jalvorix.autoventa.persist.agenda.Base;
import info.jalvorix.autoventa.persist.agenda.LineaPedido;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.print.PrinterDocument;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Iterator;

/**
 * Generador de documento de texto para el pedido/albaran.
 *
 */
public class PedidoDocument extends PrinterDocument {

	/**
	 * These are the item rows per sheet, not order lines; discounted lines use two rows each.
	 */
	private static final int ITEMS_PAGINA_EPSON = 14;
	private static final int ITEMS_PAGINA_PCL = 15;
	private static final int TOP_CABECERA_PCL = 8;
	private static final int TOP_CABECERA_EPSON = 11;
	private static final int X_ETI_CABECERA = 9;
	private static final int X_DATO_CABECERA = 26;
	private static final int TOP_ITEMS_EPSON = 21;
	private static final int TOP_ITEMS_PCL = 19;
	private static final int TOP_TOTALES_EPSON = 42;
	private static final int TOP_TOTALES_PCL = 40;
	private static final int TOP_TIPO_PED_EPSON = 42;
	private static final int TOP_TIPO_PED_PCL = 42;
	private static final int X_ETI_DATOS_EMPRESA_EPSON = 41;
	private static final int X_ETI_DATOS_EMPRESA_PCL = 40;
	private static final int TOP_TOTALES_LINEA_EPSON = 40;
	private static final int TOP_TOTALES_LINEA_PCL = 38;

	// Pedido para el que se generara el documento:
	private Pedido pedido;

	// Marcas de las copias a imprimir;
	// la primera posicion es cliente, la segunda vendedor
	private boolean [] selected;

	// Indice de la primera linea aun no impresa; cada hoja empieza en ella:
	private int siguienteLinea = 0;

	public PedidoDocument( Pedido pedido, boolean [] selected ) {
		this.pedido = pedido;
		this.selected = selected;
	}

	/**
	 * Prepara las hojas; se debe invocar antes que toString.
	 */
	public void prepare(){
		// Stops when prepararHoja reports the last sheet. An order with no lines still gets one
		// sheet with header and totals, because 0 >= 0 marks it as last.
		boolean fin = false;

		// Prepara hojas hasta la ultima:
		for( int i = 0; !fin; i++)
			fin = prepararHoja(i);
	}

	/**
	 * Devuelve true si es la ultima hoja a preparar.
	 *
	 * @param pagina numero de hoja.
	 * @return si es la ultima hoja o no.
	 */
	public boolean prepararHoja( int pagina ) {

		int i = 0;
		int j = 0;
		int l = 0;
		boolean ultima;
		StringBuffer buffer[];

		// Crear hoja:
		j = siguienteLinea;
		// j is the index of the first order line on this sheet, the one after the last line of the
		// previous sheet.
		buffer = crearHoja();

		// Imprime cabecera:
		prepararCabecera( buffer );

		// Prepara lineas:
		for( i=0; l<(isPCLPrinter() ? ITEMS_PAGINA_PCL : ITEMS_PAGINA_EPSON) && (j+i) < this.pedido.getLineaPedidos().size(); i++){
			LineaPedido lp = (LineaPedido) this.pedido.getLineaPedidos().get(j+i);
			prepararLinea( buffer, lp, l );
			// A line with a discount takes two printed rows (item row plus discount row), so the
			// row offset grows by 2 for it but only 1 otherwise. The items-per-page limit counts
			// rows, not order lines.
			l+=lp.getDescuento().doubleValue() == 0.0 ? 1 : 2;
		}
		siguienteLinea = j + i;

		// Comprueba si la ultima hoja; si la ultima linea con descuento ocupa la fila de los
		// totales, estos van en una hoja mas:
		ultima = (j + i >= this.pedido.getLineaPedidos().size()) && l <= (isPCLPrinter() ? ITEMS_PAGINA_PCL : ITEMS_PAGINA_EPSON);

		// Si es la ultima hoja imprime el total del pedido:
		if (ultima)
			prepararTotales( buffer );

		// Lo agrega a los buffers:
		this.vctHojas.add(buffer);

		// Prepara el numero de pagina si ya hay mas de una hoja:
		if (this.vctHojas.size() > 1)
			prepararNumerosPagina();

		return ultima;
	}

	/**
	 * Implementa como etiqueta para clasificar el documento, la combinacion de
	 * serie + _ + numero.
	 */
	public String getCodigo() {
		// This gives a document label such as serie_numero, unlike the serie/numero shown in the
		// header.
		return this.pedido.getSerie() + "_" + this.pedido.getNumero();
	}

	/**
	 * Prepara hojas numeradas.
	 */
	private void prepararNumerosPagina() {
		int i;

		// Rewrites the "Hoja: x de N" text on every sheet already built, so earlier sheets pick up
		// the new total. A single-sheet document never gets page numbers. It is written at column
		// 50, row 42 on both printer types, right of the copy banner and left of the grand total.
		for( i=0; i < this.vctHojas.size(); i++) {
			String text;
			text = "Hoja:"+String.valueOf(i+1)+" de "+String.valueOf(this.vctHojas.size());
			write(this.vctHojas.get(i), 50, 42, text, 20);
		}
	}

	/**
	 * Prepara cabecera.
	 *
	 * @param buffer
	 */
	private void prepararCabecera( StringBuffer buffer[] ) {
		int cy;

		String numero    = "";
		String fecha     = "";
		String cliente   = "";
		String direccion = "";
		String poblacion = "";
		String cif       = "";
		String vendedor  = "";

		Cliente cli = this.pedido.getCliente();

		// Recoge datos pedido:
		if (this.pedido != null) {
			numero = this.pedido.getSerie() + "/" + this.pedido.getNumero();
			if (this.pedido.getFecha() != null)
				fecha = StringFormater.format(this.pedido.getFecha(), "dd/MM/yyyy");
		}

		// Recoge datos cliente:
		if (cli != null) {
			cliente = cli.getCodigo() + " " + cli.getRazonSocial();
			// The trade name is appended when either the company header or the ruled lines are
			// enabled.
			if (getAplicacion().getImprimirCabecera() || (getAplicacion().getImprimirRallas()))
				cliente = cliente.concat(" ").concat(cli.getNombreComercial());
			direccion = cli.getVia();
			poblacion = cli.getCodigoPostal() + " " + this.pedido.getCliente().getPoblacion();
			cif = cli.getCif();
		}

		// Recoge datos vendedor:
		if (this.pedido.getVendedor() != null)
			vendedor = this.pedido.getVendedor().getCodigo() + " " + this.pedido.getVendedor().getNombre();

		// Prepara los datos:
		cy = isPCLPrinter() ? TOP_CABECERA_PCL : TOP_CABECERA_EPSON;
		int ec = isPCLPrinter() ? X_ETI_DATOS_EMPRESA_PCL : X_ETI_DATOS_EMPRESA_EPSON;

		if (getAplicacion().getImprimirCabecera()){
			// Datos de la empresa:
			write(buffer, ec, cy-(isPCLPrinter() ? 8 : 9), getEmpresa().getNombreComercial());
			write(buffer, ec, cy-7, getEmpresa().getRazonSocial());
			write(buffer, ec, cy-6, getEmpresa().getVia());
			write(buffer, ec, cy-5, getEmpresa().getCodigoPostal() + " - " + getEmpresa().getPoblacion());
			write(buffer, ec, cy-4, getEmpresa().getProvincia());
			write(buffer, ec, cy-3, "NIF  : " + getEmpresa().getCif());
			// The "FAX :" label appears only when the fax is non-empty.
			write(buffer, ec, cy-2, "TELF.: " + getEmpresa().getTelefono() + (getEmpresa().getFax().length() > 0 ? " FAX : " : "") + getEmpresa().getFax());
			// The "Email:" label appears only when the vendor e-mail is non-empty.
			write(buffer, ec, cy-1, (this.getVendedor().getEmail().length() > 0 ? "Email: " : "") + this.getVendedor().getEmail());
		}

		String label;

		// Etiquetas del pedido:
		label = valorarPedido() ? "pedido" : "albaran";
		write(buffer, X_ETI_CABECERA, cy, "No de "+label+":");
		write(buffer, X_ETI_CABECERA, cy+1, "Fecha de "+label+":");

		// Etiquetas de cliente y vendedor:
		write(buffer, X_ETI_CABECERA, cy+2, "Cliente:");
		write(buffer, X_ETI_CABECERA, cy+3, "Direccion:");
		write(buffer, X_ETI_CABECERA, cy+4, "Poblacion:");
		write(buffer, X_ETI_CABECERA, cy+5, "NIF:");
		write(buffer, X_ETI_CABECERA, cy+6, "Vendedor:");

		// Contenidos del pedido:
		write(buffer, X_DATO_CABECERA, cy,   numero, 60);
		write(buffer, X_DATO_CABECERA, cy+1, fecha, 60);

		// Contenidos de cliente y vendedor:
		write(buffer, X_DATO_CABECERA,  cy+2, cliente, 60);
		write(buffer, X_DATO_CABECERA,  cy+3, direccion, 60);
		write(buffer, X_DATO_CABECERA,  cy+4, poblacion, 60);
		write(buffer, X_DATO_CABECERA,  cy+5, cif, 60);
		write(buffer, X_DATO_CABECERA,  cy+6, vendedor, 60);

		// Ralla i encabezado:
		if (getAplicacion().getImprimirRallas()) {
			// The column header takes rows 16 to 18 on PCL and 18 to 20 on Epson, just above the
			// first item rows 19 and 21.
			if (isPCLPrinter()) {
				write(buffer, 7,        16, StringFormater.space(73).replace(' ', '='));
				write(buffer, 7,        17, "COD.", 7);
				write(buffer, 15,       17, "DESCRIPCION", 27);
				write(buffer, 42,       17, "CANTIDAD", 10);
				write(buffer, 55,       17, "PRECIO", 9);
				write(buffer, 68,       17, "TOTAL", 12);
				write(buffer, 7,        18, StringFormater.space(73).replace(' ', '='));
			}
			else {
				write(buffer, 0,        18, StringFormater.space(84).replace(' ', '='));
				write(buffer, 0,        19, "COD.", 7);
				write(buffer, 9,        19, "DESCRIPCION", 27);
				write(buffer, 40,       19, "CANTIDAD", 10);
				write(buffer, 61,       19, "PRECIO", 9);
				write(buffer, 75,       19, "TOTAL", 12);
				write(buffer, 0,        20, StringFormater.space(84).replace(' ', '='));
			}
		}
	}

	/**
	 * Si hay que valorar el pedido o no.
	 *
	 * @return si valorar el pedido.
	 */
	private boolean valorarPedido() {
		// Also decides the wording: a priced document is labelled pedido and an unpriced one
		// albaran.
		return this.pedido == null || this.pedido.getMaquina() == null; // Sin precios cuando hay maquina asociada.
	}

	/**
	 * Genera texto para una linea de pedido dentro de buffer.
	 *
	 * @param buffer a escribir.
	 * @param lp linea de pedido a imprimir.
	 * @param t desplazamiento de la linea respecto al inicio de las lineas.
	 */
	private void prepararLinea(StringBuffer[] buffer, LineaPedido lp, int t) {

		Articulo art = lp.getArticulo();
		// A line without an article prints a blank code.
		String codigo = art == null ? "" : art.getCodigo();

		// Prepara datos:
		if (isPCLPrinter()){
			write(buffer, 7,  t+TOP_ITEMS_PCL, codigo, 7);
			write(buffer, 15, t+TOP_ITEMS_PCL, lp.getDescripcionPublica(), 27);
			// Quantity, price and total go on the item row only without a discount; with a
			// discount they move to the second row, where an unpriced line shows the quantity.
			if (lp.getDescuento().doubleValue() == 0.0) {
				write(buffer, 42, t+TOP_ITEMS_PCL, lp.getCantidad().doubleValue(), 10);
				if (valorarPedido()){
					write(buffer, 55,  t+TOP_ITEMS_PCL, lp.getPrecio().doubleValue(), 2, 9);
					write(buffer, 68,  t+TOP_ITEMS_PCL, lp.getTotalLinea().doubleValue(), 2, 12);
				}
			}
		}
		else {
			write(buffer, 0, t+TOP_ITEMS_EPSON, codigo, 7);
			write(buffer, 9, t+TOP_ITEMS_EPSON, lp.getDescripcionPublica(), 27);
			if (lp.getDescuento().doubleValue() == 0.0) {
				write(buffer, 39, t+TOP_ITEMS_EPSON, lp.getCantidad().doubleValue(), 10);
				if (valorarPedido()){
					write(buffer, 59, t+TOP_ITEMS_EPSON, lp.getPrecio().doubleValue(), 2, 9);
					write(buffer, 72, t+TOP_ITEMS_EPSON, lp.getTotalLinea().doubleValue(), 2, 12);
				}
			}
		}

		// Descuento:
		if (lp.getDescuento().doubleValue() != 0.0){

			// Prepara la descripcion del descuento:
			String descuento = "Descuento " + StringFormater.format(lp.getDescuento(), "##.##") + "%";

			if (isPCLPrinter()){
				write(buffer, 15, t+TOP_ITEMS_PCL+1, descuento, 27);
				write(buffer, 42, t+TOP_ITEMS_PCL+1, lp.getCantidad().doubleValue(), 10);
				if (valorarPedido()){
					write(buffer, 55, t+TOP_ITEMS_PCL+1, lp.getPrecio().doubleValue(), 2, 9);
					write(buffer, 68, t+TOP_ITEMS_PCL+1, lp.getTotalLinea().doubleValue(), 2, 12);
				}
			}
			else {
				write(buffer, 9,  t+TOP_ITEMS_EPSON+1, descuento, 27);
				write(buffer, 39, t+TOP_ITEMS_EPSON+1, lp.getCantidad().doubleValue(), 10);
				if (valorarPedido()){
					write(buffer, 59, t+TOP_ITEMS_EPSON+1, lp.getPrecio().doubleValue(), 2, 9);
					write(buffer, 72, t+TOP_ITEMS_EPSON+1, lp.getTotalLinea().doubleValue(), 2, 12);
				}
			}
		}
	}

	/**
	 * Prepara texto de totales.
	 *
	 * @param buffer
	 */
	private void prepararTotales(StringBuffer[] buffer) {
		int t;

		if (valorarPedido()) {
			// Prepara encabezado:
			if (getAplicacion().getImprimirRallas()){
				// The totals header sits four to two rows above the base row: rows 34 to 36 on PCL
				// and 36 to 38 on Epson.
				t = isPCLPrinter() ? TOP_TOTALES_LINEA_PCL : TOP_TOTALES_LINEA_EPSON;
				if (isPCLPrinter()){
					write(buffer, 7,  t - 4, StringFormater.space(73).replace(' ', '='));
					write(buffer, 7,  t - 3, "Base Imponible", 14);
					write(buffer, 33, t - 3, "Total Iva", 10);
					write(buffer, 52, t - 3, "Total R.E.", 15);
					write(buffer, 69, t - 3, "TOTAL", 15);
					write(buffer, 7,  t - 2, StringFormater.space(73).replace(' ', '-'));
				}
				else {
					write(buffer, 0,  t - 4, StringFormater.space(84).replace(' ', '='));
					write(buffer, 0,  t - 3, "Base Imponible", 14);
					write(buffer, 29, t - 3, "Total Iva", 10);
					write(buffer, 49, t - 3, "Total R.E.", 15);
					write(buffer, 75, t - 3, "TOTAL", 15);
					write(buffer, 0,  t - 2, StringFormater.space(84).replace(' ', '-'));
				}
			}

			// Recorre las lineas:
			Iterator<Base> it = this.pedido.getBases().iterator();
			// Always writes three total rows at offsets -1, 0 and +1 from the base row. On PCL
			// that is rows 37 to 39, on Epson 39 to 41. Only the first three bases are shown;
			// missing ones are passed as zeros.
			for( int i=-1; i<2; i++) { // Genera siempre 3 lineas de totales
				if (it.hasNext()) {
					Base base = it.next();
					prepararLineaTotal(buffer, base.getBase(), base.getPorcentajeIva(), base.getTotalIva(), base.getPorcentajeRecargoEquivalencia(), base.getTotalRecargoEquivalencia(), i);
				}
				else
					prepararLineaTotal(buffer, 0.0, 0.0, 0.0, 0.0, 0.0, i);
			}
			// Pone total:
			t = isPCLPrinter() ? TOP_TOTALES_PCL : TOP_TOTALES_EPSON;
			// The grand total goes in column 65 for both printer types; only its row and the rule
			// width differ.
			if (isPCLPrinter()){
				write(buffer, 65, t, this.pedido.getTotal().doubleValue(), 2,  15);
				if (getAplicacion().getImprimirRallas()){
					write(buffer, 7, t+1, StringFormater.space(73).replace(' ', '='));
				}
			}
			else {
				write(buffer, 65, t, this.pedido.getTotal().doubleValue(), 2,  15);
				if (getAplicacion().getImprimirRallas()){
					write(buffer, 0, t+1, StringFormater.space(84).replace(' ', '='));
				}
			}

		}
		else {

			// Prepara encabezado:
			if (getAplicacion().getImprimirRallas()){
				t = isPCLPrinter() ? TOP_TOTALES_LINEA_PCL : TOP_TOTALES_LINEA_EPSON;
				if (isPCLPrinter()){
					write(buffer, 7,  t - 4, StringFormater.space(73).replace(' ', '='));
					write(buffer, 7,  t - 3, "Conforme Cliente", 14);
				}
				else {
					write(buffer, 0,  t - 4, StringFormater.space(84).replace(' ', '='));
					write(buffer, 0,  t - 3, "Conforme Cliente", 14);
					write(buffer, 0,  t - 2, StringFormater.space(84).replace(' ', '-'));
				}
			}
		}
	}

	/**
	 * Genera una linea de totales, una por tipo diferente de impuesto.
	 *
	 * @param buffer
	 * @param base
	 * @param ponIva
	 * @param iva
	 * @param ponRe
	 * @param re
	 * @param linea
	 */
	private void prepararLineaTotal( StringBuffer[] buffer, double base, double ponIva, double iva, double ponRe, double re, int linea) {
		// For example, base 100.00 + VAT 21.00 + RE 5.20 = 126.20.
		double total = base + iva + re;
		int r;
		// A zero base prints nothing, so the padding rows from prepararTotales stay blank.
		if (base != 0.0) {
			r = isPCLPrinter() ? TOP_TOTALES_LINEA_PCL : TOP_TOTALES_LINEA_EPSON;
			if (isPCLPrinter()){
				write(buffer, 9, r+linea, base, 2, 11);
				write(buffer, 27, r+linea, ponIva, 2,  5);
				write(buffer, 33, r+linea, "%", 1);
				write(buffer, 35, r+linea, iva, 2, 7);
				// The equivalence surcharge columns are filled only when the surcharge is
				// non-zero.
				if (re != 0.0){
					write(buffer, 46, r+linea, ponRe, 2,  5);
					write(buffer, 52, r+linea, re, 2,  5);
				}
				write(buffer, 65, r+linea, total, 2, 15);
			}
			else {
				write(buffer, 3,  r+linea, base, 2, 11);
				write(buffer, 21, r+linea, ponIva, 2,  5);
				write(buffer, 27, r+linea, "%", 1);
				write(buffer, 29, r+linea, iva, 2, 7);
				if (re != 0.0){
					write(buffer, 43, r+linea, ponRe, 2,  5);
					write(buffer, 49, r+linea, re, 2,  5);
				}
				write(buffer, 65, r+linea, total, 2, 15);
			}
		}
	}

	private void prepararTipoPedido(StringBuffer[] buffer, String tipoPedido) {
		// Escribe el tipo de pedido al pie de la hoja:
		if (isPCLPrinter())
			write(buffer, 7, TOP_TIPO_PED_PCL, tipoPedido, 40);
		else
			write(buffer, 1, TOP_TIPO_PED_EPSON, tipoPedido, 40);
	}

	/**
	 * The banner is written into the shared sheets, so it must be set right before each
	 * super.toString call. The vendor banner overwrites the client one on the same sheets.
	 */
	private void prepararHojasTipoPedido( String tipoPedido ) {
		int i;

		for( i=0; i<this.vctHojas.size(); i++) {
			StringBuffer [] hoja = this.vctHojas.get(i);
			prepararTipoPedido(hoja, tipoPedido);
		}
	}

	public String toString(String tipoImpr) {
		StringBuffer buffer = new StringBuffer();

		if (this.pedido != null) {
			String tipoPedido = valorarPedido() ? "PEDIDO" : "ALBARÁN";

			// selected needs at least two entries. If neither is set, the result is an empty
			// string.
			if (this.selected[0]){
				// Centred to 40 characters, matching the width used by prepararTipoPedido.
				prepararHojasTipoPedido(StringFormater.alignCenter("* * *  " + tipoPedido + " PARA EL CLIENTE  * * *", 40));
				buffer.append(super.toString(tipoImpr));
			}

			if (this.selected[1]){
				prepararHojasTipoPedido(StringFormater.alignCenter("* * *  " + tipoPedido + " PARA EL VENDEDOR  * * *", 40));
				buffer.append(super.toString(tipoImpr));
			}
		}
		return buffer.toString();
	}

	/**
	 * Empresa.
	 *
	 * @return
	 */
	protected Empresa getEmpresa() {
		return getVendedor().getEmpresa();
	}

	/**
	 * Trae el vendedor.
	 *
	 * @return
	 */
	protected Vendedor getVendedor() {
		return this.pedido.getVendedor();
	}


	/**
	 * Por comodidad.
	 *
	 * @return
	 */
	protected Aplicacion getAplicacion() {
		// Requires the order, its vendor and the vendor's company to be set; every layout choice
		// depends on this.
		return this.pedido.getVendedor().getEmpresa().getAplicacion();
	}

	/**
	 * Id impresora.
	 *
	 * @return true si la impresora es PCL
	 */
	protected boolean isPCLPrinter() {
		// The comparison is case-sensitive. Any value other than "PCL" uses the Epson layout, and
		// a null type would throw.
		return getAplicacion().getTipoImpresora().equals("PCL");
	}
}
