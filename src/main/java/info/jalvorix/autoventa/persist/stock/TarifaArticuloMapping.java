/*
 * Maps tarifaarticulo rows, listed by articulo and then by ascending cantidad, so an articulo's
 * tramos sit together in rising order. articulo and cantidad carry the second flag. Because
 * several tramos share one articulo, the id is made the public key, as in TarifaMapping and
 * LoteMapping.
 */
package info.jalvorix.autoventa.persist.stock;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * TarifaArticuloMapping.
 * 
 */
public class TarifaArticuloMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public TarifaArticuloMapping() {
		super();
		name = "Tarifa Artículo";
		plural = "Tarifas Artículos";
		entityName = "tarifaarticulo";
		defaultOrder = "id_articulo, cantidad";
		entityClass = TarifaArticulo.class;
		idXMLResource = R.raw.tarifaarticulo;
		entityXmlReader = new EntityXmlReader(
				"tarifaarticulo", "tarifasarticulos", "tarifaarticulo");
		add(new Property("articulo", "Artículo", 
				Articulo.class, 15, false, true));
		add(new Property("cantidad", "Cantidad", 
				Double.class, 9, false, true));
		add(new Property("precio", "Precio", 
				Double.class, 9, false, false));
		add(new Property("descuento", "Descuento", 
				Double.class, 5, false, false));
		getProperty("id").setPublicKey(true);
	}
}
