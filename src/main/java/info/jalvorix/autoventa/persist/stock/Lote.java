/*
 * Holds one lot of an articulo: its code, an orden and an optional expiry date. Each String
 * overload turns text into the typed value, and the articulo is looked up in the workspace by its
 * codigo. LoteMapping lists lots by orden, then caducidad.
 */
package info.jalvorix.autoventa.persist.stock;

import info.jalvorix.autoventa.persist.AbstractEntity;

import java.util.Date;

/**
 * Lote de un artículo.
 * 
 */
public class Lote extends AbstractEntity {

	private Articulo articulo = null;
	/**
	 * Articulo.getLote compares this code with equals, so matching is exact and case-sensitive.
	 */
	private String lote = "";
	private Integer orden = NULL_INTEGER;
	/**
	 * null when the lot has no expiry date.
	 */
	private Date caducidad = null;

	/**
	 * Constructor.
	 */
	public Lote() {
		super();
	}

	public Articulo getArticulo() {
		return articulo;
	}

	public String getLote() {
		return lote;
	}

	public Integer getOrden() {
		return orden;
	}

	public Date getCaducidad() {
		return caducidad;
	}

	public void setArticulo(Articulo articulo) {
		this.articulo = articulo;
	}

	/**
	 * The code is passed as a one-element key array; codigo is the only ArticuloMapping property
	 * with both flags true.
	 */
	public void setArticulo(String codigoArticulo) {
		this.setArticulo((Articulo) getWorkspace().findEntity("articulo",
				new String[] {codigoArticulo}));
	}

	public void setLote(String lote) {
		this.lote = lote;
	}

	public void setOrden(Integer orden) {
		this.orden = orden;
	}

	public void setOrden(String orden) {
		this.setOrden(parseStringToInteger(orden));
	}

	public void setCaducidad(Date caducidad) {
		this.caducidad = caducidad;
	}

	public void setCaducidad(String caducidad) {
		this.setCaducidad(parseStringToDate(caducidad));
	}
}
