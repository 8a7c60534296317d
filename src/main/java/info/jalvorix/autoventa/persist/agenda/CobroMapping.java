/*
 * Declares how Cobro is stored and read: its names, entity class, Android raw XML resource, XML
 * reader and the list of mapped properties with their labels and types.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.misc.FormaPago;
import info.jalvorix.autoventa.xml.EntityXmlReader;

public class CobroMapping extends EntityMapping {

	
	public CobroMapping(){
		super();
		this.name = "Cobro";
		this.plural = "Cobros";
		this.defaultOrder = "fecha";
		this.entityName = "cobro";
		this.entityClass = Cobro.class;
		// Replaces the "fecha" order set above, so lists sort by newest date and then by invoice
		// id descending.
		this.defaultOrder = "fecha desc, id_factura desc";
		this.idXMLResource = R.raw.cobro;
		this.entityXmlReader = new EntityXmlReader("cobro", "cobros", "cobro");
		this.add(new Property("fecha", "Fecha", java.util.Date.class, 10, false, true));
		this.add(new Property("importe", "Importe", Double.class, 9, false, false));
		this.add(new Property("formaPago", "Forma de Pago", FormaPago.class, 20, false, false));
		this.add(new Property("factura", "Factura", Factura.class, 10, false, true));
		this.add(new Property("liquidacion", "Liquidación", Liquidacion.class, 8, false, false));
		// Looks up the id property by name after the own properties are added and marks it as
		// public key.
		this.getProperty("id").setPublicKey(true);
	}
}
