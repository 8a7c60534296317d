package info.jalvorix.autoventa.persist.stock;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.guia.Cliente;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Artículo.
 * 
 */
public class Articulo extends AbstractEntity {

	private String codigo = "";
	private String descripcion = "";
	private String descripcionPublica = "";
	private Double precio = NULL_DOUBLE;
	private Double puntoVerde = NULL_DOUBLE;
	private Double peso = NULL_DOUBLE;
	private Double iva = NULL_DOUBLE;
	private Double recargoEquivalencia = NULL_DOUBLE;
	private Boolean controlLote = NULL_BOOLEAN;
	private Date fechaTarifa = new Date(System.currentTimeMillis());
	private Boolean ecologico = NULL_BOOLEAN;
	private Boolean productoUe = NULL_BOOLEAN;
	private Boolean precioFijoVenta = NULL_BOOLEAN;
	private Boolean agruparCantidades = NULL_BOOLEAN;
	private String familia = "";

	/**
	 * Constructor.
	 */
	public Articulo() {
		super();
	}

	public String getCodigo() {
		return codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public String getDescripcionPublica() {
		return descripcionPublica;
	}

	/**
	 * @return precio de la lista (P.V.P.)
	 */
	public Double getPrecio() {
		return precio;
	}

	/**
	 * Precio del cliente: el de su fila de la tabla tarifa para este artículo. Sin cliente o sin
	 * tarifa, el precio de la lista. Nunca es null.
	 */
	public Double getPrecio(Cliente cliente) {
		Tarifa tarifa = getTarifa(cliente);
		return (tarifa != null && tarifa.getPrecio() != null) ? tarifa.getPrecio() : getPrecio();
	}

	/**
	 * Indica si el cliente tiene un precio de tarifa propio distinto del precio actual de la lista
	 * (la tarifa del artículo ha cambiado).
	 */
	public boolean tienePrecioTarifaDiferente(Cliente cliente) {
		Tarifa tarifa = getTarifa(cliente);
		return tarifa != null && tarifa.getPrecio() != null
				&& tarifa.getPrecio().doubleValue() != getPrecio().doubleValue();
	}

	/**
	 * Precio por cantidad: el del tramo de tarifaarticulo con la mayor cantidad que no supera la
	 * dada; sin tramo, el precio de la lista.
	 */
	public Double getPrecioTarifa(Double cantidad) {
		TarifaArticulo tarifaArticulo = getTarifaArticulo(cantidad);
		return tarifaArticulo != null ? tarifaArticulo.getPrecio() : getPrecio();
	}

	/**
	 * Descuento por cantidad: el del mismo tramo que getPrecioTarifa; sin tramo, el descuento
	 * dado.
	 */
	public Double getDescuentoTarifa(Double cantidad, Double descuento) {
		TarifaArticulo tarifaArticulo = getTarifaArticulo(cantidad);
		return tarifaArticulo != null ? tarifaArticulo.getDescuento() : descuento;
	}

	public Double getPuntoVerde() {
		return puntoVerde;
	}

	public Double getPeso() {
		return peso;
	}

	public Double getIva() {
		return iva;
	}

	public Double getRecargoEquivalencia() {
		return recargoEquivalencia;
	}

	public Boolean getControlLote() {
		return controlLote;
	}

	public Date getFechaTarifa() {
		return fechaTarifa;
	}

	public Boolean getEcologico() {
		return ecologico;
	}

	public Boolean getProductoUe() {
		return productoUe;
	}

	public Boolean getPrecioFijoVenta() {
		return precioFijoVenta;
	}

	public Boolean getAgruparCantidades() {
		return agruparCantidades;
	}

	public String getFamilia() {
		return familia;
	}

	/**
	 * @return lotes del artículo
	 */
	public List<Entity> getLotes() {
		return getWorkspace().getEntities("lote", "id_articulo = " + this.getId(), null);
	}

	/**
	 * Indica si el artículo tiene un lote con ese código.
	 */
	public boolean tieneLote(String lote) {
		return getLote(lote) != null;
	}

	/**
	 * @return el lote del artículo con ese código, o null
	 */
	public Lote getLote(String codigoLote) {
		Lote result = null;
		for (Iterator<Entity> lotes = getLotes().iterator(); result == null && lotes.hasNext();) {
			Lote lote = (Lote) lotes.next();
			if (lote.getLote().equals(codigoLote)) {
				result = lote;
			}
		}
		return result;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public void setDescripcionPublica(String descripcionPublica) {
		this.descripcionPublica = descripcionPublica;
	}

	public void setPrecio(Double precio) {
		this.precio = precio;
	}

	public void setPrecio(String precio) {
		this.setPrecio(parseStringToDouble(precio));
	}

	public void setPuntoVerde(Double puntoVerde) {
		this.puntoVerde = puntoVerde;
	}

	public void setPuntoVerde(String puntoVerde) {
		this.setPuntoVerde(parseStringToDouble(puntoVerde));
	}

	public void setPeso(Double peso) {
		this.peso = peso;
	}

	public void setPeso(String peso) {
		this.setPeso(parseStringToDouble(peso));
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

	public void setControlLote(Boolean controlLote) {
		this.controlLote = controlLote;
	}

	public void setControlLote(String controlLote) {
		this.setControlLote(parseStringToBoolean(controlLote));
	}

	public void setFechaTarifa(Date fechaTarifa) {
		this.fechaTarifa = fechaTarifa;
	}

	public void setFechaTarifa(String fechaTarifa) {
		this.setFechaTarifa(parseStringToDate(fechaTarifa));
	}

	public void setEcologico(Boolean ecologico) {
		this.ecologico = ecologico;
	}

	public void setEcologico(String ecologico) {
		this.setEcologico(parseStringToBoolean(ecologico));
	}

	public void setProductoUe(Boolean productoUe) {
		this.productoUe = productoUe;
	}

	public void setProductoUe(String productoUe) {
		this.setProductoUe(parseStringToBoolean(productoUe));
	}

	public void setPrecioFijoVenta(Boolean precioFijoVenta) {
		this.precioFijoVenta = precioFijoVenta;
	}

	public void setPrecioFijoVenta(String precioFijoVenta) {
		this.setPrecioFijoVenta(parseStringToBoolean(precioFijoVenta));
	}

	public void setAgruparCantidades(Boolean agruparCantidades) {
		this.agruparCantidades = agruparCantidades;
	}

	public void setAgruparCantidades(String agruparCantidades) {
		this.setAgruparCantidades(parseStringToBoolean(agruparCantidades));
	}

	public void setFamilia(String familia) {
		this.familia = familia;
	}

	/**
	 * @return la fila de tarifa del cliente para este artículo, o null
	 */
	private Tarifa getTarifa(Cliente cliente) {
		Tarifa tarifa = null;
		if (cliente != null && cliente.getId() != null && this.getId() != null) {
			List<Entity> tarifas = getWorkspace().getEntities("tarifa",
					"id_cliente = " + cliente.getId() + " and id_articulo = " + this.getId(), null);
			if (!tarifas.isEmpty()) {
				tarifa = (Tarifa) tarifas.get(0);
			}
		}
		return tarifa;
	}

	/**
	 * @return el tramo con la mayor cantidad menor o igual que la dada, o null
	 */
	private TarifaArticulo getTarifaArticulo(Double cantidad) {
		TarifaArticulo result = null;
		if (cantidad != null) {
			for (Entity entity : getWorkspace().getEntities("tarifaarticulo",
					"id_articulo = " + this.getId(), null)) {
				TarifaArticulo tarifaArticulo = (TarifaArticulo) entity;
				if (tarifaArticulo.getCantidad().doubleValue() <= cantidad.doubleValue()
						&& (result == null || tarifaArticulo.getCantidad().doubleValue()
								> result.getCantidad().doubleValue())) {
					result = tarifaArticulo;
				}
			}
		}
		return result;
	}
}
