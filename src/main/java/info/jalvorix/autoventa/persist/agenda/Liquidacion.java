package info.jalvorix.autoventa.persist.agenda;

import android.util.Log;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.math.Calcular;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Liquidacion.
 * <p>Agrupa las facturas, cobros, pedidos, obsequios y reparaciones
 * de un vendedor.</p>
 * 
 */
public class Liquidacion extends AbstractEntity{
	
	/**
	 * Decimal places used to round the money totals in calcular and the per-article sales total.
	 * Units, weight and gift counts always use a fixed 2.
	 */
	public static int DECIMALS = 2;
	
	/**
	 * serie.
	 */
	private String serie = "";
	
	/**
	 * numero.
	 */
	private Integer numero = NULL_INTEGER;
	
	/**
	 * fecha.
	 */
	private Date fecha = new Date (System.currentTimeMillis());
	
	/**
	 * Liquidacion cerrada.
	 */
	private Boolean cerrada = NULL_BOOLEAN;	
	
	/**
	 * Ingresos en billetes en banco.
	 */
	private Double ingresoBanco = NULL_DOUBLE;	
	
	/**
	 * Total facturación.
	 * Se recalcula cada vez que se accede a alguna de las
	 * propiedades derivadas.
	 */
	private Double totalFacturacion = null;
	
	/**
	 * Total cobrado.
	 */
	private Double totalCobrado = null;
	
	/**
	 * Total Efectivo.
	 */
	private Double totalEfectivo = null;
	
	/**
	 * Total Talon.
	 */
	private Double totalTalon = null;
	
	/**
	 * Total Tarjeta.
	 */
	private Double totalTarjeta = null;
	
	/**
	 * @return serie
	 */
	public String getSerie() {
		return this.serie;
	}
	
	/**
	 * @return numero
	 */
	public Integer getNumero() {
		return this.numero;
	}	
	
	/**
	 * @return fecha
	 */
	public Date getFecha() {
		return this.fecha;
	}
	
	/**
	 * @return cerrada
	 */
	public Boolean getCerrada() {
		return this.cerrada;
	}	
	
	/**
	 * @return ingreso en banco
	 */
	public Double getIngresoBanco() {
		return this.ingresoBanco;
	}	
	
	/**
	 * Obtiene las facturas de la liquidaci&oacute;n.
	 * @return list
	 */
	public List<Entity> getFacturas() {
		// Each child list is queried again from the workspace on every call, filtered by this
		// settlement's id. Nothing is kept between calls.
		return getWorkspace().getEntities("factura", 
				"id_liquidacion = " + this.getId(), "serie,numero");
	}	
	
	/**
	 * Obtiene los cobros de la liquidaci&oacute;n.
	 * @return list
	 */
	public List<Entity> getCobros() {
		return getWorkspace().getEntities("cobro", 
				"id_liquidacion = " + this.getId(), "id");
	}
	
	/**
	 * Obtiene los clientes de la liquidaci&oacute;n.
	 * @return list
	 */
	public List<Entity> getClientes() {
		// Clients whose status is Cliente.SIN_STATUS are left out, even when they are linked to
		// this settlement.
		return getWorkspace().getEntities("cliente", 
				"id_liquidacion = " + this.getId() +
				" and status!=" + Cliente.SIN_STATUS.intValue(), "codigo");
	}
	
	/**
	 * Obtiene los pedidos de la liquidaci&oacute;n.
	 * @return list
	 */
	public List<Entity> getPedidos() {
		return getWorkspace().getEntities("pedido", 
				"id_liquidacion = " + this.getId(), "serie,numero");
	}	
	
	/**
	 * Obtiene los obsequios de la liquidaci&oacute;n.
	 * @return list
	 */
	public List<Entity> getObsequios() {
		return getWorkspace().getEntities("obsequio", 
				"id_liquidacion = " + this.getId(), "serie,numero");
	}
	
