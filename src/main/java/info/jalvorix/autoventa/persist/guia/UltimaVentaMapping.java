/*
 * Declares how UltimaVenta is persisted and shown: display names, entity name "ultimaventa", the
 * UltimaVenta class, a raw XML resource, and six properties. It then marks the inherited id
 * property as a public key. UltimaVenta has no codigo field, so the id must be marked after the
 * other properties are added.
 */
package info.jalvorix.autoventa.persist.guia;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.util.Date;

public class UltimaVentaMapping extends EntityMapping {

	public UltimaVentaMapping(){
		super();
		this.name = "Última Venta";
		this.plural = "Últimas Ventas";
		this.entityName = "ultimaventa";
		// Most recent sales first.
		this.defaultOrder = "fecha desc";
		this.entityClass = UltimaVenta.class;
		this.idXMLResource = R.raw.ultimaventa;
		this.entityXmlReader = new EntityXmlReader("ultimaventa", "ultimasventas", "ultimaventa");
		// cliente and articulo both have their second flag set to true. No property here has its
		// first flag set.
		this.add(new Property("cliente", "Cliente", Cliente.class, 8, false, true));
		// The articulo reference gets size 30, while MaquinaMapping gives the same reference 8.
		this.add(new Property("articulo", "Artículo", Articulo.class, 30, false, true));
		this.add(new Property("cantidad", "Cantidad", Double.class, 10, false, false));
		this.add(new Property("precio", "Precio", Double.class, 10, false, false));
		// A size of 10 fits the "yyyy-MM-dd" date text. The default ordering above sorts on this
		// field.
		this.add(new Property("fecha", "Fecha", Date.class, 10, false, false));
		this.add(new Property("precioTarifa", "Precio Tarifa", Double.class, 10, false, false));
		// Ultimas ventas are identified by id, not by any property added above.
		this.getProperty("id").setPublicKey(true);
	}
}
