/*
 * Holds a route's codigo and descripcion, both starting as empty strings rather than null.
 * RutaMapping declares how these two fields are stored, read from XML and ordered.
 */
package info.jalvorix.autoventa.persist.misc;

import info.jalvorix.autoventa.persist.AbstractEntity;

/**
 * Ruta.
 * 
 */
public class Ruta extends AbstractEntity {

	private String codigo = "";
	private String descripcion = "";

	/**
	 * Constructor.
	 */
	public Ruta() {
		super();
	}

	public String getCodigo() {
		return codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
}
