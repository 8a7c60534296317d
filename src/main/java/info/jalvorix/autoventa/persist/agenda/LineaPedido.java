/*
 * One line of a pedido, shown to users as an albarán: parent Pedido, Articulo, quantity, price,
 * list price, lot, texts, taxes and discount. Totals are computed on demand from cantidad, precio
 * and descuento rather than kept in fields. Setting an Articulo copies its price into
 * precioTarifa, so a loader that sets precioTarifa after articulo keeps the stored value. String
 * setters parse their text and delegate to the typed setters, and reference setters look the
 * entity up through the workspace.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.math.Calcular;

/**
 * Línea de pedido (albarán).
 * 
 */
public class LineaPedido extends AbstractEntity {

	private Pedido pedido = null;
	private Articulo articulo = null;
	private Double cantidad = NULL_DOUBLE;
	private Double precio = NULL_DOUBLE;
	/**
	 * The articulo's list price when it was assigned to the line.
	 */
	private Double precioTarifa = NULL_DOUBLE;
	private String lote = "";
	private String descripcion = "";
	private String descripcionPublica = "";
	private Double iva = NULL_DOUBLE;
	private Double recargoEquivalencia = NULL_DOUBLE;
	private Double descuento = NULL_DOUBLE;

	/**
	 * Constructor.
	 */
	public LineaPedido() {
		super();
	}

	public Pedido getPedido() {
		return pedido;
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

	public String getLote() {
		return lote;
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
		// Example: cantidad 3, precio 10.00 and descuento 15 give 30 × 0.85 = 25.5. iva and
		// recargoEquivalencia are not applied. A null cantidad, precio or descuento throws
		// NullPointerException on doubleValue.
		return Calcular.round(cantidad.doubleValue() * precio.doubleValue()
				* (1 - descuento.doubleValue() / 100), Factura.DECIMALS);
	}

	/**
	 * cantidad x peso of the articulo, 0 without articulo.
	 */
	public Double getTotalKgs() {
		// A null peso on the articulo throws NullPointerException. A negative cantidad gives a
		// negative weight.
		return (articulo != null) 
				? new Double(cantidad.doubleValue() * articulo.getPeso().doubleValue()) 
				: NULL_DOUBLE;
	}

	/**
	 * A line with negative quantity is a credit.
	 */
	public boolean isAbono() {
		// A quantity of exactly 0 does not count as a credit.
		return cantidad.doubleValue() < 0;
	}

	/**
	 * A line with price 0 is a gift.
	 */
	public boolean isRegalo() {
		// The comparison is exact: 0.0 and -0.0 match, while a price of 0.001 does not.
		return precio.doubleValue() == 0;
	}

	/**
	 * The articulo has lot control, so the line needs a lot.
	 */
	public boolean needCodigosBarra() {
		// Boolean.TRUE.equals treats a null controlLote as false instead of throwing.
		return articulo != null && Boolean.TRUE.equals(articulo.getControlLote());
	}

	public void setPedido(Pedido pedido) {
		this.pedido = pedido;
	}

	public void setPedido(String numeroSerie) {
		// Pedido.parseNumeroSerie turns the text into the lookup key for findEntity.
		this.setPedido((Pedido) getWorkspace().findEntity("pedido",
				Pedido.parseNumeroSerie(numeroSerie)));
	}

	/**
	 * Also records the articulo's list price as precioTarifa.
	 */
	public void setArticulo(Articulo articulo) {
		this.articulo = articulo;
		// With a null articulo, the reference is cleared but the previous precioTarifa stays as it
		// was.
		if (articulo != null) {
			this.setPrecioTarifa(articulo.getPrecio());
		}
	}

	/**
	 * An unknown code leaves the line without articulo.
	 */
	public void setArticulo(String codigoArticulo) {
		// Wraps the code in a one-element key array for findEntity and passes the cast result to
		// the typed setter.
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

	public void setPrecioTarifa(Double precioTarifa) {
		this.precioTarifa = precioTarifa;
	}

	public void setPrecioTarifa(String precioTarifa) {
		this.setPrecioTarifa(parseStringToDouble(precioTarifa));
	}

	public void setLote(String lote) {
		this.lote = lote;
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
