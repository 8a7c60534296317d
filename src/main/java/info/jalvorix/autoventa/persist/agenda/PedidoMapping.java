/*
 * Describes how delivery notes are stored and shown. It gives the entity name "pedido" used in
 * workspace queries, binds it to the Pedido class, its raw XML resource and its XML reader, and
 * registers its fields.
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

public class PedidoMapping extends EntityMapping {
	
	public PedidoMapping() {
		super();
		this.name = "Albarán";
		this.plural = "Albaranes";
		this.entityName = "pedido";
		// Lists the newest first by date, then by number within the same date.
		this.defaultOrder = "fecha desc, numero desc";
		this.entityClass = Pedido.class;
		this.idXMLResource = R.raw.pedido;
		
		this.entityXmlReader = new EntityXmlReader("pedido", "pedidos", "pedido"); 

		// Each property name matches a getter and setter pair on Pedido. For entity-typed fields,
		// Pedido also takes a code string and resolves it through the workspace.
		add(new Property("serie", "Serie", String.class, 8, true, true));
		add(new Property("numero", "Número", Integer.class, 10, true, false));
		add(new Property("fecha", "Fecha", Date.class, 10, false, true));
        add(new Property("cliente", "Cliente", Cliente.class, 8, false, true));
        add(new Property("vendedor", "Vendedor", Vendedor.class, 8, false, true));
		add(new Property("liquidacion", "Liquidación", Liquidacion.class, 8, false, false));
		add(new Property("maquina", "Máquina", Maquina.class, 8, false, false));
		add(new Property("factura", "Factura", Factura.class, 8, false, false));
		// Unlike the other properties, this one passes a seventh flag.
		add(new Property("total", "Total", Double.class, 8, false, false, false));
	}

}
