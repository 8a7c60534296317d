/*
 * Maps LineaPedido to storage and XML under lineapedido, labelled as albarán lines. It lists the
 * parent Pedido, Articulo and cantidad first, then prices, lot, texts, taxes, discount and the
 * computed total. id is made the public key once all properties are added, and rows sort by it.
 * The property list and flags match LineaFacturaMapping except for the parent and a lot 50
 * characters wide.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.xml.EntityXmlReader;

/**
 * LineaPedidoMapping.
 * 
 */
public class LineaPedidoMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public LineaPedidoMapping() {
		super();
		name = "Línea de Albarán";
		plural = "Líneas de Albarán";
		entityName = "lineapedido";
		// Lines keep the order in which they were added.
		defaultOrder = "id";
		entityClass = LineaPedido.class;
		idXMLResource = R.raw.lineapedido;
		entityXmlReader = new EntityXmlReader(
				"lineapedido", "lineapedidos", "lineapedido");
		// pedido, articulo and cantidad are the only properties passed true as the last flag of
		// the six-argument constructor.
		add(new Property("pedido", "Albarán", 
				Pedido.class, 8, false, true));
		add(new Property("articulo", "Artículo", 
				Articulo.class, 15, false, true));
		add(new Property("cantidad", "Cantidad", 
				Double.class, 9, false, true));
		add(new Property("precio", "Precio", 
				Double.class, 9, false, false));
		// Declared after articulo, so a stored value replaces the one setArticulo copies.
		add(new Property("precioTarifa", "Precio Tarifa", 
				Double.class, 9, false, false));
		add(new Property("lote", "Lote", 
				String.class, 50, false, false));
		add(new Property("descripcion", "Descripción", 
				String.class, 40, false, false));
		add(new Property("descripcionPublica", "Descripción Pública", 
				String.class, 40, false, false));
		add(new Property("iva", "I.V.A.", 
				Double.class, 5, false, false));
		add(new Property("recargoEquivalencia", "Recargo Equivalencia", 
				Double.class, 5, false, false));
		add(new Property("descuento", "Descuento", 
				Double.class, 5, false, false));
		// Derived from the fields above by getTotal.
		add(new Property("total", "Total", 
				Double.class, 9, false, false, false));
		getProperty("id").setPublicKey(true);
	}
}
