package info.jalvorix.autoventa.util.text;

import android.util.Log;

import info.jalvorix.autoventa.util.collections.ArrayIterator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Utilidades para dar formato y transformar cadenas.
 */
public class StringFormater {

    /**
     * Dígitos válidos para un número EBCDIC.
     */
    final public static String cEBCDIC_VALUES_OK = "1234567890";

    /**
     * Caracteres que sustituyen al último dígito de un número EBCDIC negativo.
     */
    final public static String cNEG_SUFFIX = "}JKLMNOPQR";

    /**
     * Formato normal.
     */
    final public static int nNORMAL_TYPE = 0;

    /**
     * Formato tipo 'n'.
     */
    final public static int n_TYPE = 1;

    /**
     * Formato tipo 'l'.
     */
    final public static int nL_TYPE = 2;

    /**
     * Formato justificado a la izquierda.
     */
    final static public int nLEFT_ALIGN = 0;

    /**
     * Formato centrado.
     */
    final static public int nCENTER_ALIGN = 1;

    /**
     * Formato justificado a la derecha.
     */
    final static public int nRIGHT_ALIGN = 2;

    /**
     * Formato para Español.
     */
    public static final Locale DEFAULT_LOCALE = new Locale("ES", "es");

    /**
     * The two-character sequences come first in the alternation, so CRLF or LFCR counts as one
     * break instead of two breaks with an empty line between.
     */
    private static final Pattern pattern = Pattern.compile("\n\r|\r\n|\n|\r");

    private static final Pattern VOWEL_END = Pattern.compile(".*[aeiouAEIOU]");

    /** Caracteres odiosos para normalizar cadena. */
    private static char []noNormalized = {'á','à','ä','é','è','ë','ì','í','ï','ó','ò','ú','ù','ü'};
    private static char []normalized = {'a','a','a','e','e','e','i','i','i','o','o','u','u','u'};

    /**
     * Devuelve el plural.
     * 
     * @param cSource
     * @return
     */
    public static String plural(String cSource) {
        // Mirar si termina por mayuscula o minuscula.
        boolean lower = cSource.substring(cSource.length() - 1).toLowerCase()
                .equals(cSource.substring(cSource.length() - 1));
        String cResult = lower ? "s" : "S";
        
        // Si no termina en vocal se añade "es".
        if (!endsWithVowel(cSource)) {
            cResult = (lower ? "es" : "ES");
        }
        return cSource.concat(cResult);
    }

    /**
     * Comprueba si la palabra termina por vocal.
     * 
     * @param word
     * @return
     */
    public static boolean endsWithVowel(final String word) {
        // Only unaccented a, e, i, o, u count as vowels, and matches() must cover the whole word,
        // so a word containing a line break never matches.
        return VOWEL_END.matcher(word).matches();
    }
    
    /**
     * decapitaliza cadena: ApplePie a applePie
     * 
     * @param cSource
     * @return
     */
    public static String decapitalize(String cSource) {
        // Empty input throws StringIndexOutOfBoundsException.
        return cSource.substring(0, 1).toLowerCase().concat(
                cSource.substring(1, cSource.length()));
    }

    /**
     * capitaliza una cadena: applePie a ApplePie
     * 
     * @param cSource
     * @return
     */
    public static String capitalize(String cSource) {
        // Empty input throws StringIndexOutOfBoundsException.
        return cSource.substring(0, 1).toUpperCase().concat(
                cSource.substring(1, cSource.length()));
    }

    /**
     * Incrementa el valor numérico de una cadena.
     * 
     * @param cSource
     * @param increment
     * @return
     */
    public static String increment(String cSource, int increment) {
        String cResult = cSource;
        int nLength = cSource.length();
        // Only the trailing run of digits is incremented, and it keeps its width and leading
        // zeros: "A009" plus 1 gives "A010". The width never grows because formatEBCDIC clamps, so
        // "A99" plus 1 stays "A99". Text without trailing digits is returned unchanged.
        StringBuffer cWork = new StringBuffer(nLength);
        int nCont = nLength;

        // Extraer número a partir del final de la cadena.
        while (nCont > 0 && Character.isDigit(cSource.charAt(nCont - 1))) {
            cWork.insert(0, cSource.charAt(nCont - 1));
            nCont--;
        }

        if (cWork.length() > 0) {
            // Incrementar.
            cResult = cSource.substring(0, nCont)
                    + formatEBCDIC(Double.parseDouble(cWork.toString())
                            + increment, cWork.length(), 0);
        }
        return cResult;
    }

