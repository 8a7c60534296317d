/*
 * Describes the marca entity to the persistence layer: its display names, its stored name, listing
 * by descripcion, the Marca class to build, its XML resource and reader, and its two String
 * properties.
 */
package info.jalvorix.autoventa.persist.misc;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * MarcaMapping.
 * 
 */
public class MarcaMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public MarcaMapping() {
		super();
		name = "Marca";
		plural = "Marcas";
		entityName = "marca";
		defaultOrder = "descripcion";
		entityClass = Marca.class;
		idXMLResource = R.raw.marca;
		entityXmlReader = new EntityXmlReader(
				"marca", "marcas", "marca");
		// codigo, at most 8 characters, is the only property here with both flags true.
		add(new Property("codigo", "Código", 
				String.class, 8, true, true));
		add(new Property("descripcion", "Descripción", 
				String.class, 30, false, false));
	}
}
