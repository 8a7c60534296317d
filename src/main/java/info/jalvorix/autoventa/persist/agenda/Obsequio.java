package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;

import java.util.Date;
import java.util.List;

/**
 * Obsequio.
 * 
 */
public class Obsequio extends AbstractEntity{
	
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
	 * Constructor.
	 */
	public Obsequio() {
		super();
	}
	
	/**
	 * El obsequio es actualizable si tiene liquidaci&oacute;n.
	 * */

	@Override
	public boolean isUpdatable() {
		// A gift with no settlement is not updatable. This includes one whose settlement reference
		// did not match in setLiquidacion(String).
		return this.getLiquidacion() != null;
	}
	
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
	 * @return vendedor
	 */
	public Vendedor getVendedor() {
		return this.vendedor;
	}
	
	/**
	 * @return cliente
	 */
	public Cliente getCliente() {
		return this.cliente;
	}
	
	/**
	 * @return liquidacion
	 */
	public Liquidacion getLiquidacion() {
		return this.liquidacion;
	}
	
	/**
	 * @return list
	 */
	public List<Entity> getLineaObsequios() {
		// A null order is passed, so the gift lines come back in whatever order the workspace uses
		// by default.
		return getWorkspace().getEntities("lineaobsequio", 
				"id_obsequio = " + this.getId(), null);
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
	 * @param numero para fijar.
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
	 * @param vendedor para fijar.
	 */
	public void setVendedor(Vendedor vendedor) {
		this.vendedor = vendedor;
	}
	
	/**
	 * @param codigoVendedor para fijar.
	 */
	public void setVendedor(String codigoVendedor) {
		
		// An unknown vendor code falls back to a lookup with null keys instead of leaving the
		// result of the first lookup in place.
		Vendedor vendedor = (Vendedor)getWorkspace().findEntity("vendedor", 
				new String [] {codigoVendedor});
		if (vendedor == null){
			vendedor = (Vendedor)getWorkspace().findEntity("vendedor", 
					null);
		}
		this.setVendedor(vendedor);
	}

	/**
	 * @param cliente para fijar.
	 */
	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}
	
	/**
	 * @param codigoCliente para fijar.
	 */
	public void setCliente(String codigoCliente) {
		
		// Unlike setVendedor, there is no fallback here. An unknown client code is stored as
		// whatever findEntity returns.
		this.setCliente((Cliente)getWorkspace().findEntity("cliente", 
				new String [] {codigoCliente}));
	}	
	
	/**
	 * @param liquidacion
	 */
	public void setLiquidacion(Liquidacion liquidacion) {
		this.liquidacion = liquidacion;
	}
	
	/**
	 * @param numeroSerie
	 */
	public void setLiquidacion(String numeroSerie) {
		// The reference is split with Liquidacion.parseNumeroSerie, at the last '/', not with this
		// class's '|' version. A reference with no '/' throws.
		this.setLiquidacion((Liquidacion)getWorkspace().findEntity(
				"liquidacion", Liquidacion.parseNumeroSerie(numeroSerie)));
	}
	
	/**
	 * Separa numero de serie.
	 * @param numeroSerie
	 * @return String[]
	 */
	public static String[] parseNumeroSerie(String numeroSerie) {
		// Splits at the last '|', so "S|42" gives ["S", "42"]. The input must contain '|'.
		// Otherwise index is -1 and substring throws.
		int index = numeroSerie.lastIndexOf('|');
	
		return new String[]{
				numeroSerie.substring(0, index),
				numeroSerie.substring(index + 1)};
	}
	
	/**
	 * vendedor.
	 */
	private Vendedor vendedor = null;
		
	/**
	 * cliente.
	 */
	private Cliente cliente = null;
	
	/**
	 * liquidacion.
	 */
	private Liquidacion liquidacion = null;	
}
