/*
 * Declares how Maquina is persisted and shown: display names, entity name "maquina", ordering by
 * codigo, the Maquina class, a raw XML resource, and the list of properties with label, type and
 * size. Each property matches a getter/setter pair in Maquina. The constructor sets everything.
 */
package info.jalvorix.autoventa.persist.guia;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.misc.Marca;
import info.jalvorix.autoventa.persist.misc.TipoMaquina;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.xml.EntityXmlReader;

public class MaquinaMapping extends EntityMapping {

	public MaquinaMapping(){
		super();
		this.name = "Máquina";
		this.plural = "Máquinas";
		this.entityName = "maquina";
		this.defaultOrder = "codigo";
		this.entityClass = Maquina.class;
		this.idXMLResource = R.raw.maquina;
		this.entityXmlReader = new EntityXmlReader("maquina", "maquinas", "maquina");
		// codigo is the only property here whose first flag is true.
		this.add(new Property("codigo", "Código", String.class, 8, true, true));
		this.add(new Property("cliente", "Cliente", Cliente.class, 8, false, false));
		// tipoMaquina, numeroSerie and numeroMaquina have the second flag set to true, while
		// cliente and marca do not.
		this.add(new Property("tipoMaquina", "Tipo", TipoMaquina.class, 20, false, true));
		this.add(new Property("marca", "Marca", Marca.class, 20, false, false));
		this.add(new Property("modelo", "Modelo", String.class, 20, false, false));
		this.add(new Property("numeroSerie", "Número de Serie", String.class, 20, false, true));
		this.add(new Property("numeroMaquina", "Número de Máquina", String.class, 20, false, true));
		this.add(new Property("numeroContrato", "Número de Contrato", String.class, 20, false, false));
		// The articulo reference gets size 8 here, while UltimaVentaMapping gives it 30.
		this.add(new Property("articulo", "Artículo", Articulo.class, 8, false, false));
		this.add(new Property("propia", "Propia", Boolean.class, 8, false, false));
		// A size of 10 matches the number of digits in a positive Java int.
		this.add(new Property("ultimaLectura", "Última Lectura", Integer.class, 10, false, false));
		this.add(new Property("liquidacion", "Liquidación", Liquidacion.class, 8, false, false));
	}
}