	/**
	 * Obtiene las reparaciones de la liquidaci&oacute;n.
	 * @return list
	 */
	public List<Entity> getReparaciones() {
		return getWorkspace().getEntities("reparacion", 
				"id_liquidacion = " + this.getId(), "serie,numero");
	}	
	
	/**
	 * Obtiene las m&aacute;quinas incluidas en la liquidacion.
	 * @return list
	 */
	public List<Entity> getMaquinas() {
		return getWorkspace().getEntities("maquina", 
				"id_liquidacion = " + this.getId(), "codigo");
	}
	
	/**
	 * Obtiene los articulos que aparecen en la liquidacion.
	 * @return list
	 */
	public List<Entity> getArticulos() {
		// Selects articles that appear in any invoice line or any gift line of this settlement.
		// Because the two subqueries are joined with "or", an article found in both is listed
		// once, ordered by codigo.
		StringBuffer buf = new StringBuffer();
		buf.append("select id");
		buf.append(" from articulo where ");
		//Vendidos
		buf.append(" id in ");
		buf.append(" ( select id_articulo from ");
		buf.append(" lineafactura,factura where ");
		buf.append(" lineafactura.id_factura = ");
		buf.append(" factura.id and ");
		buf.append(" factura.id_liquidacion = ");
		buf.append(this.getId());
		buf.append(" ) or ");
		//Obsequiados
		buf.append(" id in ");
		buf.append(" ( select id_articulo from ");
		buf.append(" lineaobsequio,obsequio where ");
		buf.append(" lineaobsequio.id_obsequio = ");
		buf.append(" obsequio.id and ");
		buf.append(" obsequio.id_liquidacion = ");
		buf.append(this.getId());
		buf.append("  ) order by codigo");
		// The full SQL is logged at info level on every call.
		Log.i("sql", buf.toString());
		return getWorkspace().getEntities("articulo",buf.toString());
	}
	
	/**
	 * Obtiene las unidades vendidas, el importe total, el peso
	 * y las unidades obsequiadas por articulo.
	 * @param articulo
	 * @return map
	 */
	public Map<String, Double> getVentasArticulo(Articulo articulo) {
		// The map always holds the keys "unidades", "total", "peso" and "obsequios", even when the
		// article has no lines. The TreeMap keeps them in alphabetical order.
		Map<String, Double> ventas = new TreeMap<String,Double>();
		Acumulador unidades = new Acumulador(2);
		Acumulador peso = new Acumulador(2);
		Acumulador total = new Acumulador(Liquidacion.DECIMALS);
		Acumulador obsequios = new Acumulador(2);
		LineaFactura lineaFactura;
		LineaObsequio lineaObsequio;
		Iterator<Entity> i = getLineasFactura(articulo).iterator();
		while (i.hasNext()){
			lineaFactura = (LineaFactura)i.next();
			unidades.add(lineaFactura.getCantidad());
			total.add(lineaFactura.getTotalLinea());
			peso.add(lineaFactura.getTotalKgs());
		}
		i = getLineasObsequio(articulo).iterator();
		while (i.hasNext()){
			lineaObsequio = (LineaObsequio)i.next();
			obsequios.add(lineaObsequio.getCantidad());
		}
		ventas.put("unidades", unidades.getAcumulado());
		ventas.put("total", total.getAcumulado());
		ventas.put("peso", peso.getAcumulado());
		ventas.put("obsequios", obsequios.getAcumulado());
		return ventas;
	}
	
	/**
	 * Obtiene las lineas de factura del articulo.
	 * @param articulo
	 * @return list
	 */
	private List<Entity> getLineasFactura(Articulo articulo) {
		StringBuffer buf = new StringBuffer();
		buf.append("select id");
		buf.append(" from lineafactura where ");
		// articulo must not be null, because its id is put straight into the SQL text.
		buf.append(" id_articulo = " + articulo.getId() + " and ");
		buf.append(" id_factura in ");
		buf.append(" ( select id from ");
		buf.append(" factura where ");
		buf.append(" factura.id_liquidacion = ");
		buf.append(this.getId());
		buf.append("  )");
		return getWorkspace().getEntities("lineafactura",buf.toString());
	}
	
