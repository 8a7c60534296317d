/*
 * Holds one quantity tramo of an articulo's price: from cantidad upward, precio and descuento
 * apply. Articulo picks, among the articulo's rows, the one with the largest cantidad not above
 * the quantity asked. With rows at 10 and 50, a quantity of 30 picks 10, 50 picks 50, and 5 picks
 * none. With no tramo, the list price and the caller's descuento are used.
 */
package info.jalvorix.autoventa.persist.stock;

import info.jalvorix.autoventa.persist.AbstractEntity;

/**
 * Tramo de precio por cantidad de un artículo.
 * 
 */
public class TarifaArticulo extends AbstractEntity {

	private Articulo articulo = null;
	/**
	 * Cantidad mínima desde la que se aplica el tramo.
	 */
	private Double cantidad = NULL_DOUBLE;
	private Double precio = NULL_DOUBLE;
	private Double descuento = NULL_DOUBLE;

	/**
	 * Constructor.
	 */
	public TarifaArticulo() {
		super();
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

	public Double getDescuento() {
		return descuento;
	}

	public void setArticulo(Articulo articulo) {
		this.articulo = articulo;
	}

	public void setArticulo(String codigoArticulo) {
		this.setArticulo((Articulo) getWorkspace().findEntity("articulo",
				new String[] {codigoArticulo}));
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

	public void setDescuento(Double descuento) {
		this.descuento = descuento;
	}

	public void setDescuento(String descuento) {
		this.setDescuento(parseStringToDouble(descuento));
	}
}