    /**
     * Cadena de espacios.
     * 
     * @param nLength
     *            Longitud de la cadena a variar.
     * @return nResultado Cadena de nLength espacios.
     */
    public static String space(int nLength) {
        StringBuffer cResult = new StringBuffer(0);
        for (int nCount = 0; nCount < nLength; nCount++)
            cResult.append(" ");
        return cResult.toString();
    }

    /**
     * Justificación del texto a la izquierda.
     * 
     * @param cSource
     * @param nLength
     * @return
     */
    public static String alignLeft(String cSource, int nLength) {
        return align(cSource, nLength, nLEFT_ALIGN, true);
    }

    /**
     * Justificación del texto centrada.
     * 
     * @param cSource
     * @param nLength
     * @return
     */
    public static String alignCenter(String cSource, int nLength) {
        return align(cSource, nLength, nCENTER_ALIGN, true);
    }

    /**
     * Justificación del texto a la derecha.
     * 
     * @param cSource
     * @param nLength
     * @return
     */
    public static String alignRight(String cSource, int nLength) {
        return align(cSource, nLength, nRIGHT_ALIGN, true);
    }

    /**
     * Justifica un texto una longitud.
     * 
     * @param cSource
     *            Texto a justificar.
     * @param nLength
     *            Longitud requerida.
     * @param nAlignType
     *            Tipo de alineacion (derecha, izqda o centrado).
     * @param spaces
     *            Si se rellena con espacios hasta la longitud requerida.
     * @return Justificado.
     */
    public static String align(String cSource, int nLength, int nAlignType,
            boolean spaces) {
        if (cSource == null) {
            Log.i("StringFormater", "Alineando string nulo. Asignando \"\"");
            cSource = "";
        }
        StringBuffer cResult;

        // Si la longitud es menor que el tamaño recibido, justificar.
        if (cSource.length() <= nLength) {
            // Obtener los espacios de la izquierda.
            int nStart = 0;
            int nLengthSource = cSource.length();
            switch (nAlignType) {
            case nLEFT_ALIGN:
                // nStart = 0, default.
                break;
            case nRIGHT_ALIGN:
                nStart = nLength - nLengthSource;
                break;
            case nCENTER_ALIGN:
                // Integer division puts an odd extra space on the right: "ab" centered in 5 gives
                // " ab  ".
                nStart = (nLength - nLengthSource) / 2;
                break;
            default:
            }

            // Generar los espacios a la izquierda + cSource + espacios a la
            // derecha.
            cResult = new StringBuffer(space(nStart));
            for (int nCount = 0; nCount < nLengthSource; nCount++)
                cResult.append(cSource.charAt(nCount));
            // With spaces false only the left padding is added, so left or centered text can end
            // up shorter than nLength.
            if (spaces)
                cResult = cResult.append(space(nLength - cResult.length()));
        } else {
            // Acortar si la longitud es menor que el tamaño.
            if (nAlignType == nRIGHT_ALIGN) {
                // Right alignment keeps the last nLength characters, so "12345" at 3 gives "345".
                // formatEBCDIC therefore always returns exactly nLength characters.
                cResult = new StringBuffer(cSource.substring(cSource.length()
                        - nLength));
            } else {
                // Cortar por el último espacio o guion dentro de la longitud.
                int cut = Math.max(cSource.substring(0, nLength).lastIndexOf(
                        ' '), cSource.substring(0, nLength).lastIndexOf('-'));
                // A break found at index 0 is ignored, and the text is then cut hard at nLength.
                // The separator itself is dropped: "hola mundo" at 7 gives "hola" plus three
                // spaces when spaces is true. Centered text too long to fit is cut this same way
                // and not centered.
                if (cut > 0) {
                    cResult = new StringBuffer(cSource.substring(0, cut)
                            + (spaces ? space(nLength - cut) : ""));
                } else {
                    cResult = new StringBuffer(cSource.substring(0, nLength));
                }
            }
        }

        return cResult.toString();
    }

