package info.jalvorix.autoventa;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.ui.agenda.LiquidacionTablePanel;
import info.jalvorix.autoventa.ui.aplicacion.AplicacionTablePanel;
import info.jalvorix.autoventa.ui.aplicacion.EmpresaTablePanel;
import info.jalvorix.autoventa.ui.guia.ClienteTablePanel;
import info.jalvorix.autoventa.ui.guia.VendedorTablePanel;
import info.jalvorix.autoventa.ui.stock.ArticuloTablePanel;
import info.jalvorix.autoventa.ui.util.Comunicar;
import info.jalvorix.autoventa.ui.util.Configuracion;
import info.jalvorix.autoventa.util.BluetoothDevicesTest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

/**
 * Menu principal: abre las pantallas que ninguna otra pantalla abre.
 */
public class Main extends Activity implements AdapterView.OnItemClickListener {

	/** The menu entries, in the order of the list. */
	public static final String[] OPCIONES = new String[] {
		"Clientes",
		"Artículos",
		"Liquidaciones",
		"Comunicaciones",
		"Configuración",
		"Aplicaciones",
		"Empresas",
		"Vendedores",
		"Bluetooth"
	};

	private static final Class<?>[] PANTALLAS = new Class<?>[] {
		ClienteTablePanel.class,
		ArticuloTablePanel.class,
		LiquidacionTablePanel.class,
		Comunicar.class,
		Configuracion.class,
		AplicacionTablePanel.class,
		EmpresaTablePanel.class,
		VendedorTablePanel.class,
		BluetoothDevicesTest.class
	};

	private static final int OPCION_ARTICULOS = 1;
	private static final int OPCION_CONFIGURACION = 4;
	private static final int OPCION_APLICACIONES = 5;
	private static final int OPCION_EMPRESAS = 6;
	private static final int OPCION_VENDEDORES = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);
		ListView lista = (ListView) findViewById(R.id.listMenu);
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, OPCIONES));
		lista.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case OPCION_ARTICULOS:
			// Articles are edited on the phone only when the aplicacion allows it.
			Aplicacion aplicacion = getAplicacion();
			Intent i = new Intent(this, ArticuloTablePanel.class);
			i.putExtra("readOnly", !(aplicacion != null && Boolean.TRUE.equals(aplicacion.getModificarArticulos())));
			startActivity(i);
			break;
		case OPCION_CONFIGURACION:
		case OPCION_APLICACIONES:
		case OPCION_EMPRESAS:
		case OPCION_VENDEDORES:
			pedirPasswordAdministrador(position);
			break;
		default:
			startActivity(new Intent(this, PANTALLAS[position]));
			break;
		}
	}

	/**
	 * Configuración opens in full only with the administrator password; any other answer opens it
	 * limited. Aplicaciones, Empresas and Vendedores open only with it.
	 */
	private void pedirPasswordAdministrador(final int position) {
		// Configuración edits the first aplicacion and cannot open without one; without one there
		// is no password to guard the other entries.
		if (getAplicacion() == null) {
			if (position == OPCION_CONFIGURACION) {
				mostrarMensaje(this, "No hay ninguna aplicación configurada: créela en Aplicaciones");
			} else {
				startActivity(new Intent(this, PANTALLAS[position]));
			}
			return;
		}
		final EditText txtPassword = new EditText(this);
		txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.icon);
		builder.setTitle(OPCIONES[position]);
		builder.setMessage("Contraseña de administrador");
		builder.setView(txtPassword);
		builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Aplicacion aplicacion = getAplicacion();
				boolean completa = aplicacion != null && aplicacion.getPasswordAdministrador() != null
						&& aplicacion.getPasswordAdministrador().equals(txtPassword.getText().toString());
				if (position == OPCION_CONFIGURACION) {
					abrirConfiguracion(!completa);
				} else if (completa) {
					startActivity(new Intent(Main.this, PANTALLAS[position]));
				} else {
					mostrarMensaje(Main.this, "Contraseña de administrador incorrecta");
				}
			}
		});
		builder.setNegativeButton("Cancelar", null);
		builder.show();
	}

	private void abrirConfiguracion(boolean limited) {
		Intent i = new Intent(this, Configuracion.class);
		i.putExtra("limited", limited);
		startActivity(i);
	}

	/**
	 * The first aplicacion row, or null while the table is empty.
	 */
	static Aplicacion getAplicacion() {
		List<Entity> aplicaciones = getWorkspace().getEntities("aplicacion", null, null);
		return aplicaciones.isEmpty() ? null : (Aplicacion) aplicaciones.get(0);
	}

	public static Workspace getWorkspace() {
		return AutoventaApplication.getWorkspace();
	}

	/**
	 * Shows a message in a dialog. A tab's activity has no window of its own, so the dialog goes
	 * to the activity holding the tabs; without a usable activity the message is a Toast.
	 */
	public static void mostrarMensaje(Context context, String mensaje) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			while (activity.getParent() != null)
				activity = activity.getParent();
			if (!activity.isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(R.drawable.icon);
				builder.setTitle(R.string.app_name);
				builder.setMessage(mensaje);
				builder.setPositiveButton("Aceptar", null);
				builder.show();
				return;
			}
		}
		Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
	}
}
