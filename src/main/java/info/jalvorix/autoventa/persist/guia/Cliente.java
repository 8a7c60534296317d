/*
 * Holds one customer's data. Each field has a typed setter plus a String overload. The String
 * overload either parses text into a Boolean, Integer, Double or Date, or finds the referenced
 * ruta, vendedor or liquidacion by code through the workspace. Query methods build where clauses
 * from this client's id to list its facturas, maquinas and ultimas ventas, or to test whether a
 * factura or cobro falls on today's date. Debt lives in totalDeuda and is updated in one of two
 * ways: it is rebuilt from the pending totals of the facturas, or an amount is added to it. Both
 * ways run through an Acumulador with Factura.DECIMALS.
 */
package info.jalvorix.autoventa.persist.guia;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.misc.Ruta;
import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Cliente 
		extends AbstractEntity {

	/**
	 * Status of a client as downloaded from the server. Only clients with another status are sent
	 * back (Liquidacion.getClientes).
	 */
	public static final Integer SIN_STATUS = new Integer(0);
	/**
	 * Client added on the terminal.
	 */
	public static final Integer NUEVO = new Integer(1);
	/**
	 * Downloaded client changed on the terminal.
	 */
	public static final Integer MODIFICADO = new Integer(2);

	/**
	 * Text fields start as empty strings. Boolean, Integer and Double fields start as the NULL_
	 * constants inherited from AbstractEntity. References start as null.
	 */
	private String codigo = "";
	private String razonSocial = "";
	private String nombreComercial = "";
	private String cif = "";
	private String via = "";
	private String codigoPostal = "";
	private String poblacion = "";
	private String provincia = "";
	private String telefono = "";
	private String movil = "";
	private String fax = "";
	private String correoElectronico = "";
	private Boolean enviarFactura = NULL_BOOLEAN;
	private String observaciones = "";
	private Boolean recargo = NULL_BOOLEAN;
	private Integer ordenRuta = NULL_INTEGER;
	private Ruta ruta = null;
	/**
	 * Defaults to the moment the object is created.
	 */
	private Date fechaAlta = new Date(System.currentTimeMillis());
	private Double totalDeuda = NULL_DOUBLE;
	private Double consumoAnual = NULL_DOUBLE;
	private Double consumoTrimestral = NULL_DOUBLE;
	private Vendedor vendedor = null;
	private Liquidacion liquidacion = null;
	/**
	 * Every new Cliente starts as SIN_STATUS. No code in this class switches it to NUEVO or
	 * MODIFICADO, so callers must set that through setStatus.
	 */
	private Integer status = SIN_STATUS;

	public Cliente() {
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
	public String getMovil() {
		return movil;
	}
	public String getFax() {
		return fax;
	}
	public String getCorreoElectronico() {
		return correoElectronico;
	}
	public Boolean getEnviarFactura() {
		return enviarFactura;
	}
	public String getObservaciones() {
		return observaciones;
	}
	public Boolean getRecargo() {
		return recargo;
	}
	public Integer getOrdenRuta() {
		return ordenRuta;
	}
	public Ruta getRuta() {
		return ruta;
	}
	public Date getFechaAlta() {
		return fechaAlta;
	}
	public Double getTotalDeuda() {
		return totalDeuda;
	}
	public Double getConsumoAnual() {
		return consumoAnual;
	}
	public Double getConsumoTrimestral() {
		return consumoTrimestral;
	}
	public Vendedor getVendedor() {
		return vendedor;
	}
	public Liquidacion getLiquidacion() {
		return liquidacion;
	}
	public Integer getStatus() {
		return status;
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
	public void setMovil(String movil) {
		this.movil = movil;
	}
	public void setFax(String fax) {
		this.fax = fax;
	}
	public void setCorreoElectronico(String correoElectronico) {
		this.correoElectronico = correoElectronico;
	}
	public void setEnviarFactura(Boolean enviarFactura) {
		this.enviarFactura = enviarFactura;
	}
	public void setEnviarFactura(String enviarFactura) {
		// The text goes through the parseStringToBoolean helper inherited from AbstractEntity. Its
		// result is stored even if it is not true or false.
		this.setEnviarFactura(parseStringToBoolean(enviarFactura));
	}
	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}
	public void setRecargo(Boolean recargo) {
		this.recargo = recargo;
	}
	public void setRecargo(String recargo) {
		this.setRecargo(parseStringToBoolean(recargo));
	}
	public void setOrdenRuta(Integer ordenRuta) {
		this.ordenRuta = ordenRuta;
	}
	public void setOrdenRuta(String ordenRuta) {
		this.setOrdenRuta(parseStringToInteger(ordenRuta));
	}
	public void setRuta(Ruta ruta) {
		this.ruta = ruta;
	}
	public void setRuta(String codigoRuta) {
		// The code is wrapped as a one-element key array and looked up under entity name "ruta".
		// Whatever findEntity returns is cast to Ruta and stored as it is.
		this.setRuta((Ruta)getWorkspace().findEntity("ruta", new String[] {codigoRuta}));
	}
	public void setFechaAlta(Date fechaAlta) {
		this.fechaAlta = fechaAlta;
	}
	public void setFechaAlta(String fechaAlta) {
		// The form shows fechaAlta unchecked, so a missing or unreadable date keeps the current one.
		Date fecha = parseStringToDate(fechaAlta);
		if (fecha != null) {
			this.setFechaAlta(fecha);
		}
	}
	public void setTotalDeuda(Double totalDeuda) {
		this.totalDeuda = totalDeuda;
	}
	public void setTotalDeuda(String totalDeuda) {
		// The same text-to-Double path is used for totalDeuda, consumoAnual and consumoTrimestral.
		this.setTotalDeuda(parseStringToDouble(totalDeuda));
	}
	public void setConsumoAnual(Double consumoAnual) {
		this.consumoAnual = consumoAnual;
	}
	public void setConsumoAnual(String consumoAnual) {
		this.setConsumoAnual(parseStringToDouble(consumoAnual));
	}
	public void setConsumoTrimestral(Double consumoTrimestral) {
		this.consumoTrimestral = consumoTrimestral;
	}
	public void setConsumoTrimestral(String consumoTrimestral) {
		this.setConsumoTrimestral(parseStringToDouble(consumoTrimestral));
	}
	public void setVendedor(Vendedor vendedor) {
		this.vendedor = vendedor;
	}
	public void setVendedor(String codigoVendedor) {
		// The lookup uses entity name "vendedor", which is the entityName that VendedorMapping
		// registers.
		this.setVendedor((Vendedor)getWorkspace().findEntity("vendedor", new String[] {codigoVendedor}));
	}
	public void setLiquidacion(Liquidacion liquidacion) {
		this.liquidacion = liquidacion;
	}
	/**
	 * The text must contain '/' before Liquidacion.parseNumeroSerie is asked for the key array. So
	 * null, "" and "15" all store null without any lookup.
	 */
	public void setLiquidacion(String numeroSerie) {
		// Expects "serie/numero". Text without '/' (a client of no liquidacion) leaves it null.
		this.setLiquidacion(
				(numeroSerie != null && numeroSerie.indexOf('/') > -1) ? (Liquidacion)getWorkspace().findEntity("liquidacion", Liquidacion.parseNumeroSerie(numeroSerie)) : null);
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public void setStatus(String status) {
		// Status text is parsed as an Integer. For example, "1" compares equal in value to NUEVO
		// and "2" to MODIFICADO.
		this.setStatus(parseStringToInteger(status));
	}

	/**
	 * Selects by the client's id, not its codigo. For id 42 the condition is "id_cliente = 42".
	 * getMaquinas and getUltimasVentas build the same condition for their own entities.
	 */
	public List<Entity> getFacturas() {
		return getWorkspace().getEntities("factura", "id_cliente = " + this.getId(), null);
	}

	public List<Entity> getMaquinas() {
		return getWorkspace().getEntities("maquina", "id_cliente = " + this.getId(), null);
	}

	public List<Entity> getUltimasVentas() {
		return getWorkspace().getEntities("ultimaventa", "id_cliente = " + this.getId(), null);
	}

	/**
	 * Only a strictly positive debt counts, so zero or a credit returns false. doubleValue is
	 * called directly, so totalDeuda must not be null.
	 */
	public boolean tieneDeuda() {
		return this.getTotalDeuda().doubleValue() > 0;
	}

	/**
	 * Indica si el cliente tiene alguna factura con fecha de hoy.
	 */
	public boolean tieneFacturaHoy() {
		// Dates are stored as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm", so the day is a prefix.
		return !getWorkspace().getEntities("factura", 
				"id_cliente = " + this.getId() + 
				" and fecha like '" + hoy() + "%'", null).isEmpty();
	}

	/**
	 * Indica si alguna factura del cliente tiene un cobro con fecha de hoy.
	 */
	public boolean tieneCobroHoy() {
		// The subquery limits cobros to facturas of this client. The cobro's own fecha must then
		// start with today's "yyyy-MM-dd" text. A cobro made today against an old factura still
		// counts.
		return !getWorkspace().getEntities("cobro", 
				"fecha like '" + hoy() + "%'" + 
				" and id_factura in (select id from factura where id_cliente = " + this.getId() + ")", null).isEmpty();
	}

	/**
	 * Total deuda = suma de lo pendiente de las facturas guardadas del cliente.
	 */
	public void recalcularDeuda() {
		// The sum is rounded at Factura.DECIMALS. For example, facturas pending 10.50 and 4.25
		// give 14.75. Whatever was stored before is discarded, not added to.
		Acumulador acumulador = new Acumulador(Factura.DECIMALS);
		Iterator<Entity> iterator = this.getFacturas().iterator();
		while (iterator.hasNext()) {
			Factura factura = (Factura) iterator.next();
			acumulador.add(factura.getTotalPendiente());
		}
		// This only sets the field on the object. Nothing in this method saves it.
		this.setTotalDeuda(acumulador.getAcumulado());
	}

	/**
	 * Adds importe to the debt already stored, both through the same Acumulador. For example, a
	 * stored debt of 14.75 plus an importe of 5.00 becomes 19.75. totalDeuda is read as it stands,
	 * so any earlier change must already be set.
	 */
	public void addTotalDeuda(Double importe) {
		Acumulador acumulador = new Acumulador(Factura.DECIMALS);
		acumulador.add(this.getTotalDeuda());
		acumulador.add(importe);
		this.setTotalDeuda(acumulador.getAcumulado());
	}

	/**
	 * Formats the device's current time with pattern "yyyy-MM-dd". The two "hoy" queries use the
	 * result as a LIKE prefix.
	 */
	private static String hoy() {
		return StringFormater.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
	}
}