    public static String normalize(String string) {
		// Lowercasing first means only lowercase accented letters need listing. noNormalized and
		// normalized are parallel arrays of equal length, with entry i replaced by entry i;
		// unlisted letters such as 'ñ' stay as they are.
		final String oldString = string.toLowerCase();
		String normalizedString = oldString;
		for (int i = 0; i < noNormalized.length; i++) {
			normalizedString = normalizedString.replace(noNormalized[i], normalized[i]);
		}
		return normalizedString;
	}
    
    /**
     * Da formato mediante una máscara pro defecto.
     * 
     * @param date
     *            Fecha a formatear.
     * @param cMask
     *            Máscara a aplicar.
     */
    public static String format(final Date date, final String cMask) {
        // A null date gives "". The pattern uses the device's default locale, not DEFAULT_LOCALE.
        String result = "";
        if (date != null) {
            final SimpleDateFormat d = new SimpleDateFormat(cMask);
            final StringBuffer cResult = new StringBuffer(cMask.length());
            result = d.format(date, cResult, new FieldPosition(0)).toString();
        }
        return result;
    }

    /**
     * Convierte un número en una cadena de tiempo según la máscara.
     * 
     * @param nNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     */
    public static String toStringTime(Double nNumber, String cMask) {
        double date = nNumber;
        String entero = format(Math.floor(date), "####");
        double numAux = Math.floor(date);
        double resto = (date - numAux)*100;
        StringBuffer buf = new StringBuffer();
        buf.append(entero);
        // Masks ending in "mm" or "ss" get ":" and the remainder times 0.6 in two digits, so 50
        // becomes 30 and 5.1 gives "5:06".
        // Masks ending in "hh" get the raw remainder between " días " and " horas ". Any other
        // mask returns only the whole part.
        if(cMask.toLowerCase().endsWith("ss")||cMask.toLowerCase().endsWith("mm")) {
          String resto2 = format(resto*0.6,"00");
          buf.append(":");
          buf.append(resto2);
        }else if(cMask.toLowerCase().endsWith("hh")) {
          buf.append(" días ");
          buf.append(resto);
          buf.append(" horas ");
        }
        
        return buf.toString();
    }
    
    /**
     * Da formato mediante una máscara.
     * 
     * @param nNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     */
    public static String format(int nNumber, String cMask) {
        return format(new Double(nNumber).doubleValue(), cMask);
    }

    /**
     * Da formato mediante una máscara.
     * 
     * @param nNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     */
    public static String format(Integer nNumber, String cMask) {
        // A null Integer is formatted as 0, as is a null Double.
        return format((nNumber == null ? 0d : nNumber.doubleValue()), cMask);
    }

    /**
     * Da formato mediante una máscara.
     * 
     * @param nNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     */
    public static String format(float nNumber, String cMask) {
        return format(new Float(nNumber), cMask);
    }

    /**
     * Da formato mediante una máscara.
     * 
     * @param nNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     */
    public static String format(Float nNumber, String cMask) {
        return format(nNumber.doubleValue(), cMask);
    }

    /**
     * Da formato mediante una máscara.
     * 
     * @param nNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     */
    public static String format(Double nNumber, String cMask) {
        return format((nNumber == null ? 0d : nNumber.doubleValue()), cMask);
    }

    /**
     * Da formato mediante una máscara.
     * 
     * @param cNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     */
    public static String format(String cNumber, String cMask) {
        // Input is read in Spanish notation, with '.' grouping thousands and ',' as the decimal
        // mark: "1.234,56" becomes 1234.56, and "1.5" becomes 15.
        return format(new Double(cNumber.replaceAll("\\.", "")
                .replaceAll(",", ".")), cMask);
    }

    /**
     * Formatea un número mediante una máscara.
     * 
     * @param nNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     * @return cNumber Número formateado.
     */
    public static String format(double nNumber, String cMask) {
        return format(nNumber, cMask, DEFAULT_LOCALE);
    }

