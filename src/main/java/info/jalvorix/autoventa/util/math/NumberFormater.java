/*
 * Normalises numbers through a display mask. Each value is formatted by StringFormater in
 * Locale.US, using the mask returned by parseMaskToDouble, and that text is parsed back into a
 * Double or an Integer. String inputs that fail to parse become 0 before formatting.
 */
package info.jalvorix.autoventa.util.math;

import android.util.Log;

import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Locale;

public class NumberFormater
{
    public static Double formatDouble(Double numero, String cMask)
    {
        return formatDouble(numero.doubleValue(), cMask);
    }

    public static Double formatDouble(double numero, String cMask)
    {
        return new Double(StringFormater.format(numero, StringFormater.parseMaskToDouble(cMask), Locale.US));
    }

    public static Double formatDouble(String cNumero, String cMask)
    {
        Double numero = new Double(0);
        try
        {
            // An unparseable string silently becomes 0, so formatDouble("abc", mask) returns 0
            // formatted with the mask.
            numero = new Double(cNumero);
        }
        catch(NumberFormatException nfe) { }
        return formatDouble(numero.doubleValue(), cMask);
    }

    public static Integer formatInteger(Integer numero, String cMask)
    {
        return formatInteger(numero.intValue(), cMask);
    }

    public static Integer formatInteger(int numero, String cMask)
    {
        // The Integer parse needs formatted text with no decimal point; a mask that produces one
        // makes new Integer throw NumberFormatException.
        return new Integer(StringFormater.format((new Double(numero)).doubleValue(), StringFormater.parseMaskToDouble(cMask), Locale.US));
    }

    public static Integer formatInteger(String cNumero, String cMask)
    {
        Integer numero;
        try
        {
            // Unlike formatDouble, a bad string here is logged before falling back to 0.
            numero = new Integer(cNumero);
        }
        catch(NumberFormatException nf)
        {
        	numero = new Integer(0);
            Log.e("NumberFormater", "Format Integer : " + cNumero + " mask " + cMask);
        }
        return formatInteger(numero.intValue(), cMask);
    }
}
