/*
 * Tracks a delivery note (its mapping labels it Albarán) with links to client, seller, machine,
 * settlement and invoice, and derives its money totals from the line items it fetches from the
 * workspace. The totals are computed lazily. The getters for base, taxes, total and bases call
 * calcular, which groups lines into one Base per IVA and surcharge pair and sums them. The result
 * stays cached until recalculate clears baseImponible. Setters that take strings parse the value
 * or look the referenced entity up in the workspace by code.
 */
package info.jalvorix.autoventa.persist.agenda;

import android.util.Log;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Pedido extends AbstractEntity {

	/**
	 * Decimal setting passed to each totals accumulator. It is static and non-final, so changing
	 * it affects every instance built afterwards.
	 */
	public static int DECIMALS = 2;
	
	private String serie = "";
	private Integer numero = NULL_INTEGER;
	private Date fecha = new Date(System.currentTimeMillis());
	private Cliente cliente = null;
	private Vendedor vendedor = null;
	private Maquina maquina = null;
	
	private Liquidacion liquidacion = null;
	private Factura factura = null;
	
	/**
	 * Cached results of calcular. A null baseImponible marks the cache as stale, and setTotal can
	 * overwrite totalPedido directly.
	 */
	private Double totalPedido = null;
	private Double totalImpuestos = null;
	private Double baseImponible = null;
	/**
	 * Kept across rebuilds so recalculate can read the last summed total.
	 */
	private Acumulador acumuladorTotalPedido = new Acumulador(DECIMALS);
	/**
	 * Stays null until calcular first runs. Keys are the formatted IVA plus surcharge percentages,
	 * so the TreeMap orders bases by that string.
	 */
	private Map<String, Base> bases;
	
	
	
	/**
	 * Reports the order as updatable only once an invoice is linked.
	 */
	@Override
	public boolean isUpdatable() {
		return getFactura() != null;
	}

	public String getSerie() {
		return serie;
	}

	public Integer getNumero() {
		return numero;
	}

	/**
	 * Joins series and number with a hyphen, so serie "A" with numero 15 gives "A-15".
	 * String.valueOf turns a null series into "null".
	 */
	public String getSerieNumero() {
		return new StringBuilder(String.valueOf(serie)).append("-").append(numero).toString();
	}

	public Date getFecha() {
		return fecha;
	}

	public Vendedor getVendedor() {
		return vendedor;
	}

	public Cliente getCliente() {
		return cliente;
	}

	public Liquidacion getLiquidacion() {
		return liquidacion;
	}

	public Factura getFactura() {
		return factura;
	}

	public Maquina getMaquina() {
		return maquina;
	}

	/**
	 * Runs a new workspace query on each call, filtering lineapedido rows by this order's id, so
	 * each call from a loop costs one query.
	 */
	public List<Entity> getLineaPedidos() {
		return getWorkspace().getEntities("lineapedido", "id_pedido = " + getId(), null);
	}

	public Double getBaseImponible() {
		calcular();
		return baseImponible;
	}

	public Double getTotalImpuestos() {
		calcular();
		return totalImpuestos;
	}

	public Double getTotal() {
		calcular();
		return totalPedido;
	}

	/**
	 * Returns the values view of the map from the latest rebuild. The next rebuild replaces that
	 * map.
	 */
	public Collection<Base> getBases() {
		calcular();
		return bases.values();
	}


	/**
	 * Sums line weights on demand with no caching, apart from calcular.
	 */
	public Double getTotalKgs() {
		Acumulador acumulador = new Acumulador(2);
		for (Entity line : getLineaPedidos()) {
			LineaPedido linea = (LineaPedido) line;
			acumulador.add(linea.getTotalKgs());
		}
		return acumulador.getAcumulado();
	}
	
	public void setSerie(String serie) {
		this.serie = serie;
	}

	public void setNumero(Integer numero) {
		this.numero = numero;
	}

	public void setNumero(String numero) {
		setNumero(parseStringToInteger(numero));
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}

	public void setFecha(String fecha) {
		setFecha(parseStringToDate(fecha));
	}

	public void setVendedor(Vendedor vendedor) {
		this.vendedor = vendedor;
	}

	/**
	 * If no seller matches the code, falls back to a lookup with no key instead of keeping the
	 * first result.
	 */
	public void setVendedor(String codigoVendedor) {
		Vendedor vendedor = (Vendedor) getWorkspace().findEntity("vendedor", 
				new String[]{codigoVendedor});
		if (vendedor == null)
			vendedor = (Vendedor) getWorkspace().findEntity("vendedor", null);
		setVendedor(vendedor);
	}

	/**
	 * When the new client has no machine with an article assigned, the current machine stays as it
	 * was, even if it came from the previous client.
	 */
	public void setCliente(Cliente cliente) {
		Cliente clienteBack = getCliente();
		this.cliente = cliente;

		//Actualizar máquina a la primera máquina que se encuentre que tenga artículo asignado,
		//pero sólo en los casos en que no había cliente, o el cliente ha cambiado.
		if (cliente != null) 
			if ((clienteBack == null) || (!cliente.getCodigo().equals(clienteBack.getCodigo())))
				for (Entity entity : cliente.getMaquinas()) {
					Maquina maquina = (Maquina) entity;
					if (maquina.getArticulo() != null) {
						setMaquina(maquina);
						break;
					}
				}
 	}

	public void setCliente(String codigoCliente) {
		setCliente((Cliente) getWorkspace().findEntity("cliente", 
				new String[]{codigoCliente}));
	}

	public void setLiquidacion(Liquidacion liquidacion) {
		this.liquidacion = liquidacion;
	}

	public void setFactura(Factura factura) {
		this.factura = factura;
	}

	/**
	 * Logs the requested code before resolving it in the workspace.
	 */
	public void setMaquina(String codigoMaquina) {
		Log.i("Pedido", "Código de máquina " + codigoMaquina);
		setMaquina( (Maquina) getWorkspace().findEntity("maquina",
				new String[]{codigoMaquina}));
	}

	public void setMaquina(Maquina maquina) {
		this.maquina = maquina;
		
	}

	/**
	 * Splits the number with Liquidacion's parser, not with this class's own.
	 */
	public void setLiquidacion(String numeroLiquidacion) {
		setLiquidacion( (Liquidacion) getWorkspace().findEntity("liquidacion",
				Liquidacion.parseNumeroSerie(numeroLiquidacion)));
	}

	/**
	 * Splits the number with Factura's parser, not with this class's own.
	 */
	public void setFactura(String numeroFactura) {
		setFactura( (Factura) getWorkspace().findEntity("factura",
				Factura.parseNumeroSerie(numeroFactura)));
	}

	/**
	 * Splits at the last separator, trying '|', then '-', then '/'. For example, "A-B|7" gives
	 * {"A-B","7"}, "S/15" gives {"S","15"}, and a string with no separator gives {"", "0"}.
	 */
	public static String[] parseNumeroSerie(String numeroSerie) {
		int i = numeroSerie.lastIndexOf('|');
		if (i == -1)
			i = numeroSerie.lastIndexOf('-');
		if (i == -1)
			i = numeroSerie.lastIndexOf('/');
		if (i != -1)
			return new String[]{numeroSerie.substring(0, i), numeroSerie.substring(i+1)}; 
		return new String[] {"", "0"};
	}

	/**
	 * Leaves baseImponible untouched, so this value lasts only until calcular rebuilds with a null
	 * cache flag.
	 */
	public void setTotal(Double totalPedido) {
		this.totalPedido = totalPedido;
	}

	public void setTotal(String totalPedido) {
		setTotal(parseStringToDouble(totalPedido));
	}

	/**
	 * Marks the cache stale so the next getter rebuilds from the lines. Until then, the total
	 * holds the previous rebuild's sum.
	 */
	public void recalculate() {
		baseImponible = null;
		setTotal(acumuladorTotalPedido.getAcumulado());
	}

	/**
	 * Counts units only on lines whose article has a nonzero weight. Zero-price lines count both
	 * as gifts and toward the ordered units. For example, 10 units with 4 free gives 0.4, which is
	 * above 0.30. With no weighted lines the ratio is 0/0, NaN, and the comparison is false.
	 */
	public boolean hayDemasiadosObsequios() {
		double pedido = 0, obsequio = 0;
		for (Entity entity : getLineaPedidos()) {
			LineaPedido lineaPedido = (LineaPedido) entity;
			Articulo articulo = lineaPedido.getArticulo();
			if (articulo == null || articulo.getPeso() == 0d)
				continue;
			if (lineaPedido.getPrecio() == 0d)
				obsequio += lineaPedido.getCantidad();
			pedido += lineaPedido.getCantidad();
		}
		return (obsequio/pedido) > 0.30;
	}

	/**
	 * Rebuilds only when baseImponible is null. For example, two lines with the same IVA and
	 * surcharge and totals 10 and 5 share one Base holding 15. Base, taxes and total are then
	 * summed over all bases.
	 */
	protected void calcular() {
		if (baseImponible == null) {
			bases = new TreeMap<String, Base>();
			for (Entity entity : getLineaPedidos()) {
				LineaPedido lineaPedido = (LineaPedido) entity;
				// Surcharge is used only when a client is set and flagged for it. Otherwise the
				// line joins a base with zero surcharge.
				Double recargoEquivalencia = 0d;
				if (getCliente() != null)
					if (getCliente().getRecargo().equals(Boolean.TRUE))
						recargoEquivalencia = lineaPedido.getRecargoEquivalencia();
				String key = StringFormater.formatEBCDIC(lineaPedido.getIva(), 5, 2) +  
					StringFormater.formatEBCDIC(recargoEquivalencia, 5 , 2);
				Base base = bases.get(key);
				if (base == null) {
					base = new Base();
					base.setPorcentajeIva(lineaPedido.getIva());
					base.setPorcentajeRecargoEquivalencia(recargoEquivalencia);
					bases.put(key, base);
				}
				base.add(lineaPedido.getTotalLinea());
			}
			// Reset first so a repeated rebuild does not add onto the previous total.
			acumuladorTotalPedido.reset();
			Acumulador acumuladorTotalImpuestos = new Acumulador(DECIMALS);
			Acumulador acumuladorBaseImponible = new Acumulador(DECIMALS);
			for (Base base : bases.values()) {
				acumuladorBaseImponible.add(base.getBase());
				acumuladorTotalImpuestos.add(base.getTotalIva() + base.getTotalRecargoEquivalencia());
				acumuladorTotalPedido.add(base.getTotal());
			}
			baseImponible = acumuladorBaseImponible.getAcumulado();
			totalImpuestos = acumuladorTotalImpuestos.getAcumulado();
			totalPedido = acumuladorTotalPedido.getAcumulado();
		}
	}



}
