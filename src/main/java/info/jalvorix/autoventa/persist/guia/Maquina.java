/*
 * Records one machine: identification strings, references to a Cliente, TipoMaquina, Marca,
 * Articulo and Liquidacion, an ownership flag and the last reading. Each reference has a String
 * setter overload that finds the entity by code in the workspace under its entity name. This is
 * how a record read as text ends up linked to objects. Text numbers and booleans go through the
 * parse helpers inherited from AbstractEntity. Cliente.getMaquinas finds these records through the
 * id of the linked client.
 */
package info.jalvorix.autoventa.persist.guia;

import info.jalvorix.autoventa.persist.AbstractEntity;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.misc.Marca;
import info.jalvorix.autoventa.persist.misc.TipoMaquina;
import info.jalvorix.autoventa.persist.stock.Articulo;

public class Maquina 
		extends AbstractEntity {

	/**
	 * An empty codigo marks a machine added on the terminal.
	 */
	private String codigo = "";
	/**
	 * Stays null until a client is set. Cliente.getMaquinas finds machines through the client's
	 * id, not through this object.
	 */
	private Cliente cliente = null;
	private TipoMaquina tipoMaquina = null;
	private Marca marca = null;
	private String modelo = "";
	private String numeroSerie = "";
	private String numeroMaquina = "";
	private String numeroContrato = "";
	private Articulo articulo = null;
	private Boolean propia = NULL_BOOLEAN;
	/**
	 * Starts as the inherited NULL_INTEGER until a reading is set.
	 */
	private Integer ultimaLectura = NULL_INTEGER;
	private Liquidacion liquidacion = null;

	public Maquina() {
		super();
	}

	public String getCodigo() {
		return codigo;
	}
	public Cliente getCliente() {
		return cliente;
	}
	public TipoMaquina getTipoMaquina() {
		return tipoMaquina;
	}
	public Marca getMarca() {
		return marca;
	}
	public String getModelo() {
		return modelo;
	}
	public String getNumeroSerie() {
		return numeroSerie;
	}
	public String getNumeroMaquina() {
		return numeroMaquina;
	}
	public String getNumeroContrato() {
		return numeroContrato;
	}
	public Articulo getArticulo() {
		return articulo;
	}
	public Boolean getPropia() {
		return propia;
	}
	public Integer getUltimaLectura() {
		return ultimaLectura;
	}
	public Liquidacion getLiquidacion() {
		return liquidacion;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}
	public void setCliente(Cliente cliente) {
		this.cliente = cliente;
	}
	public void setCliente(String codigoCliente) {
		// Looks up under entity name "cliente", the name registered by ClienteMapping. Whatever is
		// found is stored, including a missing result.
		this.setCliente((Cliente)getWorkspace().findEntity("cliente", new String[] {codigoCliente}));
	}
	public void setTipoMaquina(TipoMaquina tipoMaquina) {
		this.tipoMaquina = tipoMaquina;
	}
	public void setTipoMaquina(String codigoTipoMaquina) {
		// Entity names here are lower case, for example "tipomaquina" for the TipoMaquina
		// reference.
		this.setTipoMaquina((TipoMaquina)getWorkspace().findEntity("tipomaquina", new String[] {codigoTipoMaquina}));
	}
	public void setMarca(Marca marca) {
		this.marca = marca;
	}
	public void setMarca(String codigoMarca) {
		this.setMarca((Marca)getWorkspace().findEntity("marca", new String[] {codigoMarca}));
	}
	public void setModelo(String modelo) {
		this.modelo = modelo;
	}
	/**
	 * This is the machine's own serial number. It is unrelated to the numeroSerie parameter of
	 * setLiquidacion(String), which is a liquidacion key.
	 */
	public void setNumeroSerie(String numeroSerie) {
		this.numeroSerie = numeroSerie;
	}
	public void setNumeroMaquina(String numeroMaquina) {
		this.numeroMaquina = numeroMaquina;
	}
	public void setNumeroContrato(String numeroContrato) {
		this.numeroContrato = numeroContrato;
	}
	public void setArticulo(Articulo articulo) {
		this.articulo = articulo;
	}
	public void setArticulo(String codigoArticulo) {
		this.setArticulo((Articulo)getWorkspace().findEntity("articulo", new String[] {codigoArticulo}));
	}
	public void setPropia(Boolean propia) {
		this.propia = propia;
	}
	public void setPropia(String propia) {
		// The text goes through the parseStringToBoolean helper inherited from AbstractEntity.
		this.setPropia(parseStringToBoolean(propia));
	}
	public void setUltimaLectura(Integer ultimaLectura) {
		this.ultimaLectura = ultimaLectura;
	}
	public void setUltimaLectura(String ultimaLectura) {
		// The reading arrives as text and is parsed as an Integer.
		this.setUltimaLectura(parseStringToInteger(ultimaLectura));
	}
	public void setLiquidacion(Liquidacion liquidacion) {
		this.liquidacion = liquidacion;
	}
	/**
	 * This follows the same rule as Cliente.setLiquidacion(String). Null or text without '/'
	 * stores null. Text with '/' is split by Liquidacion.parseNumeroSerie into the lookup key.
	 */
	public void setLiquidacion(String numeroSerie) {
		// Expects "serie/numero". Text without '/' (a machine of no liquidacion) leaves it null.
		this.setLiquidacion(
				(numeroSerie != null && numeroSerie.indexOf('/') > -1) ? (Liquidacion)getWorkspace().findEntity("liquidacion", Liquidacion.parseNumeroSerie(numeroSerie)) : null);
	}
}