	/**
	 * Obtiene las lineas de obsequio del articulo.
	 * @param articulo
	 * @return list
	 */
	private List<Entity> getLineasObsequio(Articulo articulo) {
		StringBuffer buf = new StringBuffer();
		buf.append("select id");
		buf.append(" from lineaobsequio where ");
		buf.append(" id_articulo = " + articulo.getId() + " and ");
		buf.append(" id_obsequio in ");
		buf.append(" ( select id from ");
		buf.append(" obsequio where ");
		buf.append(" obsequio.id_liquidacion = ");
		buf.append(this.getId());
		buf.append("  )");
		return getWorkspace().getEntities("lineaobsequio",buf.toString());
	}	
	
	/**
	 * Peso total
	 * @return total kgs.
	 */
	public Double getTotalKgs() {
		// Weight is summed over the invoices of the settlement only. Gifted units add nothing
		// here.
		Acumulador acumulador = new Acumulador(2);
		Factura factura;
		Iterator<Entity> i = getFacturas().iterator();
		while (i.hasNext()){
			factura = (Factura)i.next();
			acumulador.add(factura.getTotalKgs());
		}
		return acumulador.getAcumulado();		
	}	
	
	/**
	 * Devuelve el importe total facturado.
	 * @return total facturacion
	 */
	public Double getTotalFacturacion() {
		
		// Every total getter reruns calcular, which queries all invoices and cobros again. Reading
		// the five totals therefore runs five full recalculations.
		this.calcular();
		return totalFacturacion;
	}
	
	/**
	 * Devuelve el importe total cobrado.
	 * @return total cobrado
	 */
	public Double getTotalCobrado() {
		
		this.calcular();
		return totalCobrado;
	}	
	
	public Double getTotalEfectivo() {
		
		this.calcular();
		return totalEfectivo;
	}
	
	public Double getTotalTalon() {
		
		this.calcular();
		return totalTalon;
	}
	
	public Double getTotalTarjeta() {
		
		this.calcular();
		return totalTarjeta;
	}
	
	/**
	 * Devuelve el importe total de los cobros
	 * agrupado por formas de pago diferentes
	 * @return total cobrado
	 */
	public Map<String, Double> getTotalCobradoPorFormaPago() {
		
		// Groups by the payment form's description, so two forms with the same description end up
		// in one entry. The sum is rounded after each addition using Factura.DECIMALS. For
		// example, cobros of 12.50 and 7.25 under one description give 19.75.
		Cobro cobro;
		Double importe;
		Map<String, Double> cobrosPorFormaPago;
		String key;
		cobrosPorFormaPago = new TreeMap<String, Double>();
		Iterator<Entity> i = this.getCobros().iterator();
		while (i.hasNext()){
			cobro = (Cobro)i.next();
			key = cobro.getFormaPago().getDescripcion(); 
			importe = cobrosPorFormaPago.get(key);
			if (importe == null) {
				importe = new Double(0.0);
			}
			cobrosPorFormaPago.put(key, 
						Calcular.round(
								importe.doubleValue() + 
								cobro.getImporte().doubleValue(),
								Factura.DECIMALS));
		}

		return cobrosPorFormaPago;
	}
	
	/**
	 * @return vendedor
	 */
	public Vendedor getVendedor() {
		// Returns the first vendor in the workspace, whatever settlement this is. get(0) throws
		// when there is no vendor.
		return ((Vendedor)getWorkspace().getEntities("vendedor", null, 
				null).get(0));
	}	
	
	/**
	 * @param serie para fijar.
	 */
	public void setSerie(String serie) {
		this.serie = serie;
	}
	
