/*
 * Describes the ruta entity: display names, stored name, the Ruta class and its XML resource and
 * reader. Unlike Marca and TipoMaquina, routes are listed by codigo rather than by descripcion.
 */
package info.jalvorix.autoventa.persist.misc;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * RutaMapping.
 * 
 */
public class RutaMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public RutaMapping() {
		super();
		name = "Ruta";
		plural = "Rutas";
		entityName = "ruta";
		defaultOrder = "codigo";
		entityClass = Ruta.class;
		idXMLResource = R.raw.ruta;
		entityXmlReader = new EntityXmlReader(
				"ruta", "rutas", "ruta");
		// codigo is the only property here with both flags true.
		add(new Property("codigo", "Código", 
				String.class, 8, true, true));
		add(new Property("descripcion", "Descripción", 
				String.class, 30, false, false));
	}
}
