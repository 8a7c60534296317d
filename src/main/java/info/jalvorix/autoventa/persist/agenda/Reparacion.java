/*
 * Tracks a repair job with its description, the work done, and links to client, seller, machine
 * and settlement. It derives the taxable base, taxes and total from its lineareparacion rows. The
 * tax getters call calcular, which groups lines into one Base per IVA and surcharge pair and
 * caches the result until recalculate clears baseImponible. String setters parse values or resolve
 * codes through the workspace.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Reparacion extends AbstractEntity{

	public static int DECIMALS = 2;
	
	private String serie = "";
	private Integer numero = NULL_INTEGER;
	private Date fecha = new Date(System.currentTimeMillis());
	private String descripcion = "";
	private String trabajoRealizado = "";
	private Cliente cliente = null;
	private Vendedor vendedor = null;
	private Maquina maquina = null;
	private Liquidacion liquidacion = null;
	
	/**
	 * Cached totals. A null baseImponible means calcular must rebuild them, and setTotal can
	 * overwrite totalReparacion in between.
	 */
	private Double totalReparacion = null;
	private Double totalImpuestos = null;
	private Double baseImponible = null;
	/**
	 * Kept between rebuilds so recalculate can read the last summed total.
	 */
	private Acumulador acumuladorTotalReparacion = new Acumulador(DECIMALS);
	private Map<String, Base> bases;
	
	
	/**
	 * Reports the repair as updatable only once a settlement is linked.
	 */
	@Override
	public boolean isUpdatable() {
		return getLiquidacion() != null;
	}
	public String getSerie() {
		return serie;
	}

	public Integer getNumero() {
		return numero;
	}

	public Date getFecha() {
		return fecha;
	}

	public Vendedor getVendedor() {
		return vendedor;
	}

	public Maquina getMaquina() {
		return maquina;
	}
	
	public Cliente getCliente() {
		return cliente;
	}

	public Liquidacion getLiquidacion() {
		return liquidacion;
	}

	/**
	 * Queries the workspace again on each call, filtering by this repair's id.
	 */
	public List<Entity> getLineaReparaciones() {
		return getWorkspace().getEntities("lineareparacion", "id_reparacion = " + getId(), null);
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
		return totalReparacion;
	}

	/**
	 * Returns the values view of the map built by the latest calcular.
	 */
	public Collection<Base> getBases() {
		calcular();
		return bases.values();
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
	 * Unlike setVendedor, this has no fallback lookup when the code finds nothing.
	 */
	public void setMaquina(String codigoMaquina) {
		Maquina maquina = (Maquina) getWorkspace().findEntity("maquina", 
				new String[]{codigoMaquina});
		setMaquina(maquina);
	}
	
	public void setMaquina(Maquina maquina) {
		this.maquina = maquina;
	}
	
	/**
	 * Falls back to a lookup with no key when the code matches no seller.
	 */
	public void setVendedor(String codigoVendedor) {
		Vendedor vendedor = (Vendedor) getWorkspace().findEntity("vendedor", 
				new String[]{codigoVendedor});
		if (vendedor == null)
			vendedor = (Vendedor) getWorkspace().findEntity("vendedor", null);
		setVendedor(vendedor);
	}

	/**
	 * Unlike the order entity, changing the client here does not pick a machine.
	 */
	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}

	public void setCliente(String codigoCliente) {
		setCliente((Cliente) getWorkspace().findEntity("cliente", 
				new String[]{codigoCliente}));
	}

	public void setLiquidacion(Liquidacion liquidacion) {
		this.liquidacion = liquidacion;
	}

	/**
	 * Uses Liquidacion's parser rather than the one in this class.
	 */
	public void setLiquidacion(String numeroSerie) {
		setLiquidacion((Liquidacion) getWorkspace().findEntity("liquidacion",
				Liquidacion.parseNumeroSerie(numeroSerie)));
	}
	
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	
	public String getDescripcion() {
		return descripcion;
	}
	
	public void setTrabajoRealizado(String trabajoRealizado) {
		this.trabajoRealizado = trabajoRealizado;
	}
	
	public String getTrabajoRealizado() {
		return this.trabajoRealizado;
	}

	/**
	 * Splits at the last '|' only, so "R|12" gives {"R","12"}.
	 */
	public static String[] parseNumeroSerie(String numeroSerie) {
		int i = numeroSerie.lastIndexOf('|');
		return new String[]{numeroSerie.substring(0, i), numeroSerie.substring(i+1)}; 
	}
	
	public void setTotal(Double totalReparacion) {
		this.totalReparacion = totalReparacion;
	}

	public void setTotal(String totalReparacion) {
		setTotal(parseStringToDouble(totalReparacion));
	}

	/**
	 * Marks the cache stale. Until the next rebuild, the total holds the previous rebuild's sum.
	 */
	public void recalculate() {
		baseImponible = null;
		setTotal(acumuladorTotalReparacion.getAcumulado());
	}

	/**
	 * Groups the same way as orders: lines with the same formatted IVA and surcharge add into one
	 * Base. For example, totals 20 and 30 at equal rates give one base of 50. Base, taxes and
	 * total are then summed over the bases.
	 */
	protected void calcular() {
		if (baseImponible == null) {
			bases = new TreeMap<String, Base>();
			for (Entity entity : getLineaReparaciones()) {
				LineaReparacion lineaReparacion = (LineaReparacion) entity;
				// Surcharge applies only when the client exists and is flagged for it. Otherwise
				// it is zero.
				Double recargoEquivalencia = 0d;
				if (getCliente() != null)
					if (getCliente().getRecargo().equals(Boolean.TRUE))
						recargoEquivalencia = lineaReparacion.getRecargoEquivalencia();
				String key = StringFormater.formatEBCDIC(lineaReparacion.getIva(), 5, 2) +  
					StringFormater.formatEBCDIC(recargoEquivalencia, 5 , 2);
				Base base = bases.get(key);
				if (base == null) {
					base = new Base();
					base.setPorcentajeIva(lineaReparacion.getIva());
					base.setPorcentajeRecargoEquivalencia(recargoEquivalencia);
					bases.put(key, base);
				}
				base.add(lineaReparacion.getTotalLinea());
			}
			// Reset before summing so a rebuild does not add onto the previous total.
			acumuladorTotalReparacion.reset();
			Acumulador acumuladorTotalImpuestos = new Acumulador(DECIMALS);
			Acumulador acumuladorBaseImponible = new Acumulador(DECIMALS);
			for (Base base : bases.values()) {
				acumuladorBaseImponible.add(base.getBase());
				acumuladorTotalImpuestos.add(base.getTotalIva() + base.getTotalRecargoEquivalencia());
				acumuladorTotalReparacion.add(base.getTotal());
			}
			baseImponible = acumuladorBaseImponible.getAcumulado();
			totalImpuestos = acumuladorTotalImpuestos.getAcumulado();
			totalReparacion = acumuladorTotalReparacion.getAcumulado();
		}
	}

}
