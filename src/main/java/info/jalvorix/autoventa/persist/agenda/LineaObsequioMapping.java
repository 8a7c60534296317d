/*
 * Maps LineaObsequio to storage and XML under the name lineaobsequio, with just three properties:
 * the parent Obsequio, the Articulo and the quantity, each passed true as its last flag. Rows sort
 * by id, which is made the public key after the properties are added.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * LineaObsequioMapping.
 * 
 */
public class LineaObsequioMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public LineaObsequioMapping() {
		super();
		name = "Línea de Obsequio";
		plural = "Líneas de Obsequio";
		entityName = "lineaobsequio";
		// Lines keep the order in which they were added.
		defaultOrder = "id";
		entityClass = LineaObsequio.class;
		idXMLResource = R.raw.lineaobsequio;
		entityXmlReader = new EntityXmlReader(
				"lineaobsequio", "lineaobsequios", "lineaobsequio");
		add(new Property("obsequio", "Obsequio", 
				Obsequio.class, 8, false, true));
		add(new Property("articulo", "Artículo", 
				Articulo.class, 15, false, true));
		add(new Property("cantidad", "Cantidad", 
				Double.class, 9, false, true));
		getProperty("id").setPublicKey(true);
	}
}
