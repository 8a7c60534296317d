/*
 * Holds one gift line: the Obsequio it belongs to, the Articulo given and its quantity. Each value
 * has a typed setter and a String setter. The String forms either parse the text or resolve a key
 * through the workspace's findEntity, then pass the result to the typed setter, so logic added to
 * a typed setter also applies to parsed input.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.stock.Articulo;

/**
 * Línea de obsequio.
 * 
 */
public class LineaObsequio extends AbstractEntity {

	private Obsequio obsequio = null;
	private Articulo articulo = null;
	private Double cantidad = NULL_DOUBLE;

	/**
	 * Constructor.
	 */
	public LineaObsequio() {
		super();
	}

	public Obsequio getObsequio() {
		return obsequio;
	}

	public Articulo getArticulo() {
		return articulo;
	}

	public Double getCantidad() {
		return cantidad;
	}

	public void setObsequio(Obsequio obsequio) {
		this.obsequio = obsequio;
	}

	/**
	 * Obsequio.parseNumeroSerie turns the text into the lookup key for findEntity. getWorkspace()
	 * must return a workspace, or the call throws NullPointerException.
	 */
	public void setObsequio(String numeroSerie) {
		this.setObsequio((Obsequio) getWorkspace().findEntity("obsequio",
				Obsequio.parseNumeroSerie(numeroSerie)));
	}

	public void setArticulo(Articulo articulo) {
		this.articulo = articulo;
	}

	/**
	 * An unknown code leaves the line without articulo.
	 */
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
}
