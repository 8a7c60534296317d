/*
 * Describes how liquidacion records are named, ordered, keyed and read from their bundled XML
 * resource, and which Liquidacion properties are exposed under which labels. The constructor fills
 * the inherited mapping fields and then registers each property in turn. The last five are derived
 * totals that Liquidacion recomputes from its facturas and cobros each time their getters run.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.util.Date;

/**
 * LiquidacionMapping.
 * 
 */
public class LiquidacionMapping extends EntityMapping {
	
	/**
	 * Constructor.
	 */
	public LiquidacionMapping(){
		name = "Liquidación";
		plural = "Liquidaciones";
		entityName = "liquidacion";
		defaultOrder = "fecha desc";
		// Matches Liquidacion.parseNumeroSerie, which splits a key such as A/15 at the last slash
		// into serie A and numero 15.
		keySeparator = "/";
		entityClass = Liquidacion.class; 
		idXMLResource = R.raw.liquidacion;
		entityXmlReader = new EntityXmlReader(
				"liquidacion", "liquidaciones","liquidacion");
		// Atributos directos		
		add(new Property("serie", "Serie", 
				String.class, 8, true, true));
		add(new Property("numero", "Número", 
				Integer.class, 10, true, true));	
		add(new Property("fecha", "Fecha", 
				Date.class, 10, false, true));
		add(new Property("ingresoBanco", "Ingreso Billetes Banco", 
				Double.class, 8, false, false, true));		
		add(new Property("cerrada", "Cerrada", 
				Boolean.class, 8, false, false));
		add(new Property("totalFacturacion", "Total Facturación", 
				Double.class, 8, false, false, false));
		add(new Property("totalCobrado", "Total Cobrado", 
				Double.class, 8, false, false, false));
		add(new Property("totalEfectivo", "Ingreso en Efectivo", 
				Double.class, 8, false, false, false));
		add(new Property("totalTalon", "Ingreso en Talón", 
				Double.class, 8, false, false, false));
		add(new Property("totalTarjeta", "Ingreso en Tarjeta de Crédito", 
				Double.class, 8, false, false, false));
	}
}
