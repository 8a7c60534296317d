/*
 * Holds a salesperson's settings: the document serie and the last-used counters for factura,
 * pedido, obsequio and reparacion, the next client code, the Empresa, a pending total, the cash
 * balance, and ultimaFecha. The getProximo methods work out the next number by adding one, but
 * they never change the stored counter. After using a number, the caller must store it back
 * through the matching setter. nextCliente advances ultimoCliente through
 * StringFormater.increment.
 */
package info.jalvorix.autoventa.persist.guia;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Date;

public class Vendedor 
		extends AbstractEntity {

	private String codigo = "";
	private String nombre = "";
	private String email = "";
	private String serie = "";
	/**
	 * Last number used of each document type. A value of -1 or below disables that type.
	 */
	private Integer numeroFactura = NULL_INTEGER;
	/**
	 * numeroPedido, numeroObsequio and numeroReparacion start as NULL_INTEGER, just like
	 * numeroFactura.
	 */
	private Integer numeroPedido = NULL_INTEGER;
	private Integer numeroObsequio = NULL_INTEGER;
	private Integer numeroReparacion = NULL_INTEGER;
	/**
	 * Next client code to hand out.
	 */
	private String ultimoCliente = "";
	private Empresa empresa = null;
	/**
	 * totalPendiente and saldoCaja only change through their setters. No method here computes
	 * them.
	 */
	private Double totalPendiente = NULL_DOUBLE;
	private Double saldoCaja = NULL_DOUBLE;
	/**
	 * New facturas are never dated before this date.
	 */
	private Date ultimaFecha = new Date(System.currentTimeMillis());

	public Vendedor() {
		super();
	}

	public String getCodigo() {
		return codigo;
	}
	public String getNombre() {
		return nombre;
	}
	public String getEmail() {
		return email;
	}
	public String getSerie() {
		return serie;
	}
	public Integer getNumeroFactura() {
		return numeroFactura;
	}
	public Integer getNumeroPedido() {
		return numeroPedido;
	}
	public Integer getNumeroObsequio() {
		return numeroObsequio;
	}
	public Integer getNumeroReparacion() {
		return numeroReparacion;
	}
	public String getUltimoCliente() {
		return ultimoCliente;
	}
	public Empresa getEmpresa() {
		return empresa;
	}
	public Double getTotalPendiente() {
		return totalPendiente;
	}
	public Double getSaldoCaja() {
		return saldoCaja;
	}
	public Date getUltimaFecha() {
		return ultimaFecha;
	}

	/**
	 * For example, a stored numeroFactura of 41 gives 42, and the stored value stays 41.
	 * Integer.MAX_VALUE wraps to Integer.MIN_VALUE. A null counter throws when intValue is called.
	 */
	public Integer getProximoNumeroFactura() {
		return new Integer(this.getNumeroFactura().intValue() + 1);
	}
	public Integer getProximoNumeroPedido() {
		return new Integer(this.getNumeroPedido().intValue() + 1);
	}
	public Integer getProximoNumeroObsequio() {
		return new Integer(this.getNumeroObsequio().intValue() + 1);
	}
	public Integer getProximoNumeroReparacion() {
		return new Integer(this.getNumeroReparacion().intValue() + 1);
	}

	/**
	 * Avanza el código del próximo cliente: "C0009" pasa a "C0010".
	 */
	public void nextCliente() {
		// The new value replaces ultimoCliente right away. Read the code before calling this if it
		// is the one to hand out.
		this.setUltimoCliente(StringFormater.increment(this.getUltimoCliente(), 1));
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public void setSerie(String serie) {
		this.serie = serie;
	}
	public void setNumeroFactura(Integer numeroFactura) {
		this.numeroFactura = numeroFactura;
	}
	public void setNumeroFactura(String numeroFactura) {
		// Counters arrive as text and are parsed as Integers.
		this.setNumeroFactura(parseStringToInteger(numeroFactura));
	}
	public void setNumeroPedido(Integer numeroPedido) {
		this.numeroPedido = numeroPedido;
	}
	public void setNumeroPedido(String numeroPedido) {
		this.setNumeroPedido(parseStringToInteger(numeroPedido));
	}
	public void setNumeroObsequio(Integer numeroObsequio) {
		this.numeroObsequio = numeroObsequio;
	}
	public void setNumeroObsequio(String numeroObsequio) {
		this.setNumeroObsequio(parseStringToInteger(numeroObsequio));
	}
	public void setNumeroReparacion(Integer numeroReparacion) {
		this.numeroReparacion = numeroReparacion;
	}
	public void setNumeroReparacion(String numeroReparacion) {
		this.setNumeroReparacion(parseStringToInteger(numeroReparacion));
	}
	public void setUltimoCliente(String ultimoCliente) {
		this.ultimoCliente = ultimoCliente;
	}
	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}
	public void setEmpresa(String codigoEmpresa) {
		// Looks up under entity name "empresa", the name registered by EmpresaMapping.
		this.setEmpresa((Empresa)getWorkspace().findEntity("empresa", new String[] {codigoEmpresa}));
	}
	public void setTotalPendiente(Double totalPendiente) {
		this.totalPendiente = totalPendiente;
	}
	public void setTotalPendiente(String totalPendiente) {
		this.setTotalPendiente(parseStringToDouble(totalPendiente));
	}
	public void setSaldoCaja(Double saldoCaja) {
		this.saldoCaja = saldoCaja;
	}
	public void setSaldoCaja(String saldoCaja) {
		this.setSaldoCaja(parseStringToDouble(saldoCaja));
	}
	public void setUltimaFecha(Date ultimaFecha) {
		this.ultimaFecha = ultimaFecha;
	}
	public void setUltimaFecha(String ultimaFecha) {
		// Stores whatever parseStringToDate returns, with no null check.
		this.setUltimaFecha(parseStringToDate(ultimaFecha));
	}
}
