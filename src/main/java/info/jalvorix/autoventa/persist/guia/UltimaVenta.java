/*
 * Holds one earlier sale line: which client and article, the quantity, the price charged, the
 * date, and the list price. Client and article can be set from their codes through the workspace.
 * Numbers and the date can be set from text through the parse helpers inherited from
 * AbstractEntity. Cliente.getUltimasVentas lists these records by id_cliente. The class has no
 * codigo of its own.
 */
package info.jalvorix.autoventa.persist.guia;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.stock.Articulo;

import java.util.Date;

/**
 * Una venta anterior de un artículo a un cliente, tal como llega del servidor.
 */
public class UltimaVenta 
		extends AbstractEntity {

	private Cliente cliente = null;
	private Articulo articulo = null;
	/**
	 * cantidad, precio and precioTarifa start as NULL_DOUBLE until set.
	 */
	private Double cantidad = NULL_DOUBLE;
	private Double precio = NULL_DOUBLE;
	/**
	 * Defaults to the moment the object is built, until setFecha replaces it.
	 */
	private Date fecha = new Date(System.currentTimeMillis());
	/**
	 * The list price, kept next to precio so the two can be compared.
	 */
	private Double precioTarifa = NULL_DOUBLE;

	public UltimaVenta() {
		super();
	}

	public Cliente getCliente() {
		return cliente;
	}
	public Articulo getArticulo() {
		return articulo;
	}
	public Double getCantidad() {
		return cantidad;
	}
	public Double getPrecio() {
		return precio;
	}
	public Date getFecha() {
		return fecha;
	}
	public Double getPrecioTarifa() {
		return precioTarifa;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}
	public void setCliente(String codigoCliente) {
		// Looks up under entity name "cliente", the name registered by ClienteMapping.
		this.setCliente((Cliente)getWorkspace().findEntity("cliente", new String[] {codigoCliente}));
	}
	public void setArticulo(Articulo articulo) {
		this.articulo = articulo;
	}
	public void setArticulo(String codigoArticulo) {
		this.setArticulo((Articulo)getWorkspace().findEntity("articulo", new String[] {codigoArticulo}));
	}
	public void setCantidad(Double cantidad) {
		this.cantidad = cantidad;
	}
	public void setCantidad(String cantidad) {
		this.setCantidad(parseStringToDouble(cantidad));
	}
	public void setPrecio(Double precio) {
		this.precio = precio;
	}
	public void setPrecio(String precio) {
		this.setPrecio(parseStringToDouble(precio));
	}
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	public void setFecha(String fecha) {
		// Stores whatever parseStringToDate returns. Unlike Cliente.setFechaAlta(String), it does
		// not check for null, so it does not keep the current date.
		this.setFecha(parseStringToDate(fecha));
	}
	public void setPrecioTarifa(Double precioTarifa) {
		this.precioTarifa = precioTarifa;
	}
	public void setPrecioTarifa(String precioTarifa) {
		this.setPrecioTarifa(parseStringToDouble(precioTarifa));
	}
}