    /**
     * Formatea un número mediante una máscara, limitándolo a los valores que
     * admite la máscara.
     * 
     * @param nNumber
     *            Número a formatear.
     * @param cMask
     *            Máscara a aplicar.
     * @param locale
     *            Configuración regional de los símbolos.
     * @return cNumber Número formateado.
     */
    public static String format(double nNumber, String cMask, Locale locale) {
        // The value is clamped to what the mask can show: "####" allows -999 to 9999, so 12345
        // prints "9999" and -5000 prints "-999". After '#' becomes 9 and commas are dropped, the
        // mask must parse as a number, or NumberFormatException is thrown.
        nNumber = Math.max(Math.min(nNumber, createDouble(cMask, true)), createDouble(cMask, false));
        DecimalFormat d = new DecimalFormat(cMask, new DecimalFormatSymbols(locale));
        // Forces as many decimals as the mask has characters after '.', so "#.##" prints 2 as
        // "2,00" rather than "2".
        int pos = cMask.indexOf('.');
        if (pos != -1) {
            d.setMinimumFractionDigits(cMask.substring(pos + 1, cMask.length()).length());
        }

        return d.format(nNumber);
    }

    public static String format(Number number, String cMask) {
        return format(number.doubleValue(), cMask);
    }

    /**
     * Formatea un número en EBCDIC.
     * 
     * @param nNumber
     *            Número a convertir.
     * @param nLength
     *            Máxima longitud del número.
     * @return cNumber Número formateado.
     */
    public static String formatEBCDIC(final int nNumber, final int nLength,
            final int nDecimals) {
        return formatEBCDIC(new Double(nNumber).doubleValue(), nLength,
                nDecimals);
    }

    /**
     * Formatea un número en EBCDIC.
     * 
     * @param nNumber
     *            Número a convertir.
     * @param nLength
     *            Máxima longitud del número.
     * @param nDecimals
     *            Número máximo de decimales.
     * @return cNumber Número formateado.
     */
    public static String formatEBCDIC(final float nNumber, final int nLength,
            final int nDecimals) {
        return formatEBCDIC(new Double(nNumber).doubleValue(), nLength,
                nDecimals);
    }

    /**
     * Formatea un número en EBCDIC.
     * 
     * @param nNumber
     *            Número a convertir.
     * @param nLength
     *            Máxima longitud del número.
     * @return cNumber Número formateado.
     */
    public static String formatEBCDIC(final Integer nNumber,
            final int nLength, final int nDecimals) {
        return formatEBCDIC(nNumber.doubleValue(), nLength, nDecimals);
    }

    /**
     * Formatea un número en EBCDIC.
     * 
     * @param nNumber
     *            Número a convertir.
     * @param nLength
     *            Máxima longitud del número.
     * @param nDecimals
     *            Número máximo de decimales.
     */
    public static String formatEBCDIC(final Float nNumber, final int nLength,
            final int nDecimals) {
        return formatEBCDIC(nNumber.doubleValue(), nLength, nDecimals);
    }

    /**
     * Formatea un número en EBCDIC.
     * 
     * @param nNumber
     *            Número a convertir.
     * @param nLength
     *            Máxima longitud del número.
     * @param nDecimals
     *            Número máximo de decimales.
     */
    public static String formatEBCDIC(final Double nNumber, final int nLength,
            final int nDecimals) {
        return formatEBCDIC(nNumber.doubleValue(), nLength, nDecimals);
    }

    /**
     * Formatea un número en EBCDIC.
     * 
     * @param cNumber
     *            Número a convertir.
     * @param nLength
     *            Máxima longitud del número.
     * @param nDecimals
     *            Número máximo de decimales.
     */
    public static String formatEBCDIC(final String cNumber, final int nLength,
            final int nDecimals) {
        return formatEBCDIC(new Double(cNumber).doubleValue(), nLength,
                nDecimals);
    }

