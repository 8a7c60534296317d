/*
 * Represents a payment received against an invoice: its date, amount, payment method and an
 * optional settlement (liquidación). Each reference has a String setter that resolves the entity
 * through the workspace by its key, so those setters need the workspace. The isCobro checks
 * classify the payment by its payment method code, and Factura uses them to split its collected
 * totals.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.misc.FormaPago;

import java.util.Date;

public class Cobro 
		extends AbstractEntity {
	
	/**
	 * Defaults to the instant of creation, while importe starts as NULL_DOUBLE and every reference
	 * starts as null.
	 */
	private Date fecha = new Date(System.currentTimeMillis());
	private Double importe = NULL_DOUBLE;
	private Factura factura = null;
	private FormaPago formaPago = null;
	private Liquidacion liquidacion = null;
	
	public Cobro() {
		super();
	}
	public Date getFecha() {
		return fecha;
	}
	public Double getImporte() {
		return importe;
	}
	public Factura getFactura() {
		return factura;
	}
	public Liquidacion getLiquidacion() {
		return liquidacion;
	}
	public FormaPago getFormaPago() {
		return formaPago;
	}
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	public void setFecha(String fecha) {
		this.setFecha(parseStringToDate(fecha));
	}
	public void setImporte(Double importe) {
		this.importe = importe;
	}
	public void setImporte(String importe) {
		this.setImporte(AbstractEntity.parseStringToDouble(importe));
	}
	public void setFactura(Factura factura) {
		this.factura = factura;
	}
	/**
	 * Factura.parseNumeroSerie splits the text at its last '|' into serie and número before the
	 * lookup, and whatever findEntity returns is stored as is.
	 */
	public void setFactura(String numeroSerie) {
		this.setFactura((Factura)getWorkspace().findEntity("factura", Factura.parseNumeroSerie(numeroSerie)));
	}
	public void setLiquidacion(Liquidacion liquidacion) {
		this.liquidacion = liquidacion;
	}
	public void setLiquidacion(String numeroSerie) {
		this.setLiquidacion((Liquidacion)getWorkspace().findEntity("liquidacion", Liquidacion.parseNumeroSerie(numeroSerie)));
	}
	public void setFormaPago(FormaPago formaPago) {
		this.formaPago = formaPago;
	}
	public void setFormaPago(String codigoFormaPago) {
		// The payment method is looked up by a single-element key holding its code.
		this.setFormaPago((FormaPago)getWorkspace().findEntity("formapago", new String[] {codigoFormaPago}));
	}
	
	/** 
	 * Indica si la forma de cobro es efectivo (EV)
	 */
	public boolean isCobroEfectivo(){
		return (this.getFormaPago() != null && this.getFormaPago().getCodigo().equals("EV"));
	}
	
	/** 
	 * Indica si la forma de cobro es talones (TV)
	 */
	public boolean isCobroTalones(){
		return (this.getFormaPago() != null && this.getFormaPago().getCodigo().equals("TV"));
	}
	
	/** 
	 * Indica si la forma de cobro es tarjeta (TPV)
	 */
	public boolean isCobroTarjeta(){
		return (this.getFormaPago() != null && this.getFormaPago().getCodigo().equals("TPV"));
	}
}
