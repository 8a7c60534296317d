/*
 * Synchronises a sales device's local workspace with a remote server through HTTP POST requests
 * that carry form fields and get JSON replies. A button or menu choice calls comunicar, which
 * starts InitializeTask. On its background thread the task mails a copy of the local data and logs
 * in. In full mode it then uploads local tables in a fixed order. It commits, downloads every
 * table, logs out and, when every step worked, replaces the local tables inside one workspace
 * transaction. Every step appends to the shared StringBuffer log, which is shown on screen when
 * the task ends and mailed afterwards. The chosen server URL and HTTP client are cached in fields,
 * and attach hands them and the running task to the activity recreated after a rotation.
 */
package info.jalvorix.autoventa.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.agenda.Obsequio;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.agenda.Reparacion;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.print.agenda.LiquidacionDocument;
import info.jalvorix.autoventa.util.Preferencias;
import info.jalvorix.autoventa.util.mail.EMailSender;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

/**
 * The activity both drives the screen and serves as the protocol helper the background task calls.
 * Requests go one at a time through one cached HttpClient, and each one posts the COMMAND field
 * plus the vendor code held in codigoVendedor.
 */
public class Comunicar extends Activity implements View.OnClickListener {

	/**
	 * Comma-separated recipient list that getCuentaCorreoDestinatario returns when the configured
	 * internet server path contains the substring tied to it. The mail sender receives the whole
	 * string as one argument.
	 */
	private static final String CUENTA_CORREO_ELECTRONICO_AVISO_CAFE_SAM = "usuario2@correo.example,usuario3@correo.example,usuario4@correo.example,usuario5@correo.example,usuario1@correo.example";

	protected static final SimpleDateFormat STRING_TO_DATE = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Item ids for the options menu; onOptionsItemSelected maps them to the same actions as the
	 * two hidden buttons.
	 */
	private static final int COMUNICACIONES_CARGAR = 1;

	private static final int COMUNICACIONES_ACTUALIZAR_PROGRAMA = 2;

	/**
	 * Form field names and COMMAND values. Every request built below sets COMMAND to one of login,
	 * information, upload, download, commit or logout, and adds the vendor code under this field
	 * name.
	 */
	protected static final String CODIGO_VENDEDOR = "vendedor";

	protected static final String DOWNLOAD = "download";

	protected static final String UPLOAD = "upload";

	protected static final String LOGOUT = "logout";

	protected static final String COMMIT = "commit";

	protected static final String LOGIN = "login";

	protected static final String COMMAND = "command";

	protected static final String APPLICATION = "application";

	/**
	 * Created lazily by getHttpClient from the URL in effect at that moment, then reused for every
	 * request of this activity, from login to logout. attach copies it into a recreated activity.
	 */
	private HttpClient httpClient = null;

	/**
	 * Shared progress dialog. updateProgress creates an indeterminate one on the first message,
	 * while actualizarApp replaces it with a horizontal download dialog. setMaxProgressDialog,
	 * setAmountProgressDialog and dismissProgressDialog use it without a null check, so one of
	 * these must have run first.
	 */
	private ProgressDialog pd;

	/**
	 * Survives configuration changes through onRetainNonConfigurationInstance. comunicar builds a
	 * new one only when this is null or finished, because an AsyncTask can be executed once.
	 */
	private InitializeTask task;

	/**
	 * Running communication log. addLog writes to it from the background thread,
	 * refreshInformation shows it, onSaveInstanceState saves it across recreation, and
	 * cuerpoMensaje copies it into mail bodies. StringBuffer synchronises each append.
	 */
	private StringBuffer buffer = new StringBuffer();

	protected static final String INFORMATION = "information";

	protected static final String MESSAGE = "message";

	protected static final String CONFIGURATION = "configuration";

	/**
	 * login returns true only when the first element of the reply's "login" array equals this text
	 * exactly.
	 */
	protected static final String LOGIN_SUCCESSFULLY = "Login Successfully";

	protected static final String NOT_LOGIN = "Not Login";

	protected static final String LOGIN_USER = "user";

	protected static final String LOGIN_PASSWORD = "password";

	/**
	 * logout succeeds when the first element of its reply starts with this text; the text is then
	 * stripped and the remainder logged.
	 */
	protected static final String LOGOUT_SUCCESSFULLY = "Logout Successfully";

	/**
	 * Field names for the table name and the JSON list in upload and download requests; download
	 * replies also carry their rows under ENTITIES_LIST.
	 */
	protected static final String ENTITIES_NAME = "entitiesname";

	protected static final String ENTITIES_LIST = "entitieslist";

	/**
	 * An upload reply starting with this word, ignoring case, makes sendEntities report failure;
	 * "Error en clientes" and "ERROR" both count.
	 */
	protected static final String ERROR = "error";

	private ArrayAdapter<CharSequence> seleccionServidorAdapter = null;

	/**
	 * Chosen once by getURL and kept for the life of the activity, and restored after rotation, so
	 * later spinner changes do not affect it. The spinner is also disabled once a communication
	 * starts.
	 */
	private String url;

	/**
	 * Three flags handed to LiquidacionDocument in getLiquidacion; all start true and nothing
	 * shown here changes them.
	 */
	private boolean[] selected = new boolean[] { true, true, true };

	/**
	 * Vendor code sent with every request. The download button takes it from the local Vendedor
	 * record, while cargarDatos takes whatever the user typed, so a load can run for a different
	 * vendor.
	 */
	String codigoVendedor = null;

