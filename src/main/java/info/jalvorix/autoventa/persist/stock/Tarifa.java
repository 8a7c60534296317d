/*
 * Holds one client's price for one articulo. Articulo.getPrecio(cliente) queries tarifa rows by
 * id_cliente and id_articulo and takes the first. It uses this precio unless it is null, in which
 * case it uses the list price. tienePrecioTarifaDiferente compares the two prices.
 */
package info.jalvorix.autoventa.persist.stock;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.guia.Cliente;

/**
 * Precio de un artículo para un cliente.
 * 
 */
public class Tarifa extends AbstractEntity {

	private Cliente cliente = null;
	private Articulo articulo = null;
	private Double precio = NULL_DOUBLE;

	/**
	 * Constructor.
	 */
	public Tarifa() {
		super();
	}

	public Cliente getCliente() {
		return cliente;
	}

	public Articulo getArticulo() {
		return articulo;
	}

	public Double getPrecio() {
		return precio;
	}

	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	/**
	 * Resolves the client through the workspace by its code as a one-element key, just as
	 * setArticulo resolves the articulo.
	 */
	public void setCliente(String codigoCliente) {
		this.setCliente((Cliente) getWorkspace().findEntity("cliente",
				new String[] {codigoCliente}));
	}

	public void setArticulo(Articulo articulo) {
		this.articulo = articulo;
	}

	public void setArticulo(String codigoArticulo) {
		this.setArticulo((Articulo) getWorkspace().findEntity("articulo",
				new String[] {codigoArticulo}));
	}

	public void setPrecio(Double precio) {
		this.precio = precio;
	}

	public void setPrecio(String precio) {
		this.setPrecio(parseStringToDouble(precio));
	}
}
