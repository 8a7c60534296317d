/*
 * Lays out a billing report grouped by client across printer pages: for each client a name row,
 * one row per invoice, and a subtotal, then a grand total at the end. All the methods share one
 * row cursor, coordy. The page header resets it to 2 and leaves it at 11, and every writer moves
 * it down. A new page is started before a client once the cursor passes 28, and before an invoice
 * or the final total once it passes 30.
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
import java.util.Iterator;
import java.util.List;

public class FacturacionPorClienteDocument extends PrinterDocument {

	private int coordy = 0;
	private Vendedor vendedor;
	private List<Entity> clientes;

	public FacturacionPorClienteDocument(Vendedor vendedor, List<Entity> clientes) {
		super();
		this.vendedor = vendedor;
		this.clientes = clientes;
	}

	@Override
	public void prepare() {
		prepararFacturas();
	}
	
	private void prepararFacturas() {
		addHoja();
		coordy = 0;
		Acumulador totalFactura = new Acumulador(2);
		prepararCabeceraFacturas();
		for (Iterator<Entity> iterator = clientes.iterator(); iterator.hasNext();) {
			Acumulador tp = new Acumulador(2);
			Cliente cliente=(Cliente)iterator.next();
			// A client uses a blank row plus its own row, so the threshold is lower than for
			// invoices. On a fresh page starting at 11, the blank row is 12 and the client prints
			// at 13, leaving the cursor at 14.
			if (coordy > 28) {
				addHoja();
				prepararCabeceraFacturas();
			} 
			coordy ++;
			prepararCliente (coordy++, cliente);
			for (Iterator<Entity> itFacturas = cliente.getFacturas().iterator(); itFacturas.hasNext();) {
				Factura factura = (Factura) itFacturas.next();
				// After a page break the invoice goes straight onto row 11, left by the header.
				// Otherwise the cursor first steps one row down, because the previous invoice did
				// not advance it.
				if (coordy > 30) {
					addHoja();
					prepararCabeceraFacturas();
				} else {
					coordy ++;
				}
				prepararFactura (coordy, factura);
				tp.add(factura.getTotal());
			}
			prepararPieFacturas (tp.getAcumulado(), false);
			totalFactura.add(tp.getAcumulado());
		}
		if (coordy > 30) {
			addHoja();
			prepararCabeceraFacturas();
		} 
		// An empty client list, or totals that sum to zero, prints no grand-total block.
		if (totalFactura.getAcumulado().doubleValue()!=0) {
			prepararPieFacturas (totalFactura.getAcumulado(), true);
		}
	}
	
	/**
	 * Starts one blank row below the cursor. The rule sits on the first row and the amount on the
	 * next. For the final total, the label shares the amount's row and a second rule closes the
	 * block.
	 */
	public void prepararPieFacturas (double totalFacturacion, boolean totalFinal) {
		coordy++;
		write(getHojaActual(), 67, coordy++, "==========");
		if (totalFinal) {
			write(getHojaActual(), 57, coordy, "TOTAL ...");
		}
		write(getHojaActual(), 67, coordy++, StringFormater.alignRight(StringFormater.format(totalFacturacion, "###,###.##"),10), 10);
		if (totalFinal) {			
			write(getHojaActual(), 67, coordy++, "==========");
		}
		
	}
	
	/**
	 * Fields sit side by side: the code starts at column 7 with width 4, so it ends where the
	 * business name begins at 11.
	 */
	private void prepararCliente(int ypos, Cliente cliente) {
		write(getHojaActual(), 7, ypos, cliente.getCodigo(), 4);
		write(getHojaActual(), 11, ypos, cliente.getRazonSocial(), 30);
		write(getHojaActual(), 41, ypos, cliente.getNombreComercial(), 30);
	}
	
	private void prepararFactura (int ypos, Factura fact) {
		write(getHojaActual(), 23, ypos, fact.getSerie() + "-"+ fact.getNumero(),12);
		write(getHojaActual(), 35, ypos, StringFormater.format(fact.getFecha(), "dd/MM/yyyy"));
		write(getHojaActual(), 47, ypos, StringFormater.alignRight(StringFormater.format(fact.getBaseImponible(), "##,###.##"),9));
		write(getHojaActual(), 57, ypos, StringFormater.alignRight(StringFormater.format(fact.getTotalImpuestos(), "##,###.##"),9));
		write(getHojaActual(), 67, ypos, StringFormater.alignRight(StringFormater.format(fact.getTotal(), "###,###.##"),10));
	}
	
	private void prepararCabeceraFacturas() {
		coordy = 2;
		write (getHojaActual(),7, coordy++, vendedor.getEmpresa().getRazonSocial());
		write (getHojaActual(),7, coordy++, vendedor.getNombre());
		// The printed date is the current date when the page is prepared, not any invoice date.
		write (getHojaActual(),7, coordy++, "Fecha : "+StringFormater.format(new Date(), "dd/MM/yyyy"));
		coordy++;
		write(getHojaActual(), 26, coordy++, "*** FACTURAS ***");
		coordy++;
		write(getHojaActual(), 23, coordy++, "  NUMERO                 BASE      TOTAL       TOTAL");
		write(getHojaActual(), 23, coordy++, "  FACTURA      FECHA   IMPONIBLE  IVA/R.EQ.   FACTURA");
		write(getHojaActual(), 23, coordy++, "=========== ========== ========== ========= ==========");
	}
}
