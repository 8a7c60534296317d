/*
 * One line of a reparación: parent Reparacion, Articulo, quantity, price, list price, texts, taxes
 * and discount, with no lot. It computes its total the same way as LineaPedido. Choosing an
 * Articulo copies its price into precioTarifa, which a later stored value can replace. String
 * setters parse text or look up entities through the workspace, then hand the result to the typed
 * setters.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.math.Calcular;

/**
 * Línea de reparación.
 * 
 */
public class LineaReparacion extends AbstractEntity {

	private Reparacion reparacion = null;
	private Articulo articulo = null;
	private Double cantidad = NULL_DOUBLE;
	private Double precio = NULL_DOUBLE;
	/**
	 * The articulo's list price when it was assigned to the line.
	 */
	private Double precioTarifa = NULL_DOUBLE;
	private String descripcion = "";
	private String descripcionPublica = "";
	private Double iva = NULL_DOUBLE;
	private Double recargoEquivalencia = NULL_DOUBLE;
	private Double descuento = NULL_DOUBLE;

	/**
	 * Constructor.
	 */
	public LineaReparacion() {
		super();
	}

	public Reparacion getReparacion() {
		return reparacion;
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

	public Double getPrecioTarifa() {
		return precioTarifa;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public String getDescripcionPublica() {
		return descripcionPublica;
	}

	public Double getIva() {
		return iva;
	}

	public Double getRecargoEquivalencia() {
		return recargoEquivalencia;
	}

	public Double getDescuento() {
		return descuento;
	}

	/**
	 * Same value as getTotalLinea, for the derived "total" property.
	 */
	public Double getTotal() {
		return getTotalLinea();
	}

	/**
	 * cantidad x precio - descuento%, rounded to Factura.DECIMALS.
	 */
	public Double getTotalLinea() {
		// Example: cantidad 2, precio 45.50 and descuento 10 give 91 × 0.9 = 81.9. iva and
		// recargoEquivalencia stay out of the total. A null cantidad, precio or descuento throws
		// NullPointerException.
		return Calcular.round(cantidad.doubleValue() * precio.doubleValue()
				* (1 - descuento.doubleValue() / 100), Factura.DECIMALS);
	}

	public void setReparacion(Reparacion reparacion) {
		this.reparacion = reparacion;
	}

	public void setReparacion(String numeroSerie) {
		// Reparacion.parseNumeroSerie builds the key for findEntity. getWorkspace() must return a
		// workspace, or the call throws NullPointerException.
		this.setReparacion((Reparacion) getWorkspace().findEntity("reparacion",
				Reparacion.parseNumeroSerie(numeroSerie)));
	}

	/**
	 * Also records the articulo's list price as precioTarifa.
	 */
	public void setArticulo(Articulo articulo) {
		this.articulo = articulo;
		// A null articulo clears the reference but leaves precioTarifa unchanged.
		if (articulo != null) {
			this.setPrecioTarifa(articulo.getPrecio());
		}
	}

	/**
	 * An unknown code leaves the line without articulo.
	 */
	public void setArticulo(String codigoArticulo) {
		this.setArticulo((Articulo) getWorkspace().findEntity("articulo",
				new String[] {codigoArticulo}));
	}

	/**
	 * Negative quantities are stored as given, and the total then comes out negative.
	 */
	public void setCantidad(Double cantidad) {
		this.cantidad = cantidad;
	}

	public void setCantidad(String cantidad) {
		// Each numeric String setter here parses with parseStringToDouble and delegates to the
		// Double overload, so both paths store the same value.
		this.setCantidad(parseStringToDouble(cantidad));
	}

	public void setPrecio(Double precio) {
		this.precio = precio;
	}

	public void setPrecio(String precio) {
		this.setPrecio(parseStringToDouble(precio));
	}

	public void setPrecioTarifa(Double precioTarifa) {
		this.precioTarifa = precioTarifa;
	}

	public void setPrecioTarifa(String precioTarifa) {
		this.setPrecioTarifa(parseStringToDouble(precioTarifa));
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public void setDescripcionPublica(String descripcionPublica) {
		this.descripcionPublica = descripcionPublica;
	}

	public void setIva(Double iva) {
		this.iva = iva;
	}

	public void setIva(String iva) {
		this.setIva(parseStringToDouble(iva));
	}

	public void setRecargoEquivalencia(Double recargoEquivalencia) {
		this.recargoEquivalencia = recargoEquivalencia;
	}

	public void setRecargoEquivalencia(String recargoEquivalencia) {
		this.setRecargoEquivalencia(parseStringToDouble(recargoEquivalencia));
	}

	public void setDescuento(Double descuento) {
		this.descuento = descuento;
	}

	public void setDescuento(String descuento) {
		this.setDescuento(parseStringToDouble(descuento));
	}
}
