package info.jalvorix.autoventa.persist.misc;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * PlantillaMapping.
 * 
 */
public class PlantillaMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public PlantillaMapping() {
		super();
		name = "Plantilla";
		plural = "Plantillas";
		entityName = "plantilla";
		// Rows keep the order in which they were added.
		defaultOrder = "id";
		entityClass = Plantilla.class;
		idXMLResource = R.raw.plantilla;
		entityXmlReader = new EntityXmlReader(
				"plantilla", "plantillas", "plantilla");
		add(new Property("codigo", "Código", 
				String.class, 15, false, false));
		add(new Property("descripcion", "Descripción", 
				String.class, 40, false, false));
		add(new Property("cantidad", "Cantidad", 
				Double.class, 9, false, false));
		add(new Property("precio", "Precio", 
				Double.class, 9, false, false));
		add(new Property("lote", "Lote", 
				String.class, 20, false, false));
		// The same articulo may appear in several rows, so the id identifies them.
		getProperty("id").setPublicKey(true);
	}
}
