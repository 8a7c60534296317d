/*
 * Maps tarifa rows, one price per client and articulo, listed by client and then by articulo. The
 * client and articulo properties hold Cliente and Articulo references. The articulo width, 15,
 * equals the codigo width in ArticuloMapping.
 */
package info.jalvorix.autoventa.persist.stock;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * TarifaMapping: precios de artículos por cliente.
 * 
 */
public class TarifaMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public TarifaMapping() {
		super();
		name = "Tarifa";
		plural = "Tarifas";
		entityName = "tarifa";
		defaultOrder = "id_cliente, id_articulo";
		entityClass = Tarifa.class;
		idXMLResource = R.raw.tarifa;
		entityXmlReader = new EntityXmlReader(
				"tarifa", "tarifas", "tarifa");
		add(new Property("cliente", "Cliente", 
				Cliente.class, 8, false, true));
		add(new Property("articulo", "Artículo", 
				Articulo.class, 15, false, true));
		add(new Property("precio", "Precio", 
				Double.class, 9, false, false));
		// A client has many rows and an articulo appears for many clients, so neither reference
		// identifies a row alone; the id is made the public key.
		getProperty("id").setPublicKey(true);
	}
}
