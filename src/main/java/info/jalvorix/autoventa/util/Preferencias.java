/*
 * Keeps error texts in the app's private file errores.txt. guardarError appends an entry,
 * leerErrores returns the whole file, and borrarErrores deletes it so the next write starts a new
 * file.
 */
package info.jalvorix.autoventa.util;

import android.content.Context;

import info.jalvorix.autoventa.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Preferencias {
	private static final String FILE_NAME_ERRORES = "errores.txt";
	
	private Context context;
	
	public Preferencias(Context context) {
		super();
		this.context = context;
	}

	public int guardarError(String error){
		return write(FILE_NAME_ERRORES, error);
	}
	
	public String leerErrores(){
		return read(FILE_NAME_ERRORES);
	}
	
	public void borrarErrores(){
		context.deleteFile(FILE_NAME_ERRORES);
	}
	
	private int write(String fichero, String valor){
		int idResult =0;
		
		try{
			// append after the errors already stored
			OutputStreamWriter fout= new OutputStreamWriter(context.openFileOutput(fichero,Context.MODE_APPEND));
			// A dashed line before every entry separates it from the previous one; no newline is
			// added after the text.
			String s = "--------------------------------\n"+valor;
            fout.write(s,0,s.length());
            fout.close();
		}catch (Exception e){
			// 0 means success; on failure the caller gets a string resource id for the message.
			idResult = R.string.txt_error_gravar;
		}
		
		return idResult;
	}
	
	private String read(String fichero){
		String valor= null;
		String linea;
		StringBuffer buff = new StringBuffer();
		
		try{
			BufferedReader fin =
			new BufferedReader(
			new InputStreamReader(
			context.openFileInput(fichero)));

			do{
				linea = fin.readLine();
				if(linea==null)break;
				// Every line, the last included, gets a "\n", so line endings come back as "\n".
				buff.append(linea+"\n");
			}while(true);
			valor = buff.toString();
			fin.close();
		}catch (Exception e){
			// null on any failure, including a file that does not exist yet, as after
			// borrarErrores.
			valor=null;
		}
		
		return valor;
	}

}
