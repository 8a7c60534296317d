/*
 * Maps the articulo entity: the Articulo class, its XML resource and reader, listing by codigo,
 * and fifteen properties, one per Articulo field with a matching name. Every Double, Boolean and
 * Date field also has a String setter in Articulo that parses text through the inherited parse
 * helpers. The codigo width here is 15, and TarifaMapping and TarifaArticuloMapping reference
 * articulos with that same width.
 */
package info.jalvorix.autoventa.persist.stock;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.util.Date;

/**
 * ArticuloMapping.
 * 
 */
public class ArticuloMapping extends EntityMapping {

	/**
	 * Constructor.
	 */
	public ArticuloMapping() {
		super();
		name = "Artículo";
		plural = "Artículos";
		entityName = "articulo";
		defaultOrder = "codigo";
		entityClass = Articulo.class;
		idXMLResource = R.raw.articulo;
		entityXmlReader = new EntityXmlReader(
				"articulo", "articulos", "articulo");
		// codigo is the only key: lines and machines find the articulo by its code.
		add(new Property("codigo", "Código", 
				String.class, 15, true, true));
		add(new Property("descripcion", "Descripción", 
				String.class, 40, false, false));
		add(new Property("descripcionPublica", "Descripción Pública", 
				String.class, 40, false, false));
		// This is the list price. Articulo falls back to it when a client has no tarifa row with a
		// precio, or when a quantity reaches no tarifaarticulo tramo.
		add(new Property("precio", "Precio", 
				Double.class, 9, false, false));
		add(new Property("puntoVerde", "Punto Verde", 
				Double.class, 9, false, false));
		add(new Property("peso", "Peso", 
				Double.class, 9, false, false));
		add(new Property("iva", "I.V.A.", 
				Double.class, 5, false, false));
		add(new Property("recargoEquivalencia", "Recargo Equivalencia", 
				Double.class, 5, false, false));
		add(new Property("controlLote", "Control Lote", 
				Boolean.class, 1, false, false));
		// A new Articulo starts with fechaTarifa set to the moment it was built, not null.
		add(new Property("fechaTarifa", "Fecha Tarifa", 
				Date.class, 10, false, false));
		add(new Property("ecologico", "Ecológico", 
				Boolean.class, 1, false, false));
		add(new Property("productoUe", "Producto UE", 
				Boolean.class, 1, false, false));
		add(new Property("precioFijoVenta", "Precio Fijo Venta", 
				Boolean.class, 1, false, false));
		add(new Property("agruparCantidades", "Agrupar Cantidades", 
				Boolean.class, 1, false, false));
		add(new Property("familia", "Familia", 
				String.class, 15, false, false));
	}
}
