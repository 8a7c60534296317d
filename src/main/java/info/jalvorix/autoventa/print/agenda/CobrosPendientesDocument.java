/*
 * Prints a salesperson's unpaid invoices, grouped by client, with a subtotal for each client and a
 * grand total at the end. prepare calls prepararFacturas, which walks the client list and writes
 * one row per pending invoice through prepararFactura. When the row cursor passes 30, it starts a
 * new page and repeats the header. The field coordy is the shared row cursor: the header sets it,
 * and each writer moves it down.
 */
package info.jalvorix.autoventa.print.agenda;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.print.PrinterDocument;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Date;
import java.util.List;

/**
 * Documento que imprime cobros pendientes agrupados por cliente.
 */
public class CobrosPendientesDocument extends PrinterDocument {

	/**
	 * Current row on the current page; after prepararCabeceraFacturas it is 11, the row just below
	 * the column headings.
	 */
	private int coordy = 0;

	private Vendedor vendedor;
	
	private List<Entity> clientes;
	
	public CobrosPendientesDocument(Vendedor vendedor, List<Entity> clientes) {
		this.vendedor = vendedor;
		this.clientes = clientes;
	}
	
	@Override
	public void prepare() {
		prepararFacturas();
	}

	private void prepararFacturas(){
		addHoja();
		coordy = 0;
		
		// Grand total, built from the per-client subtotals rather than from the invoices directly.
		Acumulador totalPendiente = new Acumulador(2);
		
		prepararCabeceraFacturas();
		
		boolean imprimirCliente;
		for (Entity pvcliente : clientes) {
			// The client code and name are printed only on that client's first pending invoice
			// row.
			imprimirCliente=true;
			Acumulador tp = new Acumulador(2);
			Cliente cliente = (Cliente) pvcliente;
			for (Entity entity : cliente.getFacturas()) {
				Factura factura = (Factura) entity;
				if(factura.isPendiente()) {
					tp.add(factura.getTotalPendiente());
					// While the cursor is at most 30, each row goes one line lower, so the first
					// page's first row lands on 12. Past 30, a new page is added and its header
					// leaves the cursor at 11, where the row is written.
					if(coordy>30){
						addHoja();
						prepararCabeceraFacturas();
					}else {
						coordy += 1;
					}
					prepararFactura(coordy, factura, imprimirCliente);
					imprimirCliente = false;
				}
			}
			// Clients whose pending amounts sum to zero get no subtotal footer.
			if(tp.getAcumulado()!=0){
				prepararPieFacturas(tp.getAcumulado(), false);
				totalPendiente.add(tp.getAcumulado());
			}
		}
		
		// Starts a new page if the last rows filled the page, so the grand total is not pushed
		// past row 30.
		if(coordy>30){
			addHoja();
			prepararCabeceraFacturas();
		}
		
		if(totalPendiente.getAcumulado()!=0) {
			prepararPieFacturas(totalPendiente.getAcumulado(),true);
		}
	}

	/**
	 * Skips a line, then writes a rule and the amount in the amount column. The grand total also
	 * gets a "TOTAL ..." label and a closing rule. Leaves coordy on the row after the last one
	 * written.
	 */
	public void prepararPieFacturas(double totalPendiente, boolean totalFinal){
		coordy += 1;
		write(getHojaActual(), 67, coordy++, "==========");
		if (totalFinal) {
			write(getHojaActual(), 57, coordy, "TOTAL ...");
		}
		// Right-aligned to width 10 so it lines up with the invoice amounts written at column 67.
		write(getHojaActual(), 67, coordy++, StringFormater.alignRight(StringFormater.format(totalPendiente, "###,###.##"), 10), 10);
		if (totalFinal) {
			write(getHojaActual(), 67, coordy++, "==========");			
		}
	}
	
	private void prepararFactura(int ypos, Factura fact, boolean imprimirCliente) {
		Cliente cliente = fact.getCliente();
		if (imprimirCliente) {
			write(getHojaActual(), 7, ypos, cliente.getCodigo(),5);
			write(getHojaActual(), 13, ypos, cliente.getRazonSocial(),30);
		}
		write(getHojaActual(), 44, ypos, fact.getSerie()
				+ "-" + fact.getNumero(),12);
		write(getHojaActual(), 56, ypos, StringFormater.format(fact.getFecha(), "dd/MM/yyyy"));
		write(getHojaActual(), 67, ypos, StringFormater.alignRight(StringFormater.format(fact.getTotalPendiente(), "###,###.##"), 10));
	}
	
	private void prepararCabeceraFacturas() {
		// Each page's header restarts at row 2, replacing the cursor value left by any earlier
		// rows.
		coordy = 2;
		
		// cabecera empresa
		write(getHojaActual(), 7, coordy++, vendedor.getEmpresa().getRazonSocial());
		write(getHojaActual(), 7, coordy++, vendedor.getNombre());
		write(getHojaActual(), 7, coordy++, "Fecha : "+StringFormater.format(new Date(), "dd/MM/yyyy"));
		
		coordy += 1;
		write(getHojaActual(), 26, coordy++, "*** FACTURAS PENDIENTES ***");
		coordy += 1;

		write(getHojaActual(), 7, coordy++, " COD.             RAZON                NUMERO                  TOTAL");
		write(getHojaActual(), 7, coordy++, "CLIEN             SOCIAL               FACTURA      FECHA    PENDIENTE");
		write(getHojaActual(), 7, coordy++, "===== ============================== =========== ========== ==========");
	}
}
