/*
 * Percentage and rounding helpers for doubles, with boxed and int wrappers that each unbox to one
 * double overload. round is what Acumulador and convert use to hold values to a fixed number of
 * decimals.
 */
package info.jalvorix.autoventa.util.math;

import info.jalvorix.autoventa.util.text.StringFormater;

import java.math.BigDecimal;
import java.util.Locale;

public class Calcular
{
	private final static Locale LOCALE_EN = new Locale("EN", "en");

    public static Double porcentaje(double dividendo, double divisor)
    {
        Double porcen = new Double(0);
        // A zero divisor gives 100 when the dividend is nonzero and 0 when both are zero;
        // otherwise 1 over 4 gives 25.0.
        if(divisor != 0)
                porcen = new Double((dividendo / divisor) * 100);
        else if(dividendo != 0)
                porcen = new Double(100);
        return porcen;
    }

    public static Double porcentaje(Double dividendo, Double divisor)
    {
        return porcentaje(dividendo.doubleValue(), divisor.doubleValue());
    }

    public static Double porcentaje(Integer dividendo, Integer divisor)
    {
        return porcentaje(dividendo.doubleValue(), divisor.doubleValue());
    }

    public static Double porcentaje(int dividendo, int divisor)
    {
        return porcentaje((new Integer(dividendo)).doubleValue(), (new Integer(divisor)).doubleValue());
    }

    public static Double round(Double number, int decimals)
    {
        return round(number.doubleValue(), decimals);
    }

    public static Double round(double number, int decimals)
    {
        if(decimals < 0)
        	throw new IllegalArgumentException();

		// String.valueOf gives the shortest decimal text for the double, so a value such as 2.345
		// is rounded as it is written rather than as its binary value.
		BigDecimal bd = new BigDecimal(String.valueOf(number));
		// One half-up rounding of the decimal text, so a tie goes away from zero: with 2
		// decimals, 2.345 becomes 2.35, -2.345 becomes -2.35 and 2.3449 stays 2.34.
		bd = bd.setScale(decimals, BigDecimal.ROUND_HALF_UP);

        // Formatted in the English locale, so the text has a '.' separator that Double can parse.
        String cNumber = StringFormater.format(bd.doubleValue(), "#########" + (decimals == 0 ? "" : "." + StringFormater.space(decimals).replace(' ', '#')), LOCALE_EN);

        // The mask has nine integer digits and one optional digit per decimal, and the Double is
        // rebuilt by parsing that text.
        return new Double(cNumber);
    }

    private static final double _round(double number, int decimals){

    	return new BigDecimal(String.valueOf(number)).setScale(decimals, BigDecimal.ROUND_HALF_EVEN).doubleValue();

    }

    public static Double convert(Object value, int decimals){

        Double result;

    	try{

    		// The value's toString is parsed first; only text that Double cannot parse falls
    		// through to the mask-based path below.
    		result = round(Double.valueOf(value.toString()), decimals);
    		
    	
    	}catch(NumberFormatException nfe){

    		// The fallback formats the text with the same mask pattern and turns each comma into a
    		// dot before parsing, so a comma decimal separator still yields a Double.
    		result = Double.valueOf(StringFormater.format(value.toString(), "#########" + (decimals == 0 ? "" : "." + StringFormater.space(decimals).replace(' ', '#'))).replaceAll(",", "."));
    	
    	}

    	return result;

    }
}
