/*
 * Holds the terminal's settings: server paths and credentials, the administrator password, the
 * printer address and type, printing and behaviour flags, and a Bluetooth timing factor. Strings
 * start empty, flags start as NULL_BOOLEAN and factorBluetooth starts at 1. Each Boolean flag also
 * accepts text through parseStringToBoolean. factorBluetooth accepts an Integer, a Double or a
 * String; the String and Double forms end in the Integer setter after dropping any fraction.
 */
package info.jalvorix.autoventa.persist.aplicacion;

import info.jalvorix.autoventa.persist.AbstractEntity;

/**
 * Configuración del terminal: servidor, impresora y opciones.
 */
public class Aplicacion 
		extends AbstractEntity {

	private String codigo = "";
	/**
	 * rutaServidor and rutaServidorLocal are kept separately, and the mapping gives each 100
	 * characters.
	 */
	private String rutaServidor = "";
	private String rutaServidorLocal = "";
	private String usuarioServidor = "";
	private String passwordServidor = "";
	private String passwordAdministrador = "";
	/**
	 * Bluetooth address of the printer, or "console"/"PDF".
	 */
	private String impresora = "";
	/**
	 * "" or one of PCL, EPSON, N/C, PDF.
	 */
	private String tipoImpresora = "";
	private Boolean highResolution = NULL_BOOLEAN;
	private Boolean imprimirCabecera = NULL_BOOLEAN;
	private Boolean imprimirRallas = NULL_BOOLEAN;
	private Boolean modificarArticulos = NULL_BOOLEAN;
	private Boolean enDesarrollo = NULL_BOOLEAN;
	/**
	 * Multiplies the 10 ms wait between characters sent to a Bluetooth printer. It is kept whole
	 * because PrinterManager reads it as a long.
	 */
	private Integer factorBluetooth = new Integer(1);

	public Aplicacion() {
		super();
	}

	public String getCodigo() {
		return codigo;
	}
	public String getRutaServidor() {
		return rutaServidor;
	}
	public String getRutaServidorLocal() {
		return rutaServidorLocal;
	}
	public String getUsuarioServidor() {
		return usuarioServidor;
	}
	public String getPasswordServidor() {
		return passwordServidor;
	}
	public String getPasswordAdministrador() {
		return passwordAdministrador;
	}
	public String getImpresora() {
		return impresora;
	}
	public String getTipoImpresora() {
		return tipoImpresora;
	}
	public Boolean getHighResolution() {
		return highResolution;
	}
	public Boolean getImprimirCabecera() {
		return imprimirCabecera;
	}
	public Boolean getImprimirRallas() {
		return imprimirRallas;
	}
	public Boolean getModificarArticulos() {
		return modificarArticulos;
	}
	public Boolean getEnDesarrollo() {
		return enDesarrollo;
	}
	/**
	 * Returns a whole number, because the String and Double setters have already dropped any
	 * fraction.
	 */
	public Integer getFactorBluetooth() {
		return factorBluetooth;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public void setRutaServidor(String rutaServidor) {
		this.rutaServidor = rutaServidor;
	}
	public void setRutaServidorLocal(String rutaServidorLocal) {
		this.rutaServidorLocal = rutaServidorLocal;
	}
	public void setUsuarioServidor(String usuarioServidor) {
		this.usuarioServidor = usuarioServidor;
	}
	public void setPasswordServidor(String passwordServidor) {
		this.passwordServidor = passwordServidor;
	}
	public void setPasswordAdministrador(String passwordAdministrador) {
		this.passwordAdministrador = passwordAdministrador;
	}
	public void setImpresora(String impresora) {
		this.impresora = impresora;
	}
	public void setTipoImpresora(String tipoImpresora) {
		this.tipoImpresora = tipoImpresora;
	}
	public void setHighResolution(Boolean highResolution) {
		this.highResolution = highResolution;
	}
	/**
	 * Each String overload of a flag parses with parseStringToBoolean and delegates to the Boolean
	 * setter.
	 */
	public void setHighResolution(String highResolution) {
		this.setHighResolution(parseStringToBoolean(highResolution));
	}
	public void setImprimirCabecera(Boolean imprimirCabecera) {
		this.imprimirCabecera = imprimirCabecera;
	}
	public void setImprimirCabecera(String imprimirCabecera) {
		this.setImprimirCabecera(parseStringToBoolean(imprimirCabecera));
	}
	public void setImprimirRallas(Boolean imprimirRallas) {
		this.imprimirRallas = imprimirRallas;
	}
	public void setImprimirRallas(String imprimirRallas) {
		this.setImprimirRallas(parseStringToBoolean(imprimirRallas));
	}
	public void setModificarArticulos(Boolean modificarArticulos) {
		this.modificarArticulos = modificarArticulos;
	}
	public void setModificarArticulos(String modificarArticulos) {
		this.setModificarArticulos(parseStringToBoolean(modificarArticulos));
	}
	public void setEnDesarrollo(Boolean enDesarrollo) {
		this.enDesarrollo = enDesarrollo;
	}
	public void setEnDesarrollo(String enDesarrollo) {
		this.setEnDesarrollo(parseStringToBoolean(enDesarrollo));
	}
	/**
	 * Stores the value without checks, so 0 or a negative factor is kept as given.
	 */
	public void setFactorBluetooth(Integer factorBluetooth) {
		this.factorBluetooth = factorBluetooth;
	}
	/**
	 * Truncates toward zero through intValue: 2.9 gives 2 and -1.5 gives -1. A null argument
	 * throws NullPointerException.
	 */
	public void setFactorBluetooth(Double factorBluetooth) {
		// The panel edits it as a decimal; the fraction is dropped.
		this.setFactorBluetooth(new Integer(factorBluetooth.intValue()));
	}
	/**
	 * Goes through the Double overload, so "2.5" stores 2.
	 */
	public void setFactorBluetooth(String factorBluetooth) {
		// Read as a decimal so that "1.0" gives 1.
		this.setFactorBluetooth(parseStringToDouble(factorBluetooth));
	}
}
