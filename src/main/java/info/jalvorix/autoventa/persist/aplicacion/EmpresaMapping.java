/*
 * Describes the empresa entity to the persistence layer: display names, the entity name "empresa",
 * the default ordering, the Empresa class to instantiate, a raw XML resource and the names the XML
 * reader uses. It also lists the entity's properties, each with a label, Java type and size. All
 * of this is set in the constructor, so a new EmpresaMapping is complete once built. The
 * properties are registered through add in the order written here.
 */
package info.jalvorix.autoventa.persist.aplicacion;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

public class EmpresaMapping extends EntityMapping {

	public EmpresaMapping(){
		super();
		this.name = "Empresa";
		this.plural = "Empresas";
		this.entityName = "empresa";
		// Written in lower case as "razonsocial", while the property added below is named
		// razonSocial.
		this.defaultOrder = "razonsocial";
		this.entityClass = Empresa.class;
		this.idXMLResource = R.raw.empresa;
		this.entityXmlReader = new EntityXmlReader("empresa", "empresas", "empresa");
		// Of all the properties registered here, only codigo has its first flag set to true. Both
		// codigo and razonSocial have the second flag set to true.
		this.add(new Property("codigo", "Código", String.class, 8, true, true));
		this.add(new Property("razonSocial", "Razón Social", String.class, 40, false, true));
		this.add(new Property("nombreComercial", "Nombre Comercial", String.class, 40, false, false));
		this.add(new Property("cif", "CIF", String.class, 12, false, false));
		this.add(new Property("via", "Dirección", String.class, 40, false, false));
		this.add(new Property("codigoPostal", "Código Postal", String.class, 5, false, false));
		this.add(new Property("poblacion", "Población", String.class, 30, false, false));
		this.add(new Property("provincia", "Provincia", String.class, 20, false, false));
		this.add(new Property("telefono", "Teléfono", String.class, 15, false, false));
		this.add(new Property("fax", "Fax", String.class, 15, false, false));
		// One printed line at the foot of the factura.
		this.add(new Property("observacionesFactura", "Observaciones Factura", String.class, 80, false, false));
		// Typed with the Aplicacion class rather than String, so this property refers to another
		// entity instead of holding plain text.
		this.add(new Property("aplicacion", "Aplicación", Aplicacion.class, 8, false, false));
		// Sizes of textoEcologico, codigoCcpae, codigoOperadorCcpae and formasCobroVendedor are
		// those of the ECOLOGICO and FORMAS_COBRO_V upgrades.
		this.add(new Property("textoEcologico", "Texto Ecológico", String.class, 60, false, false));
		this.add(new Property("codigoCcpae", "Código CCPAE", String.class, 15, false, false));
		this.add(new Property("codigoOperadorCcpae", "Código Operador CCPAE", String.class, 15, false, false));
		this.add(new Property("formasCobroVendedor", "Formas de Cobro del Vendedor", String.class, 50, false, false));
		// The only Boolean among the company properties. Its size of 8 is the same one the other
		// mappings give to Boolean properties.
		this.add(new Property("multiCliente", "Multi Cliente", Boolean.class, 8, false, false));
	}
}
