/*
 * Describes the tipomaquina entity: display names, stored name, listing by descripcion, the
 * TipoMaquina class, and its XML resource and reader.
 */
package info.jalvorix.autoventa.persist.misc;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * TipoMaquinaMapping.
 * 
 */
public class TipoMaquinaMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public TipoMaquinaMapping() {
		super();
		name = "Tipo de Máquina";
		plural = "Tipos de Máquina";
		entityName = "tipomaquina";
		defaultOrder = "descripcion";
		entityClass = TipoMaquina.class;
		idXMLResource = R.raw.tipomaquina;
		// The plural element name "tiposmaquina" differs from the entity name, unlike the other
		// readers, which add an "s".
		entityXmlReader = new EntityXmlReader(
				"tipomaquina", "tiposmaquina", "tipomaquina");
		add(new Property("codigo", "Código", 
				String.class, 8, true, true));
		add(new Property("descripcion", "Descripción", 
				String.class, 30, false, false));
	}
}
