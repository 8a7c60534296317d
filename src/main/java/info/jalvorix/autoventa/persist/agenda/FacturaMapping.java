/*
 * Declares how Factura is stored and read: its names, a default order by newest date and then
 * highest number, the entity class, the raw XML resource, the XML reader and the mapped
 * properties. serie and numero are the only properties given true as the fifth argument.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.xml.EntityXmlReader;

public class FacturaMapping extends EntityMapping {

	public FacturaMapping(){
		super();
		this.name = "Factura";
		this.plural = "Facturas";
		this.entityName = "factura";
		this.defaultOrder = "fecha desc, numero desc";
		this.entityClass = Factura.class;
		this.idXMLResource = R.raw.factura;
		this.entityXmlReader = new EntityXmlReader("factura", "facturas", "factura");
		this.add(new Property("serie", "Serie", String.class, 8, true, true));
		this.add(new Property("numero", "Número", Integer.class, 10, true, false));
		this.add(new Property("fecha", "Fecha", java.util.Date.class, 18, false, true));
		this.add(new Property("cliente", "Cliente", Cliente.class, 8, false, true));
		this.add(new Property("vendedor", "Vendedor", Vendedor.class, 8, false, true));
		this.add(new Property("liquidacion", "Liquidación", Liquidacion.class, 8, false, false));
		this.add(new Property("pedido", "Pedido", Pedido.class, 8, false, false));
		this.add(new Property("lecturaInicial", "Lectura Inicial", Integer.class, 10, false, false));
		this.add(new Property("lecturaFinal", "Lectura Final", Integer.class, 10, false, false));
		// total and totalPendiente are the only properties built with the overload that takes a
		// seventh argument, here false; Factura computes both values itself through calcular.
		this.add(new Property("total", "Total", Double.class, 8, false, false, false));
		this.add(new Property("totalPendiente", "Pendiente", Double.class, 8, false, false, false));
		this.add(new Property("observaciones", "Observaciones", String.class, 50, false, false));
	}
	
}