	/**
	 * @param numero para fijar.
	 */
	public void setNumero(Integer numero) {
		this.numero = numero;
	}	
	
	/**
	 * @param numero(String) para fijar.
	 */
	public void setNumero(String numero) {
		this.setNumero(this.parseStringToInteger(numero));
	}
	
	/**
	 * @param fecha para fijar.
	 */
	public void setFecha(Date fecha) {
		this.fecha = fecha;
	}
	
	/**
	 * @param fecha para fijar.
	 */
	public void setFecha(String fecha) {
		this.setFecha(this.parseStringToDate(fecha));
	}	
	
	/**
	 * @param cerrada para fijar.
	 */
	public void setCerrada(Boolean cerrada) {
		this.cerrada = cerrada;
	}	
	
	/**
	 * @param cerrada para fijar.
	 */
	public void setCerrada(String cerrada) {
		this.setCerrada(this.parseStringToBoolean(cerrada));
	}
	
	/**
	 * @param ingresoBanco para fijar.
	 */
	public void setIngresoBanco(Double ingresoBanco) {
		this.ingresoBanco = ingresoBanco;
	}	
	
	/**
	 * @param ingresoBanco para fijar.
	 */
	public void setIngresoBanco(String ingresoBanco) {
		this.setIngresoBanco(this.parseStringToDouble(ingresoBanco));
	}
	
	/**
	 * Separa numero de serie.
	 * @param numeroSerie
	 * @return String[]
	 */
	public static String[] parseNumeroSerie(String numeroSerie) {
		// Splits at the last '/', so "AB/X/15" gives ["AB/X", "15"]. The input must contain '/'.
		// Without it, index is -1 and substring(0, -1) throws.
		int index = numeroSerie.lastIndexOf('/');
	
		return new String[]{
				numeroSerie.substring(0, index),
				numeroSerie.substring(index + 1)};
	}	
	
	/**
	 * Calcula los campos derivados.
	 */	
	protected void calcular(){
		// Only the exact, case-sensitive codes "EV", "TV" and "TPV" feed the cash, cheque and card
		// totals. Cobros with any other code count only in totalCobrado, so the three parts can
		// add up to less than it.
		Acumulador acumuladorCobrado = new Acumulador(DECIMALS);
		Acumulador acumuladorTotalFactura = new Acumulador(DECIMALS);
		Acumulador acumuladorEfectivo = new Acumulador(DECIMALS);
		Acumulador acumuladorTalon = new Acumulador(DECIMALS);
		Acumulador acumuladorTarjeta = new Acumulador(DECIMALS);
		Iterator<Entity> i = this.getFacturas().iterator();
		Cobro cobro;
		Factura factura;
		while (i.hasNext()) {
			factura = (Factura)i.next();
			acumuladorTotalFactura.add(factura.getTotal()); 
		}
		i = this.getCobros().iterator();
		while (i.hasNext()) {
			cobro = (Cobro)i.next();
			acumuladorCobrado.add(cobro.getImporte());
			if (cobro.getFormaPago().getCodigo().equals("EV")) { 
				acumuladorEfectivo.add(cobro.getImporte());
			} else if (cobro.getFormaPago().getCodigo().equals("TV")) { 
				acumuladorTalon.add(cobro.getImporte());
			} else if (cobro.getFormaPago().getCodigo().equals("TPV")) { 
				acumuladorTarjeta.add(cobro.getImporte());
			}
			
		}
		// The fields are assigned only after both loops finish. If a query or cast fails midway,
		// the previous totals stay in place.
		this.totalFacturacion = acumuladorTotalFactura.getAcumulado();
		this.totalCobrado = acumuladorCobrado.getAcumulado();
		this.totalEfectivo = acumuladorEfectivo.getAcumulado();
		this.totalTalon = acumuladorTalon.getAcumulado();
		this.totalTarjeta = acumuladorTarjeta.getAcumulado();
	}
}
