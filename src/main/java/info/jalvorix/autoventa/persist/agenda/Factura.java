/*
 * Models an invoice and works out its money figures from the invoice lines and payments in the
 * workspace, which are queried again on every call and never kept in fields. calcular groups line
 * totals into Base buckets keyed by IVA and recargo percentages, sums them into taxable base,
 * taxes and total, and subtracts each payment to get the pending amount. The results stay cached
 * until recalculate clears baseImponible. The payment-method totals, the gift check and the
 * duplicate-payment check are separate passes over the same queried lists.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityUtils;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Factura 
		extends AbstractEntity {

	/**
	 * Decimal places used for money rounding here and in Base.
	 */
	public static int DECIMALS = 2;
	
	/**
	 * Null until calcular runs, and getBases calls calcular first so that it is filled.
	 */
	private Map<String, Base> bases;
	
	private String serie = "";
	private Integer numero = Factura.NULL_INTEGER;
	private Date fecha = new Date(System.currentTimeMillis());
	private Cliente cliente = null;
	private Vendedor vendedor = null;
	private Liquidacion liquidacion = null;
	private Pedido pedido = null;
	
	private Integer lecturaInicial = Factura.NULL_INTEGER;
	private Integer lecturaFinal = Factura.NULL_INTEGER;
	private String observaciones = "";
	
	/**
	 * Cached results of calcular; a null baseImponible is the signal that they must be recomputed.
	 */
	private Double totalFactura = null;
	private Double totalImpuestos = null;
	private Double baseImponible = null;
	private Double totalPuntoVerde = null;
	
	private Double totalPendiente = null;
	
	/**
	 * These are fields, unlike the other accumulators, because recalculate reads their last sums
	 * after calcular has run.
	 */
	private Acumulador acumuladorTotalFactura = new Acumulador(DECIMALS);
	private Acumulador acumuladorPendiente = new Acumulador(DECIMALS);
	
	
	public Factura() {
		super();
	}
	
	public boolean isPendiente(){
		// Triggers calcular through getTotalPendiente and compares the result with NULL_DOUBLE.
		return !this.getTotalPendiente().equals(NULL_DOUBLE);
	}

	public boolean isUpdatable() {
		// True when the invoice has a settlement or is pending; otherwise it scans the payments
		// and becomes true at the first one that has a settlement, stopping there.
		boolean isUpdatable = (this.getLiquidacion() != null || isPendiente());
		if (! isUpdatable){
			Iterator<Entity> iterator = this.getCobros().iterator();
			while(!isUpdatable && iterator.hasNext()){
				Cobro cobro = (Cobro) iterator.next();
				if (cobro.getLiquidacion() != null){
					isUpdatable = true;
				} else {
					isUpdatable = false;
				}
			}
		}
		return isUpdatable;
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
	
	public Cliente getCliente() {
		return cliente;
	}

	public Liquidacion getLiquidacion() {
		return liquidacion;
	}

	public Pedido getPedido() {
		return pedido;
	}

	public List<Entity> getLineaFacturas() {
		// Runs a new workspace query, filtered by this invoice's id, on every call and passes no
		// explicit order.
		return getWorkspace().getEntities("lineafactura", "id_factura = " + this.getId(), null); 
	}
	
	public List<Entity> getCobros() {
		// Uses the same query pattern for payments, ordered by date.
		return getWorkspace().getEntities("cobro", "id_factura = " + this.getId(), "fecha"); 
	}

	public Empresa getEmpresa() {
		return this.getVendedor().getEmpresa();
	}
	
	public Double getBaseImponible() {
		// The total getters here all go through calcular, so the first call computes everything
		// and later calls read the cache.
		this.calcular();
		return baseImponible;
	}

	public Double getTotalImpuestos() {
		this.calcular();
		return totalImpuestos;
	}
	
	
	public Double getTotal() {
		this.calcular();
		return totalFactura;
	}
	
	public Collection<Base> getBases() {
		this.calcular();
		return bases.values();
	}
	
	public Double getTotalPuntoVerde() {
		this.calcular();
		return totalPuntoVerde;
	}

	public Double getTotalPendiente() {
		this.calcular();
		return totalPendiente;
	}

	/** 
	 * Obtiene el total cobrado en efectivo
	 */
	public Double getTotalEfectivo(){
		// Each payment-method total queries the payments again and sums the matching importes at
		// two decimals.
		Acumulador totalEfectivo = new Acumulador(2);
		Iterator<Entity> iterator = this.getCobros().iterator();
		while (iterator.hasNext()){
			Cobro cobro = (Cobro) iterator.next();
			if (cobro.isCobroEfectivo()){
				totalEfectivo.add(cobro.getImporte());
			}
		}
		return totalEfectivo.getAcumulado();
	}
	
	/** 
	 * Obtiene el total cobrado en talones
	 */
	public Double getTotalTalones(){
		Acumulador totalTalones = new Acumulador(2);
		Iterator<Entity> iterator = this.getCobros().iterator();
		while (iterator.hasNext()){
			Cobro cobro = (Cobro) iterator.next();
			if (cobro.isCobroTalones()){
				totalTalones.add(cobro.getImporte());
			}
		}
		return totalTalones.getAcumulado();
	}

	/** 
	 * Obtiene el total cobrado con tarjeta
	 */
	public Double getTotalTarjeta(){
		Acumulador totalTarjeta = new Acumulador(2);
		Iterator<Entity> iterator = this.getCobros().iterator();
		while (iterator.hasNext()){
			Cobro cobro = (Cobro) iterator.next();
			if (cobro.isCobroTarjeta()){
				totalTarjeta.add(cobro.getImporte());
			}
		}
		return totalTarjeta.getAcumulado();
	}

	/** 
	 * Obtiene el total cobrado en otros medios que no sean efectivo o talones
	 */
	public Double getTotalOtrosCobros(){
		Acumulador totalOtros = new Acumulador(2);
		Iterator<Entity> iterator = this.getCobros().iterator();
		while (iterator.hasNext()){
			Cobro cobro = (Cobro) iterator.next();
			// Counts everything that is neither efectivo nor talones, so it includes tarjeta
			// payments and payments with no payment method.
			if (!cobro.isCobroEfectivo() && !cobro.isCobroTalones()){
				totalOtros.add(cobro.getImporte());
			}
		}
		return totalOtros.getAcumulado();
	}
	
	public Double getTotalKgs(){
		Acumulador acumulador = new Acumulador(2);
		Iterator<Entity> iterator = this.getLineaFacturas().iterator();
		while (iterator.hasNext()){
			LineaFactura lineaFactura = (LineaFactura) iterator.next();
			acumulador.add(lineaFactura.getTotalKgs());
		}
		return acumulador.getAcumulado();
	}
	
	public String getObservaciones() {
		return observaciones;
	}
	
	public Integer getLecturaInicial(){
		return lecturaInicial;
	}

	public Integer getLecturaFinal(){
		return lecturaFinal;
	}
	
	public void setSerie(String serie) {
		this.serie = serie;
	}
	public void setNumero(Integer numero) {
		this.numero = numero;
	}
	public void setNumero(String numero) {
		this.setNumero(parseStringToInteger(numero));
	}

	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	public void setFecha(String fecha) {
		this.setFecha(parseStringToDate(fecha));
	}
	public void setVendedor(Vendedor vendedor) {
		this.vendedor = vendedor;
	}
	public void setVendedor(String codigoVendedor) {
		Vendedor vendedor = (Vendedor)getWorkspace().findEntity("vendedor", new String[] {codigoVendedor});
		// If the code matches no vendedor, the lookup is retried with a null key and its result is
		// stored.
		if (vendedor == null){
			vendedor = (Vendedor)getWorkspace().findEntity("vendedor", null);
		}
		this.setVendedor(vendedor);
	}
	
	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}
	
	public void setCliente(String codigoCliente) {
		this.setCliente((Cliente)getWorkspace().findEntity("cliente", new String[] {codigoCliente}));
	}
	
	public void setLiquidacion(Liquidacion liquidacion) {
		this.liquidacion = liquidacion;
	}
	public void setLiquidacion(String numeroSerie) {
		this.setLiquidacion((Liquidacion)getWorkspace().findEntity("liquidacion", Liquidacion.parseNumeroSerie(numeroSerie)));
	}
	public void setPedido(Pedido pedido) {
		this.pedido = pedido;
	}
	
	public void setPedido(String numeroSerie) {
		// An empty string clears the order link, while any other value is split by
		// Pedido.parseNumeroSerie and looked up.
		this.setPedido(
				(numeroSerie.length() > 0) ? (Pedido)getWorkspace().findEntity("pedido", Pedido.parseNumeroSerie(numeroSerie)) : null);
	}
	
	public static String[] parseNumeroSerie(String numeroSerie) {
		// Splits at the last '|', so "A|B|7" gives {"A|B", "7"}; text without '|' makes index -1,
		// and substring throws StringIndexOutOfBoundsException.
		int index = numeroSerie.lastIndexOf('|');
		return new String[] {
			numeroSerie.substring(0, index),
			numeroSerie.substring(index + 1)
		};
	}
	
	
	public void setTotal(Double totalFactura) {
		this.totalFactura = totalFactura;
	}
	public void setTotal(String totalFactura) {
		this.setTotal(AbstractEntity.parseStringToDouble(totalFactura));
	}
	
	public void setTotalPendiente(Double totalPendiente) {
		// Sets remainders within ±0.03 to zero, so 0.02 is stored as 0.0 while 0.04 is kept; a
		// null argument fails on unboxing.
		this.totalPendiente = ( (totalPendiente >= -0.03) && (totalPendiente <= 0.03 ) ) ? new Double(0) : totalPendiente ;
	}
	
	public void setTotalPendiente(String totalPendiente) {
		this.setTotalPendiente(AbstractEntity.parseStringToDouble(totalPendiente));
	}
	
	public void setObservaciones(String observaciones) {
		this.observaciones = observaciones;
	}
	
	public void setLecturaInicial(Integer lecturaInicial) {
		this.lecturaInicial = lecturaInicial;
	}
	public void setLecturaInicial(String numero) {
		this.setLecturaInicial(parseStringToInteger(numero));
	}
	
	public void setLecturaFinal(Integer lecturaFinal) {
		this.lecturaFinal = lecturaFinal;
	}
	public void setLecturaFinal(String numero) {
		this.setLecturaFinal(parseStringToInteger(numero));
	}

	public void recalculate(){
		// Clears baseImponible so that the next getter runs calcular again. In the meantime it
		// sets total and pendiente from the sums left by the last calcular, passing pendiente
		// through the ±0.03 snapping.
		this.baseImponible = null;
		this.setTotal(acumuladorTotalFactura.getAcumulado());
		this.setTotalPendiente(acumuladorPendiente.getAcumulado());		
	}
	
	public boolean hayDemasiadosObsequios(){
		// Counts only lines whose article has a non-zero weight, and treats zero-price lines among
		// them as gifts. The result is true when gifts exceed 30% of that quantity, so 4 gift
		// units out of 10 gives 0.4. With no counted lines, 0/0 is NaN and the result is false.
		double facturado = 0d;
		double obsequio = 0d;
		for (Iterator<Entity> lineas = getLineaFacturas().iterator(); lineas.hasNext();){
			LineaFactura linea = (LineaFactura)lineas.next();
			Articulo articulo = linea.getArticulo();
			if (articulo != null && articulo.getPeso() != 0d){
				if (linea.getPrecio() == 0d)
					obsequio += linea.getCantidad();
				facturado += linea.getCantidad();
			}
		}
		return ((obsequio / facturado) > 0.3);
	}
	
	/** 
	 * Indica si en la factura hay dos cobros iguales vinculados a una liquidación.
	 */
	public boolean hayCobrosIguales(){
		// Compares only payments linked to a settlement. Each one is checked against the earlier
		// linked ones for an equal payment method (EntityUtils.equals) and an exactly equal
		// importe, and the scan stops at the first match.
		boolean result = false;
		ArrayList<Cobro> cobrosLiquidacion = new ArrayList<Cobro>();
		for (Iterator<Entity> cobros = getCobros().iterator(); 
					!result && cobros.hasNext();){
			Cobro cobro = (Cobro) cobros.next();
			if (cobro.getLiquidacion() != null){
				Iterator<Cobro> itCobrosLiquidacion = cobrosLiquidacion.iterator(); 
				while (!result && itCobrosLiquidacion.hasNext()){
					Cobro cL = itCobrosLiquidacion.next();
					if (EntityUtils.equals(cobro.getFormaPago(), cL.getFormaPago()) && 
								(cobro.getImporte().doubleValue() == cL.getImporte().doubleValue()) ){
						result = true;
					} else {
						result = false;
					}
				}
				if (!result){
					cobrosLiquidacion.add(cobro);
				}
			}
		}
		return result;
	}
	
	/*
	 * Calcula bases, impuestos, punto verde, total y pendiente a partir de
	 * las líneas y los cobros, si aún no están calculados.
	 */
	protected void calcular() {
		// Skips all work while cached values are present; in this class only recalculate resets
		// baseImponible to null.
		if (baseImponible == null) {
			this.bases = new TreeMap<String, Base>();
			// Punto verde is kept at 7 decimals, finer than money, and adds cantidad times the
			// article's punto verde for each line with an article.
			Acumulador acumuladorPuntoVerde = new Acumulador(7);
			for (Iterator<Entity> lineas = getLineaFacturas().iterator(); lineas.hasNext();){
				LineaFactura lineaFactura = (LineaFactura)lineas.next();
				if (lineaFactura.getArticulo() != null){
					acumuladorPuntoVerde.add(lineaFactura.getCantidad() * lineaFactura.getArticulo().getPuntoVerde());
				}
				Double recargoEquivalencia = null;
				// Recargo de equivalencia applies only when the client exists and has recargo set
				// to TRUE; otherwise the line goes into a zero-recargo bucket.
				if (getCliente() != null && getCliente().getRecargo().equals(Boolean.TRUE)){
					recargoEquivalencia = lineaFactura.getRecargoEquivalencia();
				} else {
					recargoEquivalencia = new Double(0.0);
				}
				// The key joins both percentages formatted to a fixed width, so lines with the
				// same IVA and recargo share one Base, and the TreeMap orders buckets by that
				// text.
				String key = 
					StringFormater.formatEBCDIC(lineaFactura.getIva(),5,2) + 
						StringFormater.formatEBCDIC(recargoEquivalencia,5,2);
				Base base = this.bases.get(key);
				if (base == null){
					base = new Base();
					base.setPorcentajeIva(lineaFactura.getIva());
					base.setPorcentajeRecargoEquivalencia(recargoEquivalencia);
					this.bases.put(key, base);
				}
				base.add(lineaFactura.getTotalLinea());
			}
			// The total accumulator is a field and must be reset because calcular can run again
			// after recalculate.
			acumuladorTotalFactura.reset();
			Acumulador acumuladorTotalImpuestos = new Acumulador(DECIMALS);
			Acumulador acumuladorBaseImponible = new Acumulador(DECIMALS);
			for (Iterator<Base> bases = this.bases.values().iterator(); bases.hasNext();){
				Base baseFactura = bases.next();
				acumuladorBaseImponible.add(baseFactura.getBase());
				acumuladorTotalImpuestos.add(baseFactura.getTotalIva() + 
						baseFactura.getTotalRecargoEquivalencia());
				acumuladorTotalFactura.add(baseFactura.getTotal());
			}
			baseImponible = acumuladorBaseImponible.getAcumulado();
			totalImpuestos = acumuladorTotalImpuestos.getAcumulado();
			totalPuntoVerde = acumuladorPuntoVerde.getAcumulado();
			// Pendiente starts from the invoice total and subtracts each payment's importe; unlike
			// setTotalPendiente, this path stores the result without the ±0.03 snapping.
			acumuladorPendiente.reset();
			acumuladorPendiente.add(acumuladorTotalFactura.getAcumulado());
			for (Iterator<Entity> itCobro = getCobros().iterator(); itCobro.hasNext();){
				Cobro cobro = (Cobro) itCobro.next();
				acumuladorPendiente.substract(cobro.getImporte());
			}
			totalPendiente = acumuladorPendiente.getAcumulado();
			totalFactura = acumuladorTotalFactura.getAcumulado();
		}
	}


	public Double getCantidadAgrupada(String familia) {
		// Sums the quantities of lines whose article is in the given familia. Lines without an
		// article are skipped, and an article with a null familia throws.
		Acumulador acumulador = new Acumulador(2);
		Iterator<Entity> iterator = this.getLineaFacturas().iterator();
		while (iterator.hasNext()){
			LineaFactura lineaFactura = (LineaFactura) iterator.next();
			if ( (lineaFactura.getArticulo() != null) && 
						(lineaFactura.getArticulo().getFamilia().equals(familia))){
				acumulador.add(lineaFactura.getCantidad());
			}
		}
		return acumulador.getAcumulado();
	}
}
