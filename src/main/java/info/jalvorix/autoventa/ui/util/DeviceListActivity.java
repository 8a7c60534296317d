/*
 * Lets the user pick a Bluetooth device and returns its address to the caller. onCreate builds two
 * lists, paired and found, registers a receiver for discovery events and asks for any missing
 * runtime permissions. The paired list is filled once permissions are settled. The scan button
 * starts a discovery whose results the receiver adds. A tap on a row with a valid address ends the
 * activity with RESULT_OK, and onDestroy stops any search and unregisters the receiver.
 */
package info.jalvorix.autoventa.ui.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.autoventa.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Lista los dispositivos Bluetooth vinculados y los encontrados al buscar. Al elegir uno devuelve
 * RESULT_OK con su dirección en el extra "DeviceAddress".
 */
public class DeviceListActivity extends Activity {
	public static final String EXTRA_DEVICE_ADDRESS = "DeviceAddress";

	private static final int REQUEST_PERMISOS = 1;
	/**
	 * A Bluetooth address is six two-digit hex pairs joined by five colons: 12 + 5 = 17
	 * characters.
	 */
	private static final int LONGITUD_DIRECCION = 17;

	private BluetoothAdapter adapter;
	private ArrayAdapter<String> dispositivosVinculados;
	private ArrayAdapter<String> dispositivosEncontrados;
	/**
	 * onCreate may finish before registering when no adapter exists. Unregistering a receiver that
	 * was never registered throws, so onDestroy checks this flag.
	 */
	private boolean receptorRegistrado = false;