	/**
	 * Recipient lists selected by getCuentaCorreoDestinatario. The error list is used whenever a
	 * mail is flagged as an error, whatever the server.
	 */
	private static final String CUENTA_CORREO_ELECTRONICO_AVISO_JOSE = "usuario1@correo.example";
	private static final String CUENTA_CORREO_ELECTRONICO_AVISO_ERROR = "usuario1@correo.example";
	private static final String CUENTA_CORREO_ELECTRONICO_AVISO_GOMBAL = "usuario1@correo.example";
	private static final String CUENTA_CORREO_ELECTRONICO_AVISO_MARC = "usuario1@correo.example,usuario7@correo.example";
	private static final String CUENTA_CORREO_ELECTRONICO_AVISO_PUFIS = "usuario1@correo.example,usuario8@correo.example";
	private static final String CUENTA_CORREO_ELECTRONICO_AVISO_JORDI = "usuario1@correo.example,usuario6@correo.example";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Forzamos el programa en vertical
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Forzamos que la pantalla no se apague al comunicar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.comunicar);

		// Lets the log text view scroll, since a full communication produces many more lines than
		// fit on screen.
		getInformationTextView().setMovementMethod(
				new ScrollingMovementMethod());
		
		// Builds the adapter lazily; the order of its two entries decides which server path getURL
		// picks.
		getSpinnerSelector().setAdapter(getSeleccionServidorAdapter());
		
		getSendButton().setOnClickListener(this);
		getCargarButton().setOnClickListener(this);
		getActualizarButton().setOnClickListener(this);
		getMenuButton().setOnClickListener(this);
		
		// A task kept from the previous instance means a communication is still running. attach
		// points it at this activity and copies the URL and client. The download button and
		// spinner are disabled so the user cannot start a download from them while it runs.
		this.task = (InitializeTask) getLastNonConfigurationInstance();
		
		if (this.task != null) {
			this.task.attach(this);
			getSendButton().setEnabled(false);
			getSpinnerSelector().setEnabled(false);
		}

	}

	/**
	 * detach leaves the task bound to the old activity. Returning the task lets the new instance
	 * fetch it with getLastNonConfigurationInstance and call attach.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (this.task != null) {
			this.task.detach();
		}
		
		return (this.task);
	}

	/**
	 * Salvamos los datos en el cambio de orientacion
	 */
	@Override
	public void onSaveInstanceState(Bundle toSave) {
		// Saves the log, spinner position and chosen URL so onRestoreInstanceState can rebuild the
		// screen state. A null URL is stored as null, and getURL will then compute it again.
		if (buffer != null) {
			toSave.putString("buffer", buffer.toString());
		}
		toSave.putInt("spinner", getSpinnerSelector().getSelectedItemPosition());
		toSave.putString("url", url);

		super.onSaveInstanceState(toSave);
	}

	/**
	 * Recuperamos los datos en el cambio de orientacion
	 */
	@Override
	public void onRestoreInstanceState(Bundle toRestore) {
		super.onRestoreInstanceState(toRestore);

		// When no log was saved the fresh empty buffer is kept. A missing spinner entry reads as
		// position 0, the internet server.
		String buffer = toRestore.getString("buffer");
		
		if (buffer != null) {
			this.buffer = new StringBuffer(buffer);
		}
		getSpinnerSelector().setSelection(toRestore.getInt("spinner"));
		this.url = toRestore.getString("url");

	}

	/**
	 * Views are looked up by id on each call rather than cached in fields.
	 */
	private Spinner getSpinnerSelector() {
		
		return (Spinner) findViewById(R.id.spnSeleccionServidor);
	}

	private TextView getInformationTextView() {
		
		return (TextView) findViewById(R.id.txtInformacion);
	}

	/**
	 * The download button, which triggers the full exchange (upload, then download).
	 */
	private Button getSendButton() {
		
		return (Button) findViewById(R.id.btnDescargar);
	}

	private Button getCargarButton() {
		
		return (Button) findViewById(R.id.btnCargar);
	}

	private Button getActualizarButton() {
		
		return (Button) findViewById(R.id.btnActualizarPrograma);
	}

	private Button getMenuButton() {
		
		return (Button) findViewById(R.id.btnMostrarBotones);
	}

	/**
	 * Permite comunicar desde los hilos el progreso de descarga.
	 * 
	 * @param message
	 */
	public void updateProgress(String message) {
		// Runs on the UI thread through onProgressUpdate. The first message creates an
		// indeterminate, non-cancelable dialog titled "Comunicando"; later messages only replace
		// its text, so one dialog serves the whole communication.
		if (pd == null) {
			pd = ProgressDialog.show(this, "Comunicando", message, true, false);
		} else {
			pd.setMessage(message);
		}
	}
	
	/**
	 * Called by onPostExecute; when no dialog was ever shown there is nothing to close.
	 */
	public void dismiss() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * The download button takes the vendor code from the local record and runs the full exchange
	 * with comunicar(true). Cargar asks for a vendor code and runs a download-only exchange. The
	 * update button offers an app download, and the last button toggles the other two.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDescargar:
			codigoVendedor = getVendedor().getCodigo();
			comunicar(true);
			break;

		case R.id.btnCargar:
			cargarDatos();
			break;

		case R.id.btnActualizarPrograma:
			actualizarApp();
			break;

		case R.id.btnMostrarBotones:
			// Toggles between hidden and shown; the menu button reads "-" while the extra buttons
			// are visible and "+" while they are hidden.
			if (getCargarButton().getVisibility() == View.INVISIBLE) {
				getCargarButton().setVisibility(View.VISIBLE);
				getActualizarButton().setVisibility(View.VISIBLE);
				getMenuButton().setText("-");
			} else {
				getCargarButton().setVisibility(View.INVISIBLE);
				getActualizarButton().setVisibility(View.INVISIBLE);
				getMenuButton().setText("+");
			}
			break;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);

		// Menu entries mirror the Cargar and Actualizar buttons and call the same methods.
		menu.add(0, COMUNICACIONES_CARGAR, 1, "Carga de datos");
		
		menu.add(1, COMUNICACIONES_ACTUALIZAR_PROGRAMA, 2,
				"Actualizar programa");
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		case COMUNICACIONES_CARGAR:
			cargarDatos();
			break;

		case COMUNICACIONES_ACTUALIZAR_PROGRAMA:
			actualizarApp();
			break;
		}
		
		return true;
	}

	/**
	 * Asks for the vendor code, pre-filled with the local vendor's, and warns that local invoices,
	 * payments and clients will be replaced. Accepting runs comunicar(false): login, commit,
	 * download and replace, without uploading anything first. Dismissing the dialog does nothing.
	 */
	private void cargarDatos() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Cargar datos");
		alert.setMessage("Recuerde que se borrarán las facturas, cobros y clientes dados de alta y modificados. Vendedor :");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setText(getVendedor().getCodigo());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		alert.setView(input);

		alert.setPositiveButton("Aceptar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The typed text is used as is, so an empty field sends an empty vendor
						// code.
						codigoVendedor = input.getText().toString();
						comunicar(false);
					}
				});

		alert.show();
	}

	/**
	 * Confirms an app update. "Si" shows a horizontal progress dialog and starts UpdateApp with a
	 * download URL and a file name, passing it this activity; "No" just closes the dialog. The
	 * dialog is not cancelable, so the user must choose.
	 */
	private void actualizarApp() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Actualizar");
		builder.setMessage("Realizar Actualización");
		builder.setIcon(R.drawable.icon);
		builder.setCancelable(false);

		builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				// Assigning pd here gives setMaxProgressDialog, setAmountProgressDialog and
				// dismissProgressDialog a dialog to act on.
				pd = new ProgressDialog(Comunicar.this);

				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setTitle("Download");
				pd.setProgress(0);
				pd.setMessage("autoventa.android_2_0.apk");
				pd.show();

				UpdateApp actualizaApp = new UpdateApp();

				actualizaApp.setActivity(Comunicar.this);

				actualizaApp
						.execute("http://descargas.example/autoventa.android_2_0.apk",
								"autoventa.android_2_0.apk");
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();

		alert.show();
	}

	/**
	 * Position 0 ("Internet") makes getURL use getRutaServidor and position 1 ("Oficina")
	 * getRutaServidorLocal, so the add order below must match that mapping.
	 */
	protected ArrayAdapter<CharSequence> getSeleccionServidorAdapter() {
		if (this.seleccionServidorAdapter == null) {

			this.seleccionServidorAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item, new ArrayList<CharSequence>());

			this.seleccionServidorAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			this.seleccionServidorAdapter.add("Internet");
			this.seleccionServidorAdapter.add("Oficina");

			getSpinnerSelector().setSelection(0);
		}

		return this.seleccionServidorAdapter;
	}

	/**
	 * Entries are tab-indented and newline-separated, with no newline before the first:
	 * addLog("a") then addLog("b") gives "\ta\n\tb". Each entry also goes to logcat. The view only
	 * changes when refreshInformation runs.
	 */
	protected void addLog(String log) {
		Log.i("Comunicar", log);

		if (buffer.length() != 0) {
			buffer.append("\n");
		}

		buffer.append("\t" + log);
	}

	protected StringBuffer getBuffer() {
		return buffer;
	}

	protected void refreshInformation() {
		getInformationTextView().setText(buffer.toString());
	}

	/**
	 * Resolves the URL once from the Aplicacion record and the spinner position, then returns the
	 * cached value. It stays null while getAplicacion returns null, and an empty path is cached as
	 * empty.
	 */
	protected String getURL() {
		if (this.url == null && getAplicacion() != null) {
			if (getSpinnerSelector().getSelectedItemPosition() == 0) {
				this.url = getAplicacion().getRutaServidor();

			} else {
				this.url = getAplicacion().getRutaServidorLocal();
			}
		}

		return this.url;
	}

	/**
	 * With no server path it only logs the problem, which is not shown until refreshInformation
	 * runs; otherwise it starts or reuses the task. The controls are disabled in both branches.
	 */
	protected void comunicar(boolean descargar) {

		if (getURL() == null || getURL().length() == 0) {
			addLog("No se ha configurado ningún servidor de comunicaciones");
		} else {
			if (url == null) {
				url = getURL();
			}

			// An AsyncTask runs once, so a new task is built when none exists or the last one has
			// finished. descargar decides whether local data is uploaded first.
			if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
				task = new InitializeTask(this, descargar, getApplicationContext());
			}

			task.execute();

		}

		getSendButton().setEnabled(false);
		getSpinnerSelector().setEnabled(false);

		getCargarButton().setEnabled(false);
		getActualizarButton().setEnabled(false);
	}

	/**
	 * Built once from the URL current at first use. An https URL gets a client with an explicit
	 * scheme registry and HTTP/1.1 UTF-8 parameters; any other URL gets a default client.
	 */
	protected HttpClient getHttpClient() {
		if (httpClient == null) {

			if (url.startsWith("https"))
				httpClient = new DefaultHttpClient(createClientConnectionManager(), getHttpParams());
			else
				httpClient = new DefaultHttpClient();

		}

		return httpClient;
	}

	/**
	 * SingleClientConnManager keeps one connection at a time, which fits the strictly sequential
	 * requests made from doInBackground.
	 */
	protected ClientConnectionManager createClientConnectionManager() {

		SchemeRegistry registry = new SchemeRegistry();

		// One scheme per name: a URL without a port goes to the scheme's default port.
		registry.register(new Scheme("http", new PlainSocketFactory(), 80));
		// newSslSocketFactory returns the HTTP library's default SSL factory for the https scheme.
		registry.register(new Scheme("https", newSslSocketFactory(), 443));

		return new SingleClientConnManager(getHttpParams(), registry);
	}

	/**
	 * A new parameter set on each call, setting HTTP/1.1 and UTF-8 as protocol version and content
	 * charset for the client and connection manager that receive it.
	 */
	protected HttpParams getHttpParams() {
		
		HttpParams params = new BasicHttpParams();
		
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

		return params;

	}

	/**
	 * First row of the application table, the source of the server paths, server user and
	 * password, and the development flag. The table is expected to hold at least one row.
	 */
	protected Aplicacion getAplicacion() {
		
		return (Aplicacion) getWorkspace()
				.getEntities("aplicacion", null, null).get(0);
	}

	/**
	 * First row of the vendor table, used for the default vendor code and for the mail subject and
	 * sender name.
	 */
	protected Vendedor getVendedor() {
		
		return (Vendedor) getWorkspace()
				.getEntities("vendedor", null, null).get(0);
	}

	/**
	 * Posts login with the server user, password and vendor code. It returns true only for a 200
	 * reply whose body has a "login" array starting with "Login Successfully", e.g.
	 * {"login":["Login Successfully"]}. Other text gives false yet still logs "Conectado al
	 * servidor". A non-200 status logs its code and returns false. Network and parse errors
	 * propagate to the caller.
	 */
	protected boolean login() throws ClientProtocolException, IOException,
			JSONException {
		boolean login = false;

		HttpPost httpost = new HttpPost(getURL());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		
		nameValuePairs.add(new BasicNameValuePair(COMMAND, LOGIN));
		nameValuePairs.add(new BasicNameValuePair(LOGIN_USER, getAplicacion()
				.getUsuarioServidor()));
		nameValuePairs.add(new BasicNameValuePair(LOGIN_PASSWORD, getAplicacion()
				.getPasswordServidor()));
		nameValuePairs.add(new BasicNameValuePair(CODIGO_VENDEDOR,
				codigoVendedor));

		httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = getHttpClient().execute(httpost);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			HttpEntity entity = response.getEntity();

			if (entity != null) {

				InputStream instream = entity.getContent();

				JSONObject job = new JSONObject(
						convertStreamToString(instream));

				JSONArray suggestions = job.getJSONArray(LOGIN);

				login = suggestions.getString(0).equals(LOGIN_SUCCESSFULLY);
				
				addLog("Conectado al servidor ");

			}

		} else {
			addLog("Error ("+response.getStatusLine().getStatusCode()+") al conectar");
		}
