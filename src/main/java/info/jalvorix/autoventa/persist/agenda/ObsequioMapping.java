/*
 * Describes how obsequio records are named, ordered and read from their XML resource, and which
 * Obsequio properties are exposed. The cliente, vendedor and liquidacion properties are references
 * that Obsequio resolves through the workspace when it is given codes as strings.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.util.Date;

/**
 * ObsequioMapping.
 * 
 */
public class ObsequioMapping extends EntityMapping {
	
	/**
	 * Constructor.
	 */
	public ObsequioMapping(){
		name = "Obsequio";
		plural = "Obsequios";
		entityName = "obsequio";
		// Newest date first; obsequios on the same date are then ordered by the higher numero
		// first.
		defaultOrder = "fecha desc, numero desc";
		entityClass = Obsequio.class; 
		idXMLResource = R.raw.obsequio;
		entityXmlReader = new EntityXmlReader(
				"obsequio","obsequios","obsequio");
		// Atributos directos		
		add(new Property("serie", "Serie", 
				String.class, 8, true, true));
		add(new Property("numero", "Número", 
				Integer.class, 10, true, false));	
		add(new Property("fecha", "Fecha", 
				Date.class, 10, false, true));	
		add(new Property("cliente", "Cliente", 
				Cliente.class, 8, false, true));
		add(new Property("vendedor", "Vendedor", 
				Vendedor.class, 8, false, true));
		// Obsequio.isUpdatable returns true only when this reference is set.
		add(new Property("liquidacion", "Liquidación", 
				Liquidacion.class, 8, false, false));		
		}
}