	private final BroadcastReceiver receptor = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are already in the first list.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					String fila = descripcion(device);
					// Keeps one row per name and address when the same device is reported again.
					if (dispositivosEncontrados.getPosition(fila) < 0)
						dispositivosEncontrados.add(fila);
					findViewById(R.id.title_found_devices).setVisibility(View.VISIBLE);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				// Undoes what buscarDispositivos set while searching: the title and the disabled
				// scan button.
				setTitle(R.string.titulo_dispositivos);
				findViewById(R.id.bluetoothScan).setEnabled(true);
				if (dispositivosEncontrados.getCount() == 0) {
					dispositivosEncontrados.add("No se han encontrado dispositivos");
					findViewById(R.id.title_found_devices).setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private final AdapterView.OnItemClickListener seleccion = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The address is the last line of the row; the "none found" rows carry none.
			String fila = ((TextView) v).getText().toString();
			// Guards substring against short rows. Both placeholder texts are longer than 17
			// characters, so it is the address check below that rejects them.
			if (fila.length() < LONGITUD_DIRECCION)
				return;
			// For a row "Sin nombre\n" followed by an address, the last 17 characters are exactly
			// the address.
			String direccion = fila.substring(fila.length() - LONGITUD_DIRECCION);
			if (!BluetoothAdapter.checkBluetoothAddress(direccion))
				return;
			cancelarBusqueda();
			Intent data = new Intent();
			data.putExtra(EXTRA_DEVICE_ADDRESS, direccion);
			setResult(RESULT_OK, data);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Leaving with back returns no device.
		setResult(RESULT_CANCELED);

		// Both lists share one click listener that reads the address from the row text, so
		// placeholder rows can sit in the same adapters.
		dispositivosVinculados = new ArrayAdapter<String>(this, R.layout.device_name);
		dispositivosEncontrados = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView lstVinculados = (ListView) findViewById(R.id.paired_list);
		lstVinculados.setAdapter(dispositivosVinculados);
		lstVinculados.setOnItemClickListener(seleccion);
		ListView lstEncontrados = (ListView) findViewById(R.id.list);
		lstEncontrados.setAdapter(dispositivosEncontrados);
		lstEncontrados.setOnItemClickListener(seleccion);

		findViewById(R.id.bluetoothScan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buscarDispositivos();
			}
		});

		// With no adapter the activity ends before the receiver is registered and before any
		// permission request.
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(this, "Bluetooth no soportado", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receptor, filter);
		receptorRegistrado = true;

		String[] pendientes = getPermisosPendientes();
		// When permissions are missing, the paired list waits for onRequestPermissionsResult;
		// otherwise it is filled at once.
		if (pendientes.length > 0)
			requestPermissions(pendientes, REQUEST_PERMISOS);
		else
			mostrarVinculados();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Runs whether or not permissions were granted. On Android 12 and later without the
		// connect permission, getBondedDevices throws, and mostrarVinculados shows a message and
		// the placeholder row. A search that asked for permissions is not restarted, so the button
		// must be pressed again.
		if (requestCode == REQUEST_PERMISOS)
			mostrarVinculados();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelarBusqueda();
		if (receptorRegistrado) {
			unregisterReceiver(receptor);
			receptorRegistrado = false;
		}
	}

	/**
	 * The runtime permissions still to grant: connect and scan from Android 12, location for the
	 * scan from Android 6 to 11.
	 */
	private String[] getPermisosPendientes() {
		List<String> permisos = new ArrayList<String>();
		// checkSelfPermission and requestPermissions exist from Android 6 on. Below that the list
		// stays empty, so neither is called.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permisos.add(Manifest.permission.BLUETOOTH_CONNECT);
			permisos.add(Manifest.permission.BLUETOOTH_SCAN);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		List<String> pendientes = new ArrayList<String>();
		for (String permiso : permisos) {
			if (checkSelfPermission(permiso) != PackageManager.PERMISSION_GRANTED)
				pendientes.add(permiso);
		}
		return pendientes.toArray(new String[pendientes.size()]);
	}

	private void mostrarVinculados() {
		// Cleared first because this runs again after each permission result and would otherwise
		// duplicate rows.
		dispositivosVinculados.clear();
		try {
			Set<BluetoothDevice> vinculados = adapter.getBondedDevices();
			if (vinculados != null) {
				for (BluetoothDevice device : vinculados)
					dispositivosVinculados.add(descripcion(device));
			}
		} catch (SecurityException e) {
			Toast.makeText(this, "Sin permiso para usar el Bluetooth", Toast.LENGTH_LONG).show();
		}
		if (dispositivosVinculados.getCount() == 0)
			dispositivosVinculados.add("No hay dispositivos vinculados");
		findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
	}

	private void buscarDispositivos() {
		// When the needed permissions are missing, asks for them and returns without searching.
		String[] pendientes = getPermisosPendientes();
		if (pendientes.length > 0) {
			requestPermissions(pendientes, REQUEST_PERMISOS);
			return;
		}
		try {
			// A running search is cancelled first so the new one starts from an empty found list.
			if (adapter.isDiscovering())
				adapter.cancelDiscovery();
			dispositivosEncontrados.clear();
			if (adapter.startDiscovery()) {
				setTitle("Buscando dispositivos...");
				findViewById(R.id.bluetoothScan).setEnabled(false);
			} else {
				// startDiscovery returned false, so the button stays enabled for a retry.
				Toast.makeText(this, "No se puede buscar dispositivos", Toast.LENGTH_LONG).show();
			}
		} catch (SecurityException e) {
			Toast.makeText(this, "Sin permiso para buscar dispositivos", Toast.LENGTH_LONG).show();
		}
	}

	private void cancelarBusqueda() {
		try {
			// adapter is null when onCreate ended early and onDestroy still runs.
			if (adapter != null && adapter.isDiscovering())
				adapter.cancelDiscovery();
		} catch (SecurityException e) {
			// Without the scan permission no search can be running.
		}
	}

	private String descripcion(BluetoothDevice device) {
		String nombre = null;
		try {
			nombre = device.getName();
		} catch (SecurityException e) {
			// The name needs the connect permission; the address does not.
		}
		// Without a readable name the row still ends with the address, so it stays selectable.
		return (nombre != null ? nombre : "Sin nombre") + "\n" + device.getAddress();
	}
}
