/*
 * Registers FormaPago under entity name "formapago", with its display names, raw XML resource and
 * two String properties. Only codigo has its first flag set.
 */
package info.jalvorix.autoventa.persist.misc;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * FormaPagoMapping.
 * 
 */
public class FormaPagoMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public FormaPagoMapping() {
		super();
		name = "Forma de Pago";
		plural = "Formas de Pago";
		entityName = "formapago";
		// Sorted by descripcion rather than by codigo.
		defaultOrder = "descripcion";
		entityClass = FormaPago.class;
		idXMLResource = R.raw.formapago;
		entityXmlReader = new EntityXmlReader(
				"formapago", "formaspago", "formapago");
		// The code is limited to 5 characters, and both flags are true.
		add(new Property("codigo", "Código", 
				String.class, 5, true, true));
		// The description allows 30 characters, and both flags are false.
		add(new Property("descripcion", "Descripción", 
				String.class, 30, false, false));
	}
}
