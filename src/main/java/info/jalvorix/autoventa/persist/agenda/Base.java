/*
 * Holds one tax bucket of an invoice: a running taxable base plus the IVA and recargo de
 * equivalencia percentages that apply to it. Factura.calcular creates one bucket per distinct
 * percentage pair and feeds each line total through add. It then reads the tax amounts and the
 * total, which are worked out on each call and never stored.
 */
package info.jalvorix.autoventa.persist.agenda;

import info.jalvorix.autoventa.util.math.Acumulador;
import info.jalvorix.autoventa.util.math.Calcular;

public class Base {

	private Double base;
	private Double porcentajeIva;
	private Double porcentajeRecargoEquivalencia;

	public Base() {
		super();
	}

	/**
	 * Rounds the sum to Factura.DECIMALS after each addition, so rounding happens line by line as
	 * the base grows.
	 */
	public void add(Double base) {
		this.base = Calcular.round(this.getBase()+base, Factura.DECIMALS);
	}

	public void setBase(Double base) {
		this.base = base;
	}

	/**
	 * Lazily turns a null base into zero, which lets add work on a fresh instance.
	 */
	public Double getBase() {
		if (base == null) {
			base = new Double(0);
		}
		return base;
	}

	public void setPorcentajeIva(Double porcentajeIva) {
		this.porcentajeIva = porcentajeIva;
	}

	public Double getPorcentajeIva() {
		return porcentajeIva;
	}

	public void setPorcentajeRecargoEquivalencia(
			Double porcentajeRecargoEquivalencia) {
		this.porcentajeRecargoEquivalencia = porcentajeRecargoEquivalencia;
	}

	public Double getPorcentajeRecargoEquivalencia() {
		return porcentajeRecargoEquivalencia;
	}

	public Double getTotalIva(){
		return calcularPorcentaje(this.getPorcentajeIva());
	}

	public Double getTotalRecargoEquivalencia(){
		return calcularPorcentaje(this.getPorcentajeRecargoEquivalencia());
	}

	/**
	 * Rounds to one extra decimal first and then to DECIMALS. For example, base 10.05 at 21 gives
	 * 2.1105, which is cut to three places and then to two. A null percentage fails on unboxing.
	 */
	private Double calcularPorcentaje(Double porcentaje){
		Double result = Calcular.round(this.getBase()*(porcentaje/100.0), Factura.DECIMALS + 1);
		return Calcular.round(result, Factura.DECIMALS );
	}

	public Double getTotal() {
		Acumulador total = new Acumulador(Factura.DECIMALS);
		total.add(this.getBase());
		total.add(this.getTotalIva());
		total.add(this.getTotalRecargoEquivalencia());
		return total.getAcumulado();
	}
}
