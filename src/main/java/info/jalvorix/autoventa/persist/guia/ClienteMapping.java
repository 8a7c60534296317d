/*
 * Declares how Cliente is persisted and shown: display names, entity name "cliente", ordering by
 * codigo, the Cliente class, a raw XML resource, and the property list. Each property name matches
 * a getter/setter pair in Cliente. The properties typed Ruta, Vendedor and Liquidacion are
 * references, and Cliente offers String setters that resolve them by code. Everything is set in
 * the constructor, in the order the properties are added.
 */
package info.jalvorix.autoventa.persist.guia;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.misc.Ruta;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.util.Date;

public class ClienteMapping extends EntityMapping {

	public ClienteMapping(){
		super();
		this.name = "Cliente";
		this.plural = "Clientes";
		this.entityName = "cliente";
		this.defaultOrder = "codigo";
		this.entityClass = Cliente.class;
		this.idXMLResource = R.raw.cliente;
		this.entityXmlReader = new EntityXmlReader("cliente", "clientes", "cliente");
		// codigo is the only property here whose first flag is true.
		this.add(new Property("codigo", "Código", String.class, 8, true, true));
		// razonSocial is the one other property with its second flag set to true.
		this.add(new Property("razonSocial", "Razón Social", String.class, 40, false, true));
		this.add(new Property("nombreComercial", "Nombre Comercial", String.class, 40, false, false));
		this.add(new Property("cif", "CIF", String.class, 12, false, false));
		this.add(new Property("via", "Dirección", String.class, 40, false, false));
		this.add(new Property("codigoPostal", "Código Postal", String.class, 5, false, false));
		this.add(new Property("poblacion", "Población", String.class, 30, false, false));
		this.add(new Property("provincia", "Provincia", String.class, 20, false, false));
		this.add(new Property("telefono", "Teléfono", String.class, 15, false, false));
		this.add(new Property("movil", "Móvil", String.class, 15, false, false));
		this.add(new Property("fax", "Fax", String.class, 15, false, false));
		// varchar(50) since DATABASE_VERSION_ENVIO_FACTURA.
		this.add(new Property("correoElectronico", "Email", String.class, 50, false, false));
		this.add(new Property("enviarFactura", "Enviar Factura por Email", Boolean.class, 8, false, false));
		this.add(new Property("observaciones", "Observaciones", String.class, 60, false, false));
		this.add(new Property("recargo", "Recargo de Equivalencia", Boolean.class, 8, false, false));
		this.add(new Property("ordenRuta", "Orden", Integer.class, 4, false, false));
		// The ruta reference gets size 20, while vendedor and liquidacion below get 8.
		this.add(new Property("ruta", "Ruta", Ruta.class, 20, false, false));
		// A size of 10 fits the "yyyy-MM-dd" date text exactly. For example, four digits of year,
		// two of month, two of day and two dashes make 10.
		this.add(new Property("fechaAlta", "Fecha de Alta", Date.class, 10, false, false));
		// totalDeuda is the value that Cliente.recalcularDeuda and addTotalDeuda overwrite.
		this.add(new Property("totalDeuda", "Total Deuda", Double.class, 10, false, false));
		this.add(new Property("consumoAnual", "Consumo Anual", Double.class, 8, false, false));
		this.add(new Property("consumoTrimestral", "Consumo Trimestral", Double.class, 8, false, false));
		this.add(new Property("vendedor", "Vendedor", Vendedor.class, 8, false, false));
		this.add(new Property("liquidacion", "Liquidación", Liquidacion.class, 8, false, false));
		// A size of 2 easily holds the status values used in Cliente, which are 0, 1 and 2.
		this.add(new Property("status", "Estado", Integer.class, 2, false, false));
	}
}