    /**
     * Formatea un número en EBCDIC.
     * 
     * @param nNumber
     *            Número a convertir.
     * @param nLength
     *            Máxima longitud del número.
     * @param nDecimals
     *            Números de decimales a añadir.
     * @return cNumber Número formateado.
     */
    public static String formatEBCDIC(double nNumber, final int nLength,
            final int nDecimals) {
        // Determinar el signo del número.
        boolean bNeg = false;
        if (nNumber < 0)
            bNeg = true;
        // Only the magnitude is formatted, so the lower clamp in format never applies here, and
        // the sign survives only as the changed last digit.
        nNumber = Math.abs(nNumber);

        // Formatear número.
        StringBuffer cMask = new StringBuffer(0);

        // nCount = 0 -> aumentar en 1 para los \".\" de los decimales.
        for (int nCount = 0; nCount < nLength + (nDecimals > 0 ? 1 : 0); nCount++) {
            // El punto decimal (si corresponde) se situa a partir del nº de
            // decimales en la máscara.
            if (nDecimals == 0 || nCount != nLength - nDecimals)
                cMask.append("#"); // Normal.
            else
                cMask.append("."); // Si toca decimal.
        }
        // The mask has nLength digit places with a '.' before the last nDecimals of them. For
        // example, nLength 5 and nDecimals 2 give "###.##", so format clamps the value to 999.99.
        // DEFAULT_LOCALE prints ',' as the decimal mark, and the next step deletes it, so the
        // decimals become implied: 12.5 becomes "12,50", then "1250", then "01250" once
        // right-aligned to 5 and spaces turned into zeros.
        StringBuffer cResult = new StringBuffer(format(nNumber,
                cMask.toString()));

        // Formato europeo -> Elimina la coma decimal.
        if (nDecimals > 0)
            cResult.deleteCharAt(cResult.lastIndexOf(","));

        // Si el número era negativo.
        if (bNeg) {
            // Cambiar valor asciiEBCDIC por su correspondiente negativo.
            int nSuffix = new Integer(cResult.substring(cResult.length() - 1));
            // The sign is carried by the last digit: digit d is replaced by cNEG_SUFFIX.charAt(d),
            // so 0 becomes '}' and 1 to 9 become 'J' to 'R'. With the sizes above, -12.5 gives
            // "0125}".
            cResult = cResult.deleteCharAt(cResult.length() - 1);
            cResult = cResult.append(cNEG_SUFFIX.substring(nSuffix,
                    (nSuffix + 1)));
        }
        // Justificar a la derecha (puede ocasionar un desborde del tamaño de
        // entrada).
        return alignRight(cResult.toString(), nLength).replace(' ', '0');
    }

    /**
     * Conserva únicamente las letras y los dígitos de la cadena.
     * 
     * @param cSource
     *            Cadena original.
     * @return Cadena con sólo letras y dígitos.
     */
    public static String retainLettersDigits(final String cSource) {
        StringBuffer cResult = new StringBuffer();
        for (int nCount = 0; nCount < cSource.length(); nCount++) {
            char c = cSource.charAt(nCount);
            if (Character.isLetterOrDigit(c))
                cResult.append(c);
        }
        return cResult.toString();
    }

    /**
     * Conserva únicamente los dígitos de la cadena.
     * 
     * @param cSource
     *            Cadena original.
     * @return Cadena con sólo dígitos.
     */
    public static String retainDigits(final String cSource) {
        // Keeps ASCII 0-9 only, whereas retainLettersDigits and removeChar keep any Unicode letter
        // or digit.
        return cSource.replaceAll("[^0-9]", "");
    }

    /**
     * Invierte una cadena.
     * 
     * Tipo de complejidad: O(tLength)
     * 
     * @param cSource
     *            Cadena a invertir.
     * @return cResult Cadena invertida.
     */
    public static String reverseIt(String cSource) {
        int nLength = cSource.length();
        StringBuffer cResult = new StringBuffer(nLength);
        // Reverses UTF-16 units, so a surrogate pair comes out with its halves swapped.
        for (int nCount = nLength - 1; nCount >= 0; nCount--)
            cResult.append(cSource.charAt(nCount));
        return cResult.toString();
    }

    protected static double createDouble(String cMask, boolean positivo) {
        // Only '#' and '0' are turned into 9; every other mask character stays as written.
        String s = cMask.replace('#', '9').replace('0', '9');
		if (!positivo) {
			if(s.length() > 1){
				// For the lower bound the first two characters become "-9", so on a mask without
				// grouping the minus sign takes one digit place: "9999" gives -999. A
				// one-character mask gets a lower bound of 0.
				s = "-9"+s.substring(2,s.length());
			}else{
				s = "0";
			}
		}
        return Double.parseDouble(parseMaskToDouble(s));
    }

