/*
 * Declares how Aplicacion settings are stored and read under the name aplicacion. codigo is the
 * only property with both trailing flags true, and it also sets the default order. It is followed
 * by the server paths, credentials, printer fields, five Boolean flags and the integer
 * factorBluetooth.
 */
package info.jalvorix.autoventa.persist.aplicacion;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.xml.EntityXmlReader;

public class AplicacionMapping extends EntityMapping {

	public AplicacionMapping(){
		super();
		this.name = "Aplicación";
		this.plural = "Aplicaciones";
		this.entityName = "aplicacion";
		this.defaultOrder = "codigo";
		this.entityClass = Aplicacion.class;
		this.idXMLResource = R.raw.aplicacion;
		this.entityXmlReader = new EntityXmlReader("aplicacion", "aplicaciones", "aplicacion");
		// The columns from codigo to modificarArticulos are copied by the LONG_SERVIDOR upgrade.
		this.add(new Property("codigo", "Código", String.class, 8, true, true));
		// Both server paths allow 100 characters, and the user and password fields allow 20.
		this.add(new Property("rutaServidor", "Ruta Servidor", String.class, 100, false, false));
		this.add(new Property("rutaServidorLocal", "Ruta Servidor Local", String.class, 100, false, false));
		this.add(new Property("usuarioServidor", "Usuario Servidor", String.class, 20, false, false));
		this.add(new Property("passwordServidor", "Password Servidor", String.class, 20, false, false));
		this.add(new Property("passwordAdministrador", "Password Administrador", String.class, 20, false, false));
		// A Bluetooth address "00:11:22:33:44:55" takes 17 characters.
		this.add(new Property("impresora", "Impresora", String.class, 20, false, false));
		this.add(new Property("tipoImpresora", "Tipo Impresora", String.class, 8, false, false));
		// Boolean properties are declared 8 wide, the same as tipoImpresora.
		this.add(new Property("highResolution", "Alta Resolución", Boolean.class, 8, false, false));
		this.add(new Property("imprimirCabecera", "Imprimir Cabecera", Boolean.class, 8, false, false));
		this.add(new Property("modificarArticulos", "Modificar Artículos", Boolean.class, 8, false, false));
		// enDesarrollo and imprimirRallas are added after modificarArticulos, in a different order
		// from the fields in Aplicacion, so they fall outside the range the upgrade copies.
		this.add(new Property("enDesarrollo", "En Desarrollo", Boolean.class, 8, false, false));
		this.add(new Property("imprimirRallas", "Imprimir Rallas", Boolean.class, 8, false, false));
		// Integer, so that PrinterManager can read it as a long; a float column reads back whole.
		this.add(new Property("factorBluetooth", "Factor Bluetooth", Integer.class, 3, false, false));
	}
}
