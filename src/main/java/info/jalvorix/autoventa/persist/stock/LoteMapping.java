package info.jalvorix.autoventa.persist.stock;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.util.Date;

/**
 * LoteMapping.
 * 
 */
public class LoteMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public LoteMapping() {
		super();
		name = "Lote";
		plural = "Lotes";
		entityName = "lote";
		// The lot pickers list an articulo's lots in this order.
		defaultOrder = "orden, caducidad";
		entityClass = Lote.class;
		idXMLResource = R.raw.lote;
		entityXmlReader = new EntityXmlReader(
				"lote", "lotes", "lote");
		add(new Property("articulo", "Artículo", 
				Articulo.class, 15, false, true));
		add(new Property("lote", "Lote", 
				String.class, 20, false, true));
		add(new Property("orden", "Orden", 
				Integer.class, 5, false, false));
		add(new Property("caducidad", "Caducidad", 
				Date.class, 10, false, false));
		// Lots are never looked up by key, so the id identifies them.
		getProperty("id").setPublicKey(true);
	}
}