return login;
	}

	/**
	 * Posts the information command, then logs the server's "message" text followed by each line
	 * of its "configuration" array. A non-200 status is only logged.
	 */
	protected void informationServer() throws ClientProtocolException,
			IOException, JSONException {
		HttpPost httpost = new HttpPost(getURL());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair(COMMAND, INFORMATION));
		nameValuePairs.add(new BasicNameValuePair(CODIGO_VENDEDOR,
				codigoVendedor));

		httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = getHttpClient().execute(httpost);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			HttpEntity entity = response.getEntity();

			if (entity != null) {

				InputStream instream = entity.getContent();

				JSONObject job = new JSONObject(
						convertStreamToString(instream));

				String query = job.getString(MESSAGE);

				addLog(new StringBuilder("Mensaje : ").append(query).toString());

				JSONArray suggestions = job.getJSONArray(CONFIGURATION);

				for (int i = 0; i < suggestions.length(); i++) {

					addLog(suggestions.getString(i));
				}

				instream.close();
			}

		} else {
			addLog("Error ("+response.getStatusLine().getStatusCode()+") al conectar");
		}

	}

	/**
	 * Variant that skips the request for an empty list and reports that skip as success.
	 */
	protected boolean sendEntities(String entityName,
			List<Map<String, Object>> list, String message)
			throws ClientProtocolException, IOException, JSONException {
		return sendEntities(entityName, list, message, false);
	}

	/**
	 * Uploads one table as JSON. result starts true, so a skipped empty list or a 200 reply
	 * without a body both count as success, while a non-200 status is failure. The reply's
	 * "upload" text is logged with the row count, and failure is reported when it starts with
	 * "error" in any case. forceEmpty sends the request even with no rows.
	 */
	protected boolean sendEntities(String entityName,
			List<Map<String, Object>> list, String message, boolean forceEmpty)
			throws ClientProtocolException, IOException, JSONException {
		boolean result = true;

		if (forceEmpty || list.size() > 0) {

			HttpPost httpost = new HttpPost(getURL());

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair(COMMAND, UPLOAD));
			nameValuePairs.add(new BasicNameValuePair(ENTITIES_NAME, entityName));
			// The rows become one object keyed by position (see getJSONObject), serialised into a
			// single form field.
			nameValuePairs.add(new BasicNameValuePair(ENTITIES_LIST,
					getJSONObject(list).toString()));
			nameValuePairs.add(new BasicNameValuePair(CODIGO_VENDEDOR,
					codigoVendedor));

			httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = getHttpClient().execute(httpost);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				HttpEntity httpEntity = response.getEntity();

				if (httpEntity != null) {

					InputStream instream = httpEntity.getContent();

					JSONObject job = new JSONObject(
							convertStreamToString(instream));

					String query = job.getString(UPLOAD);

					addLog("\t" + message + " (" + list.size() + ") " + query);

					instream.close();

					if (query.toLowerCase().startsWith(ERROR)) {
						result = false;
					} else {
						result = true;
					}
				}
			} else {
				result = false;
			addLog("Error ("+response.getStatusLine().getStatusCode()+") al enviar "+message+" ("+list.size()+")");
			}
		}

		return result;
	}

	/**
	 * Builds {"0":{...},"1":{...}} with each key taken from the row's position in the list.
	 * indexOf compares with equals, so two equal maps both get the index of the first. accumulate
	 * then turns that key's value into an array holding both.
	 */
	protected JSONObject getJSONObject(List<Map<String, Object>> list)
			throws JSONException {
		JSONObject array = new JSONObject();

		for (Iterator<Map<String, Object>> iterator = list.iterator(); iterator
				.hasNext();) {
			Map<String, Object> map = iterator.next();

			array.accumulate("" + list.indexOf(map), getJSON(map));
		}

		return array;
	}

	/**
	 * Copies every entry into a JSONObject. org.json's put removes the key for a null value, so
	 * null fields are left out of the upload.
	 */
	protected JSONObject getJSON(Map<String, Object> map) throws JSONException {
		Iterator<String> iter = map.keySet().iterator();

		JSONObject holder = new JSONObject();

		while (iter.hasNext()) {
			String key = iter.next();

			holder.put(key, map.get(key));
		}

		return holder;
	}

	/**
	 * Posts download for one table and expects a reply whose "message" equals the table name, with
	 * the rows under "entitieslist". Each row becomes a HashMap of the raw JSON values. A
	 * mismatched message or a non-200 status returns null, which doInBackground treats as a failed
	 * download. A 200 reply without a body returns an empty list, which loadEntities would turn
	 * into an empty table.
	 */
	protected List<Map<String, Object>> receiveEntities(String entityName)
			throws ClientProtocolException, IOException, JSONException {
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		HttpPost httpost = new HttpPost(getURL());

		// Incorporamos el codigo del vendedor en la descarga de datos
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		
		nameValuePairs.add(new BasicNameValuePair(COMMAND, DOWNLOAD));
		nameValuePairs.add(new BasicNameValuePair(ENTITIES_NAME, entityName));
		nameValuePairs.add(new BasicNameValuePair(CODIGO_VENDEDOR, codigoVendedor));

		httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = getHttpClient().execute(httpost);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			HttpEntity httpEntity = response.getEntity();

			if (httpEntity != null) {

				InputStream instream = httpEntity.getContent();

				JSONObject job = new JSONObject(convertStreamToString(instream));

				String query = job.getString(MESSAGE);

				// The table name coming back confirms the reply; any other text is treated as an
				// error message, logged and turned into null.
				if (query.equals(entityName)) {
					
					JSONArray entitiesArray = job.getJSONArray(ENTITIES_LIST);
					
					addLog(new StringBuilder("Tabla : ").append(entityName)
							.append(" (").append(entitiesArray.length())
							.append(")").toString());

					for (int i = 0; i < entitiesArray.length(); i++) {
						JSONObject entityObject = entitiesArray
								.getJSONObject(i);

						Map<String, Object> entity = new HashMap<String, Object>();

						Iterator<?> iterator = entityObject.keys();

						while (iterator.hasNext()) {
							String key = iterator.next().toString();

							entity.put(key, entityObject.get(key));
						}

						Log.i("Comunicar", new StringBuilder("Entity ").append(entity).toString());

						entities.add(entity);
					}

				} else {
					addLog(new StringBuilder("Error al recibir tabla : ").append(entityName)
							.append(" - ").append(query).toString());
					entities = null;
				}

				instream.close();
			}

		} else {
			entities = null;
			addLog("Error ("+response.getStatusLine().getStatusCode()+") al conectar");
		}

		return entities;
	}

	/**
	 * Posts commit and returns true only when the reply's "message" is exactly "OK". The success
	 * line is logged through the comunicar argument, which the task passes as this same instance,
	 * and the error line through this activity's addLog.
	 */
	protected boolean commit(Comunicar comunicar)
			throws ClientProtocolException, IOException, JSONException {
		boolean commit = false;

		HttpPost httpost = new HttpPost(getURL());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair(COMMAND, COMMIT));
		nameValuePairs.add(new BasicNameValuePair(CODIGO_VENDEDOR,
				codigoVendedor));

		httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = getHttpClient().execute(httpost);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			HttpEntity entity = response.getEntity();

			InputStream instream = entity.getContent();

			JSONObject job = new JSONObject(convertStreamToString(instream));

			String message = job.getString(MESSAGE);

			commit = message.equals("OK");

			comunicar.addLog("Guardando cambios : " + message);
			} else {
				addLog("Error ("+response.getStatusLine().getStatusCode()+") al gravar cambios");
			}

		return commit;
	}

	/**
	 * Posts logout and reads the first element of the "logout" array. The result is true when that
	 * element starts with "Logout Successfully". replaceFirst removes the prefix, which has no
	 * regex metacharacters and so matches literally, and the rest is logged: "Logout Successfully
	 * 3" logs "Desconectado del servidor.  3". A non-200 status logs its code and returns false.
	 */
	protected boolean logout() throws ClientProtocolException, IOException,
			JSONException {
		boolean logout = false;

		HttpPost httpost = new HttpPost(getURL());

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		nameValuePairs.add(new BasicNameValuePair(COMMAND, LOGOUT));
		nameValuePairs.add(new BasicNameValuePair(CODIGO_VENDEDOR,
				codigoVendedor));

		httpost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		HttpResponse response = getHttpClient().execute(httpost);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

			HttpEntity entity = response.getEntity();

			InputStream instream = entity.getContent();

			JSONObject job = new JSONObject(convertStreamToString(instream));

			String message = job.getJSONArray(LOGOUT).getString(0);

			logout = message.startsWith(LOGOUT_SUCCESSFULLY);

			message = message.replaceFirst(LOGOUT_SUCCESSFULLY, "");
			

			addLog("Desconectado del servidor. " + message);
		} else {
			addLog("Error ("+response.getStatusLine().getStatusCode()+") al desconectar");
		}

		return logout;
	}

	/**
	 * Decodes with the platform default charset and ends every line, the last included, with "\n".
	 * A read error is printed and the text read so far is returned, so the JSON parse that follows
	 * sees partial input. The stream is closed here, so the callers' own close calls find it
	 * already closed.
	 */
	private static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(new StringBuilder(line).append("\n").toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * All persistence goes through the application-wide workspace held by Main.
	 */
	protected Workspace getWorkspace() {
		
		return Main.getWorkspace();
	}

	/**
	 * Deletes the whole local table, then inserts one new entity per downloaded map, so an empty
	 * list leaves the table empty. doInBackground calls it inside a workspace transaction and
	 * rolls back on PersistenceException.
	 */
	protected void loadEntities(String entityName,
			List<Map<String, Object>> list) throws PersistenceException {
		
		Log.i("LoadEntities", "Incorporando : " + entityName);

		// Extra logcat dump of the machine rows only; it has no effect on storage.
		if (entityName.equals("maquina")) {
			Log.i("LoadEntities", "Máquinas : " + list);
		}

		getWorkspace().deleteTable(entityName);

		if (list.size() > 0) {

			for (Iterator<Map<String, Object>> iterator = list.iterator(); iterator
					.hasNext();) {
				Map<String, Object> mapa = iterator.next();
				
				Entity entity = getWorkspace().newEntity(entityName);
				
				entity.set(mapa);

				getWorkspace().store(getWorkspace().getMapping(entityName),
						entity);
			}

		}
	}

	/**
	 * One map per application row, plus a "version" entry with the installed package's
	 * versionName. If the package lookup fails, version is the empty string.
	 */
	protected List<Map<String, Object>> getAplicaciones() {
		EntityMapping mapping = getWorkspace().getMapping(
				"aplicacion");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"aplicacion", null).iterator(); iterator
				.hasNext();) {
			Aplicacion aplicacion = (Aplicacion) iterator.next();
			
			Map<String, Object> map = mapping.toMap(aplicacion);
			
			String version = "";
			
			try {
				version = getPackageManager().getPackageInfo(getPackageName(),
						0).versionName;
			} catch (PackageManager.NameNotFoundException nnfe) {
			}
			
			map.put("version", version);

			entities.add(map);
		}

		return entities;
	}

	/**
	 * Flattens the clients reachable from every liquidacion into maps for upload or for the mail
	 * dump. A client is added once for each liquidacion that lists it. The collectors below follow
	 * the same walk over liquidaciones and their child collections.
	 */
	protected List<Map<String, Object>> getClientes() {
		EntityMapping mapping = getWorkspace().getMapping(
				"cliente");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"liquidacion", null).iterator(); iterator
				.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itClientes = liquidacion.getClientes().iterator(); 
					itClientes.hasNext();) {

				Entity cliente = itClientes.next();

				entities.add(mapping.toMap(cliente));
			}
		}

		return entities;
	}

	protected List<Map<String, Object>> getFacturas() {
		EntityMapping mapping = getWorkspace().getMapping(
				"factura");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"liquidacion", null).iterator(); iterator
				.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itFacturas = liquidacion.getFacturas()
					.iterator(); itFacturas.hasNext();) {
				Entity factura = itFacturas.next();

				entities.add(mapping.toMap(factura));
			}
		}

		return entities;
	}

	/**
	 * Walks liquidacion, then each Factura, then its lines, so only lines of invoices attached to
	 * a liquidacion are gathered.
	 */
	protected List<Map<String, Object>> getLineasFactura() {
		EntityMapping mapping = getWorkspace().getMapping(
				"lineafactura");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"liquidacion", null).iterator(); iterator
				.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itFacturas = liquidacion.getFacturas()
					.iterator(); itFacturas.hasNext();) {
				Factura factura = (Factura) itFacturas.next();
				
				for (Iterator<Entity> itLineas = factura.getLineaFacturas()
						.iterator(); itLineas.hasNext();) {
					Entity lineaFactura = itLineas.next();

					entities.add(mapping.toMap(lineaFactura));
				}
			}
		}

		return entities;
	}

	protected List<Map<String, Object>> getCobros() {
		EntityMapping mapping = getWorkspace().getMapping(
				"cobro");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"liquidacion", null).iterator(); iterator
				.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itCobros = liquidacion.getCobros().iterator(); itCobros
					.hasNext();) {
				Entity cobro = itCobros.next();

				entities.add(mapping.toMap(cobro));
			}
		}

		return entities;
	}

	protected List<Map<String, Object>> getObsequios() {
		EntityMapping mapping = getWorkspace().getMapping(
				"obsequio");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"liquidacion", null).iterator(); iterator
				.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itObsequios = liquidacion.getObsequios()
					.iterator(); itObsequios.hasNext();) {
				Entity obsequio = itObsequios.next();

				entities.add(mapping.toMap(obsequio));
			}
		}

		return entities;
	}

	/**
	 * Same two-level walk, through each Obsequio's lines.
	 */
	protected List<Map<String, Object>> getLineasObsequio() {
		EntityMapping mapping = getWorkspace().getMapping(
				"lineaobsequio");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"liquidacion", null).iterator(); iterator
				.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itObsequios = liquidacion.getObsequios()
					.iterator(); itObsequios.hasNext();) {
				Obsequio obsequio = (Obsequio) itObsequios.next();
				
				for (Iterator<Entity> itLineas = obsequio.getLineaObsequios()
						.iterator(); itLineas.hasNext();) {
					Entity lineaObsequio = itLineas.next();

					entities.add(mapping.toMap(lineaObsequio));
				}
			}
		}

		return entities;
	}

	protected List<Map<String, Object>> getPedidos() {
		EntityMapping mapping = getWorkspace().getMapping(
				"pedido");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"liquidacion", null).iterator(); iterator
				.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itPedidos = liquidacion.getPedidos()
					.iterator(); itPedidos.hasNext();) {
				Entity pedido = itPedidos.next();

				entities.add(mapping.toMap(pedido));
			}
		}

		return entities;
	}

	/**
	 * Same two-level walk, through each Pedido's lines.
	 */
	protected List<Map<String, Object>> getLineasPedido() {
		EntityMapping mapping = getWorkspace().getMapping(
				"lineapedido");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities(
				"liquidacion", null).iterator(); iterator
				.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itPedidos = liquidacion.getPedidos()
					.iterator(); itPedidos.hasNext();) {
				Pedido pedido = (Pedido) itPedidos.next();
				
				for (Iterator<Entity> itLineas = pedido.getLineaPedidos()
						.iterator(); itLineas.hasNext();) {
					Entity lineaPedido = itLineas.next();

					entities.add(mapping.toMap(lineaPedido));
				}
			}
		}

		return entities;
	}

	protected List<Map<String, Object>> getReparaciones() {
		EntityMapping mapping = getWorkspace().getMapping("reparacion");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities("liquidacion", null).iterator(); iterator.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itReparaciones = liquidacion.getReparaciones().iterator(); itReparaciones.hasNext();) {
				Entity reparacion = itReparaciones.next();

				entities.add(mapping.toMap(reparacion));
			}
		}

		return entities;
	}

	/**
	 * Same two-level walk, through each Reparacion's lines.
	 */
	protected List<Map<String, Object>> getLineasReparacion() {
		EntityMapping mapping = getWorkspace().getMapping("lineareparacion");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities("liquidacion", null).iterator(); iterator.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itReparaciones = liquidacion.getReparaciones().iterator(); itReparaciones.hasNext();) {
				Reparacion reparacion = (Reparacion) itReparaciones.next();
				
				for (Iterator<Entity> itLineas = reparacion.getLineaReparaciones().iterator(); itLineas.hasNext();) {
					Entity lineaReparacion = itLineas.next();

					entities.add(mapping.toMap(lineaReparacion));
				}
			}
		}

		return entities;
	}

	/**
	 * Every liquidacion row as a map. It is uploaded last with forceEmpty and also dumped in error
	 * mails.
	 */
	protected List<Map<String, Object>> getLiquidaciones() {
		EntityMapping mapping = getWorkspace().getMapping("liquidacion");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities("liquidacion", null).iterator(); iterator.hasNext();) {
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			entities.add(mapping.toMap(liquidacion));
		}

		return entities;
	}

	/**
	 * Machines are collected from each liquidacion, not read from the machine table directly, and
	 * the list is also written to logcat.
	 */
	protected List<Map<String, Object>> getMaquinas() {
		EntityMapping mapping = getWorkspace().getMapping("maquina");
		List<Map<String, Object>> entities = new ArrayList<Map<String, Object>>();

		for (Iterator<Entity> iterator = getWorkspace().getEntities("liquidacion", null).iterator(); iterator.hasNext();) {
			
			Liquidacion liquidacion = (Liquidacion) iterator.next();
			
			for (Iterator<Entity> itMaquinas = liquidacion.getMaquinas().iterator(); itMaquinas.hasNext();) {
				
				Entity maquina = itMaquinas.next();

				entities.add(mapping.toMap(maquina));
			}
		}
		
		Log.i("Maquinas ", "" + entities);

		return entities;
	}

	/**
	 * Renders only the first liquidacion with the three selected flags, in the "console" output
	 * form. doInBackground calls it before login, so the mailed text reflects local data before
	 * the download replaces it.
	 */
	protected String getLiquidacion() {
		LiquidacionDocument liquidacionDocument = new LiquidacionDocument((Liquidacion) getWorkspace().getEntities("liquidacion", null).get(0), selected);
		liquidacionDocument.prepare();

		return liquidacionDocument.toString("console");
	}

	/**
	 * Writes <rootName><entityName><key>value</key>...</entityName>...</rootName> with values from
	 * toString and no XML declaration, since startDocument is never called.
	 * ("cobro","cobros",[{importe=5}]) gives <cobros><cobro><importe>5</importe></cobro></cobros>.
	 * Serializer errors are swallowed and leave the result empty, because xml is set only after
	 * endDocument.
	 */
	protected String entitiesToXML(String entityName, String rootName,
			List<Map<String, Object>> list) {
		String xml = "";
		XmlSerializer ser = Xml.newSerializer();
		StringWriter fout = new StringWriter();

		try {
			ser.setOutput(fout);
			ser.startTag("", rootName);

			for (Iterator<Map<String, Object>> iterator = list.iterator(); iterator
					.hasNext();) {
				Map<String, Object> map = iterator.next();

				ser.startTag("", entityName);

				for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
					String key = it.next();

					ser.startTag("", key);

					ser.text(map.get(key).toString());

					ser.endTag("", key);
				}

				ser.endTag("", entityName);
			}

			ser.endTag("", rootName);
			ser.endDocument();

			fout.flush();

			xml = fout.toString();
			fout.close();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

		return xml;
	}

	/**
	 * The HTTP library's default factory, registered for https in createClientConnectionManager.
	 */
	private SSLSocketFactory newSslSocketFactory() {

		return SSLSocketFactory.getSocketFactory();

	}

	/**
	 * These three act on pd without a null check, so the dialog created in actualizarApp must
	 * exist when they are called.
	 */
	public void setMaxProgressDialog(int max) {
		pd.setMax(max);
	}

	public void setAmountProgressDialog(int progress) {
		pd.setProgress(progress);
	}

	public void dismissProgressDialog() {
		pd.dismiss();
	}

	/**
	 * Runs one communication off the UI thread. Being static, it reaches the activity only through
	 * the comunicar field, which attach swaps after a rotation. descargar selects the full
	 * exchange with uploads; cargar records whether the exchange may go on to commit.
	 */
	private static class InitializeTask extends AsyncTask<Object, Object, Object> {
		private boolean descargar;
		private boolean cargar;
		private Comunicar comunicar;
		private Context context;

		public InitializeTask(Comunicar comunicar, 
								boolean descargar, 
								Context context) {
			super();

			this.descargar = descargar;

			this.comunicar = comunicar;
			this.context = context;
			
		}

		/**
		 * Shows the progress dialog with a first message before the background work starts.
		 */
		protected void onPreExecute() {
			
			publishProgress("Iniciando...");
		}

		protected Object doInBackground(Object... arg0) {

			// Read near the end of a logged-in run to mail and clear any stored error text.
			Preferencias preferencias = new Preferencias(context);

			// Timestamp in day/month/year hour:minute:second form; a matching end line is added
			// after the try block.
			comunicar.addLog("Inicio de conexión al servidor \n\t"
					+ StringFormater
							.format(new Date(), "dd/MM/yyyy HH:mm:ss"));

			// Computed once, before any network step, so both mails carry the local liquidacion as
			// it was before the download replaced it.
			String liquidacion = comunicar.getLiquidacion();
			
			try {

				// error=true sends regardless of the development flag, to the error recipient. The
				// body is the log so far plus an XML dump of the local tables, and it goes out
				// before anything is sent to the server.
				enviarMensaje(liquidacion, null, true);

				publishProgress("Conectando con el servidor ...");

				// A refused login only logs the URL, and nothing else is sent.
				if (comunicar.login()) {

					// cargar gates the commit. Download-only mode keeps it true. Full mode resets
					// it and lets each upload overwrite it, and the nested ifs stop at the first
					// failed upload, leaving it false.
					cargar = true;
					
					if (descargar) {

						cargar = false;
						
						publishProgress("Enviando datos ...");

						comunicar.addLog("Enviando datos : Clientes");

						// The application upload's result is not checked; the chain that sets
						// cargar starts with clients.
						comunicar.sendEntities("aplicacion",
								comunicar.getAplicaciones(), "Datos aplicación");

						if ((cargar = comunicar.sendEntities("cliente",
								comunicar.getClientes(), "Clientes"))) {

							comunicar.addLog("Enviando datos : Maquinas");

							if ((cargar = comunicar.sendEntities(
									"maquina", comunicar.getMaquinas(),
									"Maquinas"))) {

								comunicar.addLog("Enviando datos : Pedidos");

								// Both orders and their lines must succeed. && skips the lines
								// when the orders fail, and each assignment keeps cargar equal to
								// the last result.
								if ((cargar = comunicar.sendEntities(
										"pedido", comunicar.getPedidos(),
										"Pedidos"))
										&& (cargar = comunicar
												.sendEntities(
														"lineaPedido",
														comunicar
																.getLineasPedido(),
														"Líneas de Pedidos"))) {

									comunicar.addLog("Enviando datos : Facturas");

									// Invoices, their lines and payments are sent in this order,
									// each only if the previous one succeeded.
									if ((cargar = comunicar.sendEntities(
											"factura",
											comunicar.getFacturas(), "Facturas"))
											&& (cargar = comunicar
													.sendEntities(
															"lineaFactura",
															comunicar
																	.getLineasFactura(),
															"Líneas de Facturas"))
											&& (cargar = comunicar.sendEntities(
													"cobro",
													comunicar.getCobros(),
													"Cobros"))) {

										comunicar.addLog("Enviando datos : Obsequios");

										if ((cargar = comunicar.sendEntities(
												"obsequio",
												comunicar.getObsequios(),
												"Obsequios"))
												&& (cargar = comunicar
														.sendEntities(
																"lineaObsequio",
																comunicar
																		.getLineasObsequio(),
																"Líneas de Obsequios"))) {

											comunicar.addLog("Enviando datos : Reparaciones");

											if ((cargar = comunicar.sendEntities(
													"reparacion",
													comunicar.getReparaciones(),
													"Reparaciones"))) {

												// Sent with forceEmpty, so the request goes out even
												// with no rows; its result decides whether the
												// liquidaciones are sent.
												cargar = comunicar
														.sendEntities(
																"lineaReparacion",
																comunicar
																		.getLineasReparacion(),
																"Líneas de Reparaciones",
																true);

												// Logged whenever the repairs uploaded, even when
												// the line upload failed and the liquidacion upload
												// is then skipped.
												comunicar.addLog("Enviando liquidación : Liquidación");

												if (cargar) {

													// Also forced, so every full exchange that reaches
													// this point ends its uploads with this request even
													// when there are no rows.
													cargar = comunicar
															.sendEntities(
																	"liquidacion",
																	comunicar
																			.getLiquidaciones(),
																	"Liquidaciones",
																	true);
												}
											}
										}
									}
								}
							}
						}

						// After a failed upload the local-data mail is sent again. The flow then
						// skips commit and goes to the logout in the outer else.
						if (!cargar) {

							enviarMensaje(liquidacion, null, true);

						}
					}
					
					if (cargar) {

						// Downloads run only after the server accepts the commit. All 23 tables
						// are fetched before logout and before any local change. A failed table
						// gives null but does not stop the later downloads.
						if (comunicar.commit(comunicar)) {

							comunicar.addLog("Recuperando datos del servidor");

							publishProgress("Recuperando datos : Empresa ...");

							List<Map<String, Object>> empresas = comunicar
									.receiveEntities("empresa");

							publishProgress("Recuperando datos : Vendedor ...");

							List<Map<String, Object>> vendedores = comunicar
									.receiveEntities("vendedor");

							publishProgress("Recuperando datos : Formas de pago ...");

							List<Map<String, Object>> formasPago = comunicar
									.receiveEntities("formapago");

							publishProgress("Recuperando datos : Rutas ...");

							List<Map<String, Object>> rutas = comunicar
									.receiveEntities("ruta");

							publishProgress("Recuperando datos : Artículos ...");

							List<Map<String, Object>> articulos = comunicar
									.receiveEntities("articulo");

							publishProgress("Recuperando datos : Tarifas de artículos ...");

							List<Map<String, Object>> tarifasArticulos = comunicar
							.receiveEntities("tarifaarticulo");
							
							Log.i("Comunicar", "Tarifas Artículos " + tarifasArticulos);
							
							publishProgress("Recuperando datos : Lotes ...");

							List<Map<String, Object>> lotes = comunicar
							.receiveEntities("lote");
							
							Log.i("Comunicar", "Lotes " + lotes);
							
							publishProgress("Recuperando datos : Liquidaciones ...");

							List<Map<String, Object>> liquidaciones = comunicar
							.receiveEntities("liquidacion");
							
							publishProgress("Recuperando datos : Marcas ...");
							
							List<Map<String, Object>> marcas = comunicar
							.receiveEntities("marca");
							
							Log.i("Comunicar", "Marcas " + marcas);
							
							publishProgress("Recuperando datos : Tipos de máquinas ...");
							
							List<Map<String, Object>> tiposMaquina = comunicar
							.receiveEntities("tipomaquina");
							
							Log.i("Comunicar", "Tipos de Máquinas " + tiposMaquina);

							publishProgress("Recuperando datos : Clientes ...");

							List<Map<String, Object>> clientes = comunicar
							.receiveEntities("cliente");

							publishProgress("Recuperando datos : Máquinas ...");

							List<Map<String, Object>> maquinas = comunicar
									.receiveEntities("maquina");
							
							Log.i("Comunicar", "Máquinas " + maquinas);
							
							publishProgress("Recuperando datos : Facturas ...");

							List<Map<String, Object>> facturas = comunicar
							.receiveEntities("factura");
							
							List<Map<String, Object>> lineasFactura = comunicar
							.receiveEntities("lineafactura");
							
							List<Map<String, Object>> cobros = comunicar
							.receiveEntities("cobro");

							publishProgress("Recuperando datos : Pedidos ...");
							
							List<Map<String, Object>> pedidos = comunicar
							.receiveEntities("pedido");
							
							List<Map<String, Object>> lineasPedido = comunicar
							.receiveEntities("lineapedido");
							
							publishProgress("Recuperando datos : Obsequios ...");
							
							List<Map<String, Object>> obsequios = comunicar
							.receiveEntities("obsequio");
							
							List<Map<String, Object>> lineasObsequio = comunicar
							.receiveEntities("lineaobsequio");
							
							publishProgress("Recuperando datos : Reparaciones ...");
							
							List<Map<String, Object>> reparaciones = comunicar
							.receiveEntities("reparacion");
							
							List<Map<String, Object>> lineasReparacion = comunicar
							.receiveEntities("lineareparacion");

							publishProgress("Recuperando datos : Ventas ...");	
							
							List<Map<String, Object>> ultimasVentas = comunicar
								.receiveEntities("ultimaventa");
								
							publishProgress("Recuperando datos : Tarifas ...");

							// Fetched under the name "tarifas" and stored below in the local table
							// "tarifa".
							List<Map<String, Object>> tarifas = comunicar
									.receiveEntities("tarifas");

							// Local tables are replaced only after a successful logout, and only
							// when every one of the 23 downloads returned a list. Otherwise local
							// data stays as it was and a message is logged.
							if (comunicar.logout()) {
								
								publishProgress("Desconectado del servidor ...");

								if (empresas != null
										&& vendedores != null
										&& formasPago != null
										&& rutas != null
										&& articulos != null
										&& tarifasArticulos != null
										&& lotes != null
										&& tarifas != null
										&& maquinas != null
										&& tiposMaquina != null
										&& liquidaciones != null
										&& marcas != null
										&& clientes != null
										&& facturas != null
										&& lineasFactura != null
										&& cobros != null
										&& ultimasVentas != null
										&& pedidos != null
										&& lineasPedido != null
										&& obsequios != null
										&& lineasObsequio != null
										&& reparaciones != null
										&& lineasReparacion != null) {

									// One transaction covers all deletes and inserts, loaded in
									// this order starting with empresa and vendedor. A
									// PersistenceException rolls it back and logs the stack trace.
									comunicar.getWorkspace().beginTransaction();

									try {

										publishProgress("Incorporando datos : Empresa ...");
										
										comunicar.loadEntities(
												"empresa", empresas);

										publishProgress("Incorporando datos : Vendedor ...");
										
										comunicar.loadEntities(
												"vendedor", vendedores);

										publishProgress("Incorporando datos : Formas de Pago ...");
										
										comunicar.loadEntities(
												"formapago", formasPago);

										publishProgress("Incorporando datos : Rutas ...");
										
										comunicar
												.loadEntities("ruta", rutas);

										publishProgress("Incorporando datos : Artículos ...");
										
										comunicar.loadEntities(
												"articulo", articulos);

										publishProgress("Incorporando datos : Tarifas Artículos ...");
										
										comunicar.loadEntities(
												"tarifaarticulo", tarifasArticulos);
										
										publishProgress("Incorporando datos : Lotes ...");
										
										comunicar.loadEntities(
												"lote", lotes);

										publishProgress("Incorporando datos : Marcas ...");
										
										comunicar.loadEntities(
												"marca", marcas);

										publishProgress("Incorporando datos : Tipos de Máquina ...");
										
										comunicar.loadEntities(
												"tipomaquina", tiposMaquina);

										publishProgress("Incorporando datos : Clientes ...");
										
										comunicar.loadEntities(
												"cliente", clientes);
										
										publishProgress("Incorporando datos : Máquinas ...");
										
										comunicar.loadEntities(
												"maquina", maquinas);

										publishProgress("Incorporando datos : Liquidación ...");
										
										comunicar.loadEntities(
												"liquidacion",
												liquidaciones);

										publishProgress("Incorporando datos : Facturas ...");
										
										comunicar.loadEntities(
												"factura", facturas);

										comunicar.loadEntities(
												"lineafactura", lineasFactura);

										comunicar.loadEntities(
												"cobro", cobros);

										publishProgress("Incorporando datos : Pedidos ...");
										
										comunicar.loadEntities(
												"pedido", pedidos);

										comunicar.loadEntities(
												"lineapedido", lineasPedido);

										publishProgress("Incorporando datos : Obsequios ...");
										
										comunicar.loadEntities(
												"obsequio", obsequios);

										comunicar.loadEntities(
												"lineaobsequio", lineasObsequio);

										publishProgress("Incorporando datos : Reparaciones ...");
										
										comunicar.loadEntities(
												"reparacion", reparaciones);

										comunicar.loadEntities(
												"lineareparacion", lineasReparacion);

										publishProgress("Incorporando datos : Últimas Ventas ...");
										
										comunicar.loadEntities(
												"ultimaventa", ultimasVentas);

										publishProgress("Incorporando datos : Tarifas ...");
										
										comunicar.loadEntities(
												"tarifa", tarifas);

										comunicar.getWorkspace()
												.commit();

									} catch (PersistenceException pe) {

										comunicar.getWorkspace().rollback();

										comunicar.addLog("Error al incorporar datos :");

										// The stack trace is captured as text, so it lands in the
										// on-screen log and in the mail body built from that log.
										Writer result = new StringWriter();
										PrintWriter printWriter = new PrintWriter(
												result);
										pe.printStackTrace(printWriter);

										comunicar.addLog(result.toString());
									}

								} else {
									
									comunicar
											.addLog("No se han recibido correctamente los datos");
								}

							} else {
								
								comunicar
										.addLog("No se ha desconectado correctamente del servidor");
							}

						} else {
							
							// Commit refused: nothing is downloaded, the session is closed, and
							// only a failed logout is reported.
							if (!comunicar.logout()) {
								
								comunicar
										.addLog("No se ha desconectado correctamente del servidor");

							}
						}
					} else {

						// Login worked but an upload failed, so there is no commit, only logout.
						if (!comunicar.logout()) {
							
							comunicar
									.addLog("No se ha desconectado correctamente del servidor");
						}
					}

					// Enviamos el correo electronico
					enviarMensaje(liquidacion, null, false);

					// When stored error text exists, it is mailed to the error recipient with
					// error=true and then cleared. enviarMensaje catches send failures, so the
					// text is cleared whether or not the mail went out.
					if (preferencias.leerErrores() != null) {

						Log.i("Errores", "enviando errores : " + preferencias.leerErrores());
						
						enviarMensaje(null, preferencias.leerErrores(), true);
						
						preferencias.borrarErrores();
					}
				} else {
					
					comunicar.addLog("Error al conectar \n\t" + comunicar.getURL());
				}
			} catch (UnsupportedEncodingException e) {
				
				// Each failure is written to the screen log and logcat. No logout or commit
				// follows, and the mails at the end of the try are skipped.
				comunicar.addLog("UnsupportedEncodingException: " + e.getMessage());
				
				Log.e("Comus", e.getMessage(), e);
			} catch (ClientProtocolException e) {
				
				comunicar.addLog("ClientProtocolException: " + e.getMessage());
				
				Log.e("Comus", e.getMessage(), e);
			} catch (IOException e) {
				
				comunicar.addLog("IOException: " + e.getMessage());
				
				Log.e("Comus", e.getMessage(), e);
			} catch (JSONException e) {
				
				comunicar.addLog("JSON failed: " + e.getMessage());
				
				Log.e("Comus", e.getMessage(), e);
			} catch (Exception e) {
				
				comunicar.addLog("Exception: " + e.getMessage());

				Log.e("Comus", e.getMessage(), e);
			}

			// Appended after success or any caught exception alike, so the log always ends with
			// the finishing time.
			comunicar.addLog("Fin de conexión al servidor  \n\t"
					+ StringFormater
							.format(new Date(), "dd/MM/yyyy HH:mm:ss"));

			return null;
		}

		/**
		 * Runs on the UI thread. values[0] is the message given to publishProgress, shown through
		 * whichever activity is attached at that moment.
		 */
		@Override
		protected void onProgressUpdate(Object... values) {
			
			super.onProgressUpdate(values);
			
			comunicar.updateProgress(values[0].toString());
		}

		/**
		 * Closes the dialog and shows the whole log at once; the view is not updated while the
		 * task runs.
		 */
		protected void onPostExecute(Object result) {
			
			comunicar.dismiss();
			
			comunicar.refreshInformation();
		}

		void detach() {
			// doInBackground goes on with this activity until attach gives it the new one.
		}

		/**
		 * pd is not copied, so the new activity's updateProgress creates a fresh dialog on the
		 * next message.
		 */
		void attach(Comunicar activity) {

			// The new activity goes on with the server and the logged-in client of the running
			// communication, so no new login (network on the UI thread) is needed.
			activity.url = comunicar.url;
			activity.httpClient = comunicar.httpClient;

			this.comunicar = activity;
		}

		/**
		 * Mails only when the application's development flag is Boolean.FALSE or the mail is an
		 * error one; in development only error mails go out. The subject starts with "Errores del
		 * " when stored errors are sent. Any failure inside the try, including a missing vendor
		 * record, is caught and written to logcat only.
		 */
		private void enviarMensaje(String liquidacion, String errores, boolean error){
			if (comunicar.getAplicacion().getEnDesarrollo().equals(Boolean.FALSE) || error) {
				EMailSender sender = new EMailSender("remitente@correo.example", "PASSWORD_PLACEHOLDER");

				try {
					Vendedor vendedor = comunicar.getVendedor();
					
					sender.sendMail((errores != null ? "Errores del " : "")
							+ "Vendedor " + vendedor.getCodigo() + " " + vendedor.getNombre(),
							cuerpoMensaje(liquidacion, errores, error),
							vendedor.getNombre() + "<remitente@correo.example>", 
							getCuentaCorreoDestinatario(error, vendedor));

				} catch (Exception e) {
					
					Log.e("SendMail", e.getMessage(), e);
				}
			}
		}

		/**
		 * Error mails always go to the error recipient. Otherwise the internet server path is
		 * matched against substrings in a fixed order and the first match picks the list; this
		 * uses getRutaServidor even when the office server was chosen. One substring opens a
		 * nested check on four numbered substrings, with a fallback list. No match gives an empty
		 * recipient string.
		 */
		private String getCuentaCorreoDestinatario(boolean error, Vendedor vendedor) {
			String cuentaCorreo = "";
			String rutaServidor = comunicar.getAplicacion().getRutaServidor();
			
			if (error) {
				cuentaCorreo = CUENTA_CORREO_ELECTRONICO_AVISO_ERROR;
			} else if (rutaServidor.contains("cafesam")) {
				cuentaCorreo = CUENTA_CORREO_ELECTRONICO_AVISO_CAFE_SAM;
			} else if (rutaServidor.contains("pufissl")) {
				cuentaCorreo = CUENTA_CORREO_ELECTRONICO_AVISO_PUFIS;
			} else if (rutaServidor.contains("oficina.jalvorix")) {
				if (rutaServidor.contains("tarrazu2")) {
					cuentaCorreo = CUENTA_CORREO_ELECTRONICO_AVISO_JORDI;
				} else if (rutaServidor.contains("tarrazu3")) {
					cuentaCorreo = CUENTA_CORREO_ELECTRONICO_AVISO_GOMBAL;
				} else if (rutaServidor.contains("tarrazu4")) {
					cuentaCorreo = CUENTA_CORREO_ELECTRONICO_AVISO_JOSE;
				} else if (rutaServidor.contains("tarrazu1")) {
					cuentaCorreo = CUENTA_CORREO_ELECTRONICO_AVISO_MARC;
				} else {
					cuentaCorreo = CUENTA_CORREO_ELECTRONICO_AVISO_PUFIS;
				}
			}
			
			return cuentaCorreo;
		}

		/**
		 * Builds one of three bodies. Stored errors appear alone between blank lines, without the
		 * log. Error mails get the log plus XML dumps of ten local entity groups. A full
		 * exchange's final mail gets the log plus the liquidacion text, and a download-only final
		 * mail carries just the log.
		 */
		private String cuerpoMensaje(String liquidacion, String errores, Boolean error) {
			
			// The StringBuffer constructor copies the log's contents at this moment, so later log
			// entries do not reach this body.
			StringBuffer buffer = new StringBuffer(errores != null ? "" : comunicar.getBuffer());
			
			if (errores != null) {
				
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(errores);
				buffer.append("\n");
				buffer.append("\n");
				
			} else if (error) {
				
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("aplicacion",
						"aplicaciones", comunicar.getAplicaciones()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("cliente", "clientes",
						comunicar.getClientes()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("factura", "facturas",
						comunicar.getFacturas()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("lineafactura",
						"lineafacturas", comunicar.getLineasFactura()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("cobro", "cobros",
						comunicar.getCobros()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("liquidacion",
						"liquidaciones", comunicar.getLiquidaciones()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("obsequio",
						"obsequios", comunicar.getObsequios()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("pedido", "pedidos",
						comunicar.getPedidos()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("lineapedido",
						"lineapedidos", comunicar.getLineasPedido()));
				buffer.append("\n");
				buffer.append("\n");
				buffer.append(comunicar.entitiesToXML("maquina", "maquinas",
						comunicar.getMaquinas()));
				buffer.append("\n");
				buffer.append("\n");
				
			} else if (descargar) {

				buffer.append("\n");
				buffer.append("\n");
				buffer.append(liquidacion);
			}
			
			return buffer.toString();
		}
	}

	public class PlainSSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public PlainSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			sslContext.init(null, null, null);
		}

	}

	public class AllowALLSSLSocketFactory extends SSLSocketFactory {
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public AllowALLSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			sslContext.init(null, null, null);

		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

	}

}