    /**
     * Adapta una mascara al formato Double de Java eliminando las comas de
     * separacion de millares.
     * 
     * @param cMask
     *            Mascara a adaptar.
     * @return Mascara adaptada al formato Double de Java.
     */
    public static String parseMaskToDouble(String cMask) {
        StringBuffer buf = new StringBuffer();
        for (int n = 0; n < cMask.length(); n++) {
			if (cMask.charAt(n)!=',') {
			    buf.append(cMask.charAt(n));
			}
		}
        return buf.toString();
    }

    /**
     * Convierte una cadena de texto a fecha.
     * 
     * @param cText
     *            Texto de la fecha.
     * @return Devuelve una fecha.
     */
    public static Date parseDate(String cText) {
        return parseDate(cText, DEFAULT_LOCALE);
    }

    /**
     * Convierte una cadena de texto a fecha.
     * 
     * @param cText
     *            Texto de la fecha.
     * @param locale
     *            Formato en el que viene el texto.
     * @return Devuelve una fecha.
     */
    public static Date parseDate(String cText, Locale locale) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Short input is completed with the current month. One or two characters are a day, so "5"
        // becomes "05" followed by the two-digit month. Three characters such as "512" become
        // "0512", meaning day 05 of month 12. Non-numeric short input throws
        // NumberFormatException.
        if (cText.length() < 3) {
            cText = formatEBCDIC(cText, 2, 0).concat(
                    formatEBCDIC(calendar.get(Calendar.MONTH) + 1, 2, 0));
        } else if (cText.length() == 3) {
            cText = "0".concat(cText);
        }
        // Text still under five characters holds only day and month, so the current four-digit
        // year is appended for the ddMMyyyy pattern.
        if (cText.length() < 5) {
            cText = cText.concat(formatEBCDIC(calendar.get(Calendar.YEAR), 4, 0));
        }
        Date d = null;
        // Patterns are tried in order and the first that parses wins. For each pattern, the
        // variants with a time come before the bare date, because parse(String) accepts a match of
        // a leading part and would drop the time.
        String[] formats = new String[] { "dd/MM/yy", "dd-MM-yy", "dd.MM.yy", "dd MM yy", "ddMMyy",
                "dd/MM/yyyy", "dd-MM-yyyy", "dd.MM.yyyy", "dd MM yyyy", "ddMMyyyy", "dd/MMM/yy",
                "dd-MMM-yy", "dd.MMM.yy", "dd MMM yy", "ddMMMyy", "dd/MMM/yyyy", "dd-MMM-yyyy",
                "dd.MMM.yyyy", "dd MMM yyyy", "ddMMMyyyy" };
        for (int i = 0; i < formats.length; i++) {
            SimpleDateFormat[] dfs = new SimpleDateFormat[] {
                        new SimpleDateFormat(formats[i] + " HH:mm:ss", locale),
                        new SimpleDateFormat(formats[i] + " HHmmss", locale),
                        new SimpleDateFormat(formats[i] + " HH:mm", locale),
                        new SimpleDateFormat(formats[i] + " HHmm", locale),
                        new SimpleDateFormat(formats[i], locale) };
            for (int j = 0; j < dfs.length; j++) {
                try {
                    // SimpleDateFormat is lenient by default, so a value such as day 32 rolls into
                    // the next month instead of failing.
                    d = dfs[j].parse(cText);
                    break;
                } catch (ParseException pe) {
                    // Nada.
                }
            }
            if (d != null) {
                break;
            }
        }

