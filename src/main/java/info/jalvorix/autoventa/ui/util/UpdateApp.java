/*
 * Downloads a file over HTTP on a background thread into the external download folder and, on
 * success, hands it to the package installer and finishes the activity. doInBackground takes the
 * URL as argument 0 and the file name as argument 1, reports progress through the Comunicar
 * activity, and returns "OK" or null. onPostExecute uses that result and the apkFile field set
 * during the download. setActivity must be called before execute, since both steps use the
 * activity.
 */
package info.jalvorix.autoventa.ui.util;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateApp extends AsyncTask<String,String,String> {
	private final static String PATH_DOWNLOAD = "/download/";
	private final static int BUFFER = 1024;
    private Comunicar activity;
	private File apkFile;

    public void setActivity(Comunicar activity){
        this.activity = activity;
    }


    @Override
    protected void onPostExecute(String result) {
        //quitar progress
		activity.dismissProgressDialog();

        if(result!=null){
			Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
			installApkIntent.setDataAndType(Uri.fromFile(apkFile),"application/vnd.android.package-archive");
			installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			activity.startActivity(installApkIntent);
			activity.finish();
		}else{
			Toast.makeText(activity, "Error en la descarga del programa",Toast.LENGTH_LONG).show();
        }

        super.onPostExecute(result);
    }

    @Override
	protected String doInBackground(String... arguments)  {
		String result ="OK";
		FileOutputStream fos = null;
		InputStream is = null;
		try {

			URL url = new URL(arguments[0]);   
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			// No request body: with output enabled the platform sends a POST instead of the GET.
			c.setDoOutput(false);
			c.connect();

			String PATH = Environment.getExternalStorageDirectory()+ PATH_DOWNLOAD;
	    	File file = new File(PATH);      
	    	file.mkdirs();
			apkFile = new File(file, arguments[1]);
			if (apkFile.exists()) {
				apkFile.delete();
			}
			fos = new FileOutputStream(apkFile);   
			int len = 0;
			
			// The declared length sets the progress maximum; HttpURLConnection gives -1 when the
			// server sends none.
			activity.setMaxProgressDialog(c.getContentLength());
			
			is = c.getInputStream();   
			byte[] buffer = new byte[BUFFER];
			int cont =1;
			while ((len = is.read(buffer)) != -1) {
				// Progress counts whole buffers, not bytes read: the third read reports 3 × 1024 =
				// 3072 even if it was short.
				activity.setAmountProgressDialog(cont * BUFFER);
				fos.write(buffer, 0, len);
				cont++;
			}
			fos.close();   
			is.close();   
			 
		} catch (Exception e) {
			Log.e("UpdateAPP", "Update error! ", e);
			// A null result makes onPostExecute show the error toast instead of starting the
			// install.
			result= null;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				Log.e("UpdateAPP", "Update error! ", e);
			}
		}
		return result;
	}
}
