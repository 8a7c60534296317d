package info.jalvorix.autoventa.persist.misc;

import info.jalvorix.autoventa.persist.AbstractEntity;

/**
 * Línea propuesta al crear una factura (artículo, cantidad, precio y lote).
 * 
 */
public class Plantilla extends AbstractEntity {

	/**
	 * Código del artículo.
	 */
	private String codigo = "";
	private String descripcion = "";
	/**
	 * NULL_DOUBLE means no cantidad was chosen, and the row gives no invoice line.
	 */
	private Double cantidad = NULL_DOUBLE;
	private Double precio = NULL_DOUBLE;
	/**
	 * "-" marks an articulo without lot control.
	 */
	private String lote = "";

	/**
	 * Constructor.
	 */
	public Plantilla() {
		super();
	}

	public String getCodigo() {
		return codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public Double getCantidad() {
		return cantidad;
	}

	public Double getPrecio() {
		return precio;
	}

	public String getLote() {
		return lote;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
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

	public void setLote(String lote) {
		this.lote = lote;
	}
}
