/*
 * Builds fixed-size text pages for printing. Subclasses implement prepare; pages are added with
 * addHoja and filled through the write overloads, each of which ends in the String writer that
 * overwrites characters in place. Each page is an array of 44 line buffers preset to 87 spaces,
 * kept in order in vctHojas. The filled pages are rendered either as printer text with control
 * codes for a PCL, EPSON or N/C target, or as RTF.
 */
package info.jalvorix.autoventa.util.print;

import android.util.Log;

import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Vector;

public abstract class PrinterDocument {

	private static final int MAX_HEIGHT = 44;
	
	public static final int PAD_LEFT = 0;
	
	public static final int PAD_RIGHT = PAD_LEFT + 1;
	
	private static char ESCAPE = (char)27; 
	
	/**
	 * Pages in print order; the last one is the page that getHojaActual returns.
	 */
	protected Vector<StringBuffer[]> vctHojas;
	
	protected StringBuffer buffer;

	public PrinterDocument() {

		vctHojas = new Vector<StringBuffer[]>();

		buffer = new StringBuffer();

	}
	
	protected void addHoja(){
		
		vctHojas.add(crearHoja());

	}
	
	protected StringBuffer[] getHoja(int hoja){
		
		return hoja < vctHojas.size() ? vctHojas.get(hoja) : null;
		
	}

	/**
	 * Needs at least one addHoja call first: with no pages the index is -1 and Vector.get throws.
	 */
	public StringBuffer[] getHojaActual() {

		return vctHojas.get(vctHojas.size() - 1);
	
	}
	
	public String toRTF(){
		
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0\\fnil\\fcharset0 Courier New;}}\r");
		
		buffer.append("\\viewkind4\\uc1\\pard\\lang3082\\f0\\fs20                                                                                 \\par\r");

		StringBuffer [] lineas;
		
		for(int j = 0; j<vctHojas.size(); j++){
			
			lineas = getHoja(j);
			
			for(int k = 0; k<lineas.length; k++){
				
				// Lines go out untrimmed, each followed by an RTF paragraph break.
				buffer.append(lineas[k].toString() + "\\par ");
				
			}
		
		}
		
		buffer.append("}");
		
		return buffer.toString();
	
	}
		
	protected void write(StringBuffer[] buffer, int x, int y, String str, int maxWidth){

		if(str == null){

			str = "";

		}

		String texto;

		if(str.length() <= maxWidth){

			texto = str;

		}else{

			// Overlong text keeps maxWidth - 2 characters plus '*', so with maxWidth 5 "ABCDEFG"
			// becomes "ABC*", one column short of the limit.
			texto = str.substring(0, maxWidth - 2) + "*";
		
		}

		write(buffer, x, y, texto);

	}
	
	protected void write(StringBuffer[] buffer, int x, int y, int value, int maxWidth){
		
		// Whole numbers are widened to double and printed with no decimals.
		write(buffer, x, y, value, 0, maxWidth);

	}

	protected void write(StringBuffer[] buffer, int x, int y, long value, int maxWidth){
		
		write(buffer, x, y, value, 0, maxWidth);

	}

	protected void write(StringBuffer[] buffer, int x, int y, double value, int maxWidth){
		
		write(buffer, x, y, value, 0, maxWidth);

	}
	protected void write(StringBuffer[] buffer, int x, int y, double value, int dec, int maxWidth){

		StringBuffer mask = new StringBuffer(0);

		// Mask with thousands grouping and dec optional decimals; dec 2 gives
		// "###,###,###,###,###.##".
		mask.append("###,###,###,###,###").append(dec > 0 ? "." : "").append(StringFormater.space(dec).replace(" ", "#"));

		String texto = StringFormater.alignRight(StringFormater.format(value, mask.toString()), maxWidth);

		// Starting at x + maxWidth - length puts the last character just before column x +
		// maxWidth, so numbers right-align in their field.
		write(buffer, maxWidth - texto.length() + x, y, texto);
		
	}

	protected void write(StringBuffer[] buffer, int x, int y, String str){

		if(str == null){

			str = "";

		}

		// Lines past the page height are logged and dropped rather than added to the page.
		if(y < buffer.length){

			StringBuffer sb = buffer[y];

			if(str.length() > 0){

				// Overwrites columns x up to x + length; text running past the line end makes the
				// line longer, and a column past the end is reached with spaces.
				while(sb.length() < x) sb.append(' ');
				sb.replace(x, str.length() + x, str);

			}

		}else{

			Log.i("Print", "línea:" + y + " no disponible");
		}

	}

	protected StringBuffer[] crearHoja(){

		// Each line starts as 87 spaces, so writes at any column up to there overwrite rather than
		// insert.
		StringBuffer[] result = new StringBuffer[MAX_HEIGHT];

		for (int j = 0; j < result.length; j++) {

			result[j] = new StringBuffer(StringFormater.space(87));
		
		}

		return result;

	}

	public String toString(String printerType) {

		StringBuffer buffer = new StringBuffer();
		
		// Inicializamos
		if(printerType.equals("PCL")) {
			
			buffer.append(ESCAPE);
			buffer.append("(s0p16.67h12.0v0s0b3T");

		} else if(printerType.equals("EPSON")) {
		
			buffer.append(ESCAPE);
			buffer.append("k2");
			buffer.append(ESCAPE);
			buffer.append("M");
		
		}

		StringBuffer[] lineas;

		for(int j = 0; j<vctHojas.size(); j++){
		
			if(printerType.equals("PCL") || printerType.equals("N/C")) {
				
				// PCL and N/C pages start with ten spaces, which sit before the page's first line
				// only.
				buffer.append(StringFormater.space(10));
			
			}

			lineas = vctHojas.get(j);

			for(int k = 0; k<lineas.length; k++){
				
				for (int l = 0; l < lineas[k].length(); l++) {

					lineas[k].charAt(l);
					
				}
				// Trailing blanks are trimmed so the 87-column padding is not sent to the printer.
				buffer.append(rtrim(lineas[k].toString()) + "\r\n");
			
			}
			
			// Forzamos un salto de página:
			if(printerType.equals("PCL") || printerType.equals("EPSON")){

				buffer.append("\f");
			
			}else if(printerType.equals("N/C")){
				
				buffer.append("< NEW PAGE >");

			}

		
		}

		return buffer.toString();

	}
	
	/**
	 * Drops each line feed and shows each carriage return as '|', so "a\r\nb" becomes "a|b".
	 */
	public String toPrinter(String texto) {

		StringBuffer result = new StringBuffer();

		for(int j = 0; j<texto.length(); j++){

			String c = texto.substring(j, j + 1);

			if(c.equals("\n")){

				c = "";

			}else if (c.equals("\r")){

				c = "|";

			}

			result.append(c);

		}

		return result.toString();

	}
	
	public abstract void prepare();

	protected String getNotNullString(String str) {

		return str == null ? "" : str;
	
	}

	public static String rtrim(String text) {

		StringBuffer sb = new StringBuffer(text);

		// Every trailing character at or below a space, control characters included, is removed,
		// and an all-blank line becomes empty.
		while (sb.length() > 0 && sb.charAt(sb.length() - 1) <= ' ') {

			sb.setLength(sb.length() - 1);

		}

		return sb.toString();
	
	}

}
