/*
 * Describes how repairs are stored and shown. It gives the entity name "reparacion" for workspace
 * queries, binds the Reparacion class, its raw XML resource and its XML reader, and registers the
 * fields that match Reparacion's setters.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.util.Date;

public class ReparacionMapping extends EntityMapping {

	public ReparacionMapping() {
		super();
		this.name = "Reparación";
		this.plural = "Reparaciones";
		this.entityName = "reparacion";
		// Lists the newest first by date, then by number within the same date.
		this.defaultOrder = "fecha desc, numero desc";
		this.entityClass = Reparacion.class;
		this.idXMLResource = R.raw.reparacion;
		
		this.entityXmlReader = new EntityXmlReader("reparacion", "reparaciones", "reparacion"); 

		add(new Property("serie", "Serie", String.class, 8, true, true));
		add(new Property("numero", "Número", Integer.class, 10, true, false));
		add(new Property("fecha", "Fecha", Date.class, 10, false, true));
		// These are the two free-text fields of a repair. The property names match setDescripcion
		// and setTrabajoRealizado on Reparacion.
		add(new Property("descripcion", "Descripción", String.class, 80, false, false));
		add(new Property("trabajoRealizado", "Trabajo Realizado", String.class, 80, false, false));
        add(new Property("cliente", "Cliente", Cliente.class, 8, false, true));
        add(new Property("vendedor", "Vendedor", Vendedor.class, 8, false, true));
		add(new Property("maquina", "Máquina", Maquina.class, 8, false, false));
		// There is no invoice property here, because Reparacion has no invoice link, only a
		// settlement.
		add(new Property("liquidacion", "Liquidación", Liquidacion.class, 8, false, false));
		add(new Property("total", "Total", Double.class, 8, false, false, false));
	}

}