        // Null when no pattern matches.
        return d;
    }

    /**
     * Convierte los retornos en la cadena cText por un elemento <br>
     * de HTML.
     * 
     */
    public static String return2br(String cText) {
        return replaceReturns(cText, "<br/>");
    }

    /**
     * Convierte los retornos, tabulaciones, cariotes en la cadena cText por el
     * String de cReemplazar.
     * 
     */
    public static String replaceReturns(StringBuffer cText, String cReemplazar) {
        return replaceReturns(cText.toString(), cReemplazar);
    }

    /**
     * Convierte los saltos de linea en la cadena cText por cReemplazar y
     * elimina los retornos de carro y tabuladores.
     * 
     * Ejemplo:
     * 
     * String cIn = "Hola\nmundo"; StringFormater.replaceReturns(cIn, "<br>");
     * devuelve: "Hola<br>mundo"
     * 
     **/
    public static String replaceReturns(String cText, String cReemplazar) {
        StringBuffer buffer = new StringBuffer(0);
        for (int n = 0; n < cText.length(); n++) {
            char c = cText.charAt(n);
            // A line feed at index 0 is copied unchanged rather than replaced. Carriage returns
            // and tabs are always dropped, so CRLF yields a single replacement.
            if (c == 10 && n > 0) { // Salto de linea.
                buffer.append(cReemplazar);
            } else if (c == 13 || c == 9) { // retorno y tabulador.
                // No hacer nada...
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * Sustituye los saltos de linea en la cadena cText por la secuencia "\n"
     * escrita y elimina los retornos de carro y tabuladores.
     * 
     **/
    public static String replaceReturnsUJAC(String cText) {
        StringBuffer buffer = new StringBuffer(0);
        for (int n = 0; n < cText.length(); n++) {
            char c = cText.charAt(n);
            if (c == '\t') { // tab
                // no hacer nada.
            } else if (c == '\r') { // retorno.
                buffer.append("");
            } else if (c == '\n') {
                // Each line feed becomes the two characters backslash and 'n'; CR and tab are
                // dropped.
                buffer.append("\\n");
            } else {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    public static String exception2String(Throwable throwable) {
		String result = "";
		// A null throwable makes printStackTrace throw NullPointerException, which is caught, so
		// the result is "".
		try {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			throwable.printStackTrace(pw);
			result = sw.toString();
		} catch (final Exception e) {
			// Nothing
		}
		return result;
	}

    /**
     * Escapa las comillas simples (') y la barra inclinada hacia la izquierda
     * (\) con la barra inclinada hacia la izquierda (\)
     * 
     * @param obj
     *            cadena a escapar
     * @return cadena escapada
     */
    public static String escapeQuotes(Object obj) {
        StringBuffer sb = null;
        // Only String values are escaped, so "it's" becomes "it\'s". Other objects are returned
        // through toString unchanged, and null gives "".
        if (obj instanceof String) {
            if (((String) obj).indexOf('\'') != -1
                    || ((String) obj).indexOf('\\') != -1) {
                sb = new StringBuffer();
                for (int i = 0; i < ((String) obj).length(); i++) {
                    char c = ((String) obj).charAt(i);
                    if (c == '\\' || c == '\'')
                        sb.append('\\');
                    sb.append(c);
                }
            }
        }
        return (sb != null ? sb.toString()
                : (obj != null ? obj.toString() : ""));
    }

    /**
     * Elimina todos los caracteres de una cadena excepto numeros y letras.
     * 
     * @param cSource
     * @return Cadena con sólo letras y números.
     */
    public static String removeChar(String cSource) {
        StringBuffer cResult = new StringBuffer();
        for (int nCount = 0; nCount < cSource.length(); nCount++) {
            char c = cSource.charAt(nCount);
            if (Character.isLetterOrDigit(c))
                cResult.append(c);
        }
        return cResult.toString();
    }

    public static List<String> splitLines(Object value) {
        return splitLines(value, Integer.MAX_VALUE);
    }

    public static List<String> splitLines(Object value, int lines, int charsLine) {
        // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from the
        // result when no wrapping is done.
        List<String> lst = Arrays.asList(split(value.toString(), lines, pattern));
        // A charsLine of 0 or less skips wrapping.
        if (charsLine > 0) {
            List<String> l = new ArrayList<String>();
            for (Iterator<String> iterator = lst.iterator(); (l.size() < lines && iterator
                    .hasNext());) {
                // Each line is trimmed. One no longer than charsLine is kept whole; a longer one is
                // cut into pieces of at most charsLine characters, at the last space in each
                // window when there is one, and that space is consumed. For example, "aa bb cc"
                // with charsLine 5 gives "aa" and "bb cc". At most 'lines' pieces are returned.
                String string = iterator.next().trim();
                if (string.length() <= charsLine) {
                    l.add(string);
                } else {
                    int i = 0;
                    while ((l.size() < lines && i < string.length())) {
                        if (i + charsLine >= string.length()) {
                            l.add(string.substring(i));
                            i = i + charsLine;
                        } else {
                            int j = string.substring(i, i + charsLine)
                                    .lastIndexOf(" ");
                            l.add(string.substring(i,
                                    i + (j != -1 ? j : charsLine)));
                            i = i + (j > -1 ? j + 1 : charsLine);
                        }

                    }
                }
                lst = l;
            }
        }
        return lst;
    }

    public static List<String> splitLines(Object value, int lines) {
        return Arrays.asList(split(value.toString(), lines, pattern));
    }

    public static String[] split(String value, int lines, Pattern pattern) {
        // With a positive limit, at most 'lines' pieces are returned, the last one holding the
        // rest of the text, and trailing empty lines are kept.
        return pattern.split(value, lines);
    }

    public static List<String> wrapLine(String buffer, int width) {
        List<String> list = new ArrayList<String>();
        // Only CRLF pairs become spaces; a lone '\n' or '\r' stays in the text.
        String buf = buffer.replaceAll("\r\n", " ");
        while (buf.length() > 0) {
            // Text whose trimmed form starts with '<' is emitted as one line whatever its length.
            // Width must be positive: with 0, align returns "" and buf never shrinks.
            if (buf.length() <= width || buf.trim().startsWith("<")) {
                list.add(buf);
                break;
            }
            String b = align(buf, width, nLEFT_ALIGN, false);
            // align drops the space or hyphen where it cut, so that character starts the next
            // piece: "hola mundo" at width 7 gives "hola" and " mundo".
            buf = buf.substring(b.length());
            list.add(b);
        }
        return list;
    }

    public static String transform(String text, String from, String to) {
        MessageFormat inFormat = new MessageFormat(from);
        MessageFormat outFormat = new MessageFormat(to);
        String s = null;
        try {
            // The text is parsed with `from`, and the extracted arguments are written with `to`:
            // from "{0}/{1}" and to "{1}-{0}" turn "a/b" into "b-a". Returns null when the text
            // does not match `from`.
            s = outFormat.format(inFormat.parse(text));
        } catch (ParseException e) {
        }
        return s;
    }

    public static String ltrim(String text) {
        StringBuffer sb = new StringBuffer(text);
        // Any character with code 32 or below counts as blank, as in String.trim, but only leading
        // ones are removed.
        while (sb.length() > 0 && sb.charAt(0) <= 32) {
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }

    public static String rtrim(String text) {
        StringBuffer sb = new StringBuffer(text);
        // Same rule as ltrim, applied to the trailing end only.
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) <= 32) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    public static String array2csv(Object array) {
        Iterator<?> ite = new ArrayIterator(array);
        String csv = "";
        while (ite.hasNext()) {
            // Elements are joined with "," and never quoted, so a comma inside an element reads
            // the same as the separator.
            csv += ite.next() + (ite.hasNext() ? "," : "");
        }
        return csv;
    }

    public static String replace(String original, char oldChar, String newString) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < original.length(); i++) {
            char c = original.charAt(i);
            if (c == oldChar) {
                buf.append(newString);
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }

    /**
     * Devuelve la entidad numérica HTML del carácter.
     * 
     * @param c
     * @return
     */
    public static String unicodeEscape(char c)
    {
        // Writes the decimal code of one UTF-16 unit, so 'ñ' gives "&#241;". A character outside
        // the BMP needs one call per surrogate.
        return "&#" + ((int) c) + ";";
    }

    /**
     * Convierte cadena en un cierta codificación.
     * 
     * @param originalStr
     *            Cadena original.
     * @param encoding
     *            Codificación de salida.
     * @return La cadena con la codificación convertida.
     */
    public static String convertEncoding(String originalStr, String encoding) {
        String esc = originalStr;
        if (originalStr != null) {
            try {
                // getBytes() encodes with the platform default charset, and the bytes are then
                // decoded as `encoding`. On an unknown encoding the error is logged and the input
                // is returned unchanged; null stays null.
                esc = new String(originalStr.getBytes(), encoding);
            } catch (Exception e) {
                Log.e("StringFormater", "", e);
            }
        }
        return esc;
    }
}
