/*
 * Holds the company's data: legal and trade names, tax id, address, phone and fax, the invoice
 * foot text, ecological-product texts and codes, the payment codes allowed to a vendedor, and a
 * multi-client flag. It also points to its Aplicacion settings, which setAplicacion(String)
 * fetches from the workspace by codigo. Strings start empty, multiCliente starts as NULL_BOOLEAN
 * and aplicacion starts as null.
 */
package info.jalvorix.autoventa.persist.aplicacion;

import info.jalvorix.autoventa.persist.AbstractEntity;

public class Empresa 
		extends AbstractEntity {

	private String codigo = "";
	private String razonSocial = "";
	private String nombreComercial = "";
	private String cif = "";
	private String via = "";
	private String codigoPostal = "";
	private String poblacion = "";
	private String provincia = "";
	private String telefono = "";
	private String fax = "";
	/**
	 * Printed at the foot of every factura when not empty.
	 */
	private String observacionesFactura = "";
	/**
	 * Starts null and is filled either directly or by a codigo lookup through
	 * setAplicacion(String).
	 */
	private Aplicacion aplicacion = null;
	/**
	 * MessageFormat pattern for ecological products; {0} codigoOperadorCcpae, {1} codigoCcpae,
	 * {2} "" or "NO" (producto UE).
	 */
	private String textoEcologico = "";
	private String codigoCcpae = "";
	private String codigoOperadorCcpae = "";
	/**
	 * Codes of the formas de pago a vendedor may use, separated by '|'. They are put as they are
	 * into "codigo in (...)", so text codes must come quoted: 'EV'|'TV'.
	 */
	private String formasCobroVendedor = "";
	private Boolean multiCliente = NULL_BOOLEAN;

	public Empresa() {
		super();
	}

	public String getCodigo() {
		return codigo;
	}
	public String getRazonSocial() {
		return razonSocial;
	}
	public String getNombreComercial() {
		return nombreComercial;
	}
	public String getCif() {
		return cif;
	}
	public String getVia() {
		return via;
	}
	public String getCodigoPostal() {
		return codigoPostal;
	}
	public String getPoblacion() {
		return poblacion;
	}
	public String getProvincia() {
		return provincia;
	}
	public String getTelefono() {
		return telefono;
	}
	public String getFax() {
		return fax;
	}
	public String getObservacionesFactura() {
		return observacionesFactura;
	}
	public Aplicacion getAplicacion() {
		return aplicacion;
	}
	public String getTextoEcologico() {
		return textoEcologico;
	}
	public String getCodigoCcpae() {
		return codigoCcpae;
	}
	public String getCodigoOperadorCcpae() {
		return codigoOperadorCcpae;
	}
	public String getFormasCobroVendedor() {
		return formasCobroVendedor;
	}
	public Boolean getMultiCliente() {
		return multiCliente;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public void setRazonSocial(String razonSocial) {
		this.razonSocial = razonSocial;
	}
	public void setNombreComercial(String nombreComercial) {
		this.nombreComercial = nombreComercial;
	}
	public void setCif(String cif) {
		this.cif = cif;
	}
	public void setVia(String via) {
		this.via = via;
	}
	public void setCodigoPostal(String codigoPostal) {
		this.codigoPostal = codigoPostal;
	}
	public void setPoblacion(String poblacion) {
		this.poblacion = poblacion;
	}
	public void setProvincia(String provincia) {
		this.provincia = provincia;
	}
	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public void setObservacionesFactura(String observacionesFactura) {
		this.observacionesFactura = observacionesFactura;
	}
	public void setAplicacion(Aplicacion aplicacion) {
		this.aplicacion = aplicacion;
	}
	/**
	 * Wraps the code in a one-element key array, casts whatever findEntity returns to Aplicacion
	 * and stores it in place of the previous one. getWorkspace() must return a workspace.
	 */
	public void setAplicacion(String codigoAplicacion) {
		this.setAplicacion((Aplicacion)getWorkspace().findEntity("aplicacion", new String[] {codigoAplicacion}));
	}
	/**
	 * Stored as given; the placeholders listed on the field are not validated here.
	 */
	public void setTextoEcologico(String textoEcologico) {
		this.textoEcologico = textoEcologico;
	}
	public void setCodigoCcpae(String codigoCcpae) {
		this.codigoCcpae = codigoCcpae;
	}
	public void setCodigoOperadorCcpae(String codigoOperadorCcpae) {
		this.codigoOperadorCcpae = codigoOperadorCcpae;
	}
	/**
	 * Stored as given; the quoting and '|' separators described on the field are not checked here.
	 */
	public void setFormasCobroVendedor(String formasCobroVendedor) {
		this.formasCobroVendedor = formasCobroVendedor;
	}
	public void setMultiCliente(Boolean multiCliente) {
		this.multiCliente = multiCliente;
	}
	/**
	 * Parses with parseStringToBoolean and delegates to the Boolean setter, so both paths store
	 * the value the same way.
	 */
	public void setMultiCliente(String multiCliente) {
		this.setMultiCliente(parseStringToBoolean(multiCliente));
	}
}
