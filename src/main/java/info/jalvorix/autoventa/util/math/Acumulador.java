/*
 * Keeps a running total that Calcular.round rounds half-up to a set number of decimals, two by
 * default, after every add or subtract, so rounding errors don't build up across many operations.
 */
package info.jalvorix.autoventa.util.math;

public class Acumulador
{
    private Double acumulado;
    private int decimals;

    public Acumulador() {
		super();
		acumulado = new Double(0);
		decimals = 2;
	}

    public Acumulador(int decimals) {
		super();
		acumulado = new Double(0);
		this.decimals = decimals;
	}
    
    /**
     * Only later operations and getAcumulado use the new value; the stored total is not re-rounded
     * until then.
     */
    public void setDecimals(int decimals) {

    	this.decimals = decimals;

    }

    public void add(double number)
    {
    	// Example with 2 decimals: a total of 1.5 plus 0.125 gives 1.625, which is stored as 1.63.
    	acumulado = Calcular.round(acumulado + number, decimals);
    }

    public void add(Double number)
    {
    	add(number.doubleValue());
    }

    public void add(int number)
    {
    	add(new Double(number));
    }

    public void add(Integer number)
    {
    	add(number.doubleValue());
    }

    public void substract(double number)
    {
    	// The amount is rounded before it is negated and passed to add, so subtracting 0.125 with
    	// 2 decimals takes off 0.13.
    	add(Calcular.round(-1 * number, decimals));
    }

    public void substract(Double number)
    {
    	substract(number.doubleValue());
    }

    public void substract(int number)
    {
    	substract(new Double(number));
    }

    public void substract(Integer number)
    {
    	substract(number.doubleValue());
    }

    public void reset()
    {
    	acumulado = new Double(0);
    }
    
    public final Double getAcumulado()
    {
        return Calcular.round(acumulado, decimals);
    }
}
