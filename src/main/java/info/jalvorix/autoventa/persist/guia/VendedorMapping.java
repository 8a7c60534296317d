/*
 * Declares how Vendedor is persisted and shown: display names, entity name "vendedor", ordering by
 * nombre, the Vendedor class, a raw XML resource, and the list of properties with label, type and
 * size. Each property matches a getter/setter pair in Vendedor. The constructor sets everything.
 */
package info.jalvorix.autoventa.persist.guia;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.util.Date;

public class VendedorMapping extends EntityMapping {

	public VendedorMapping(){
		super();
		this.name = "Vendedor";
		this.plural = "Vendedores";
		this.entityName = "vendedor";
		this.defaultOrder = "nombre";
		this.entityClass = Vendedor.class;
		this.idXMLResource = R.raw.vendedor;
		this.entityXmlReader = new EntityXmlReader("vendedor", "vendedores", "vendedor");
		// codigo is the only property here whose first flag is true. nombre has just the second
		// flag set.
		this.add(new Property("codigo", "Código", String.class, 8, true, true));
		this.add(new Property("nombre", "Nombre", String.class, 40, false, true));
		// varchar(30) since DATABASE_VERSION_EMAIL.
		this.add(new Property("email", "Email", String.class, 30, false, false));
		this.add(new Property("serie", "Serie", String.class, 8, false, false));
		this.add(new Property("numeroFactura", "Número Factura", Integer.class, 10, false, false));
		// The property is named numeroPedido, but its label shows it as "Número Albarán".
		this.add(new Property("numeroPedido", "Número Albarán", Integer.class, 10, false, false));
		this.add(new Property("numeroObsequio", "Número Obsequio", Integer.class, 10, false, false));
		this.add(new Property("numeroReparacion", "Número Reparación", Integer.class, 10, false, false));
		// A size of 8 equals the size of Cliente's codigo, so the codes handed out through
		// nextCliente fit the client code column.
		this.add(new Property("ultimoCliente", "Próximo Cliente", String.class, 8, false, false));
		// The empresa reference gets size 30.
		this.add(new Property("empresa", "Empresa", Empresa.class, 30, false, false));
		this.add(new Property("totalPendiente", "Total Pendiente", Double.class, 10, false, false));
		this.add(new Property("saldoCaja", "Saldo Caja", Double.class, 10, false, false));
		// A size of 10 fits the "yyyy-MM-dd" date text.
		this.add(new Property("ultimaFecha", "Última Fecha", Date.class, 10, false, false));
	}
}
