package info.jalvorix.autoventa.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.autoventa.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Test Activity that lists paired devices and devices detected in the area
 * after discovery. When a device is chosen by the user, it connects to it
 * and exchanges a test message.
 */
public class BluetoothDevicesTest extends Activity {
	// Intent request codes
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int DISCOVERY_REQUEST = 2;

	private static final UUID MY_UUID =
			UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");

	// Member fields
	BluetoothAdapter adapter;

	// Array adapter for the list of devices
	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	private BluetoothSocket mmSocket = null;
	private BluetoothDevice device = null;

	Button on, scan, send, discover;
	/**
	 * A BroadcastReceiver for ACTION_FOUND devices.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				findViewById(R.id.title_found_devices).setVisibility(
						View.VISIBLE);
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// If it's already paired, skip it, because it's been listed
				// already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevicesArrayAdapter.add(device.getName() + "\n"
							+ device.getAddress());
				}
				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle("Select Device");
				if (mNewDevicesArrayAdapter.getCount() == 0) {
					String noDevices = "No Devices";
					mNewDevicesArrayAdapter.add(noDevices);
				}
			}
		}
	};

	/**
	 * The on-click listener for all devices in the ListViews
	 */
	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Get the device MAC address, which is the last 17 chars in the
			// View
			String info = ((TextView) v).getText().toString();
			final String address = info.substring(Math.max(0, info.length() - 17));
			// The "No Devices" rows carry no address.
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;
			device = adapter.getRemoteDevice(address);

			Toast.makeText(getApplicationContext(), id + "Connecting",
					Toast.LENGTH_SHORT).show();

			// Connecting and the exchange block, so they run on their own thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// One exchange at a time: they share the socket.
					synchronized (BluetoothDevicesTest.this) {
						try {
							mmSocket = device
									.createRfcommSocketToServiceRecord(MY_UUID);
							mmSocket.connect();
						} catch (IOException eConnectException) {
							eConnectException.printStackTrace();
							mostrar("No se pudo conectar con " + address);
							return;
						}
						mostrar(address);

						if (!sendMessage("koi"))
							return;
						String MSG = listenForMessage();
						if (MSG != null)
							mostrar(MSG);
					}
				}
			}).start();
		}
	};

	/** Shows a toast from any thread. */
	private void mostrar(final String texto) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), texto,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.bluetooth);

		adapter = BluetoothAdapter.getDefaultAdapter();

		on = (Button) findViewById(R.id.bluetootOn);
		scan = (Button) findViewById(R.id.bluetoothScan);
		send = (Button) findViewById(R.id.bluetoothSend);
		discover = (Button) findViewById(R.id.bluetoothDiscoverable);

		mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);

		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		ListView pairedListView = (ListView) findViewById(R.id.paired_list);
		pairedListView.setAdapter(mPairedDevicesArrayAdapter);

		// Find out if there are any paired devices

		final Set<BluetoothDevice> pairedDevices = adapter == null
				? new TreeSet<BluetoothDevice>() : adapter.getBondedDevices();

		if (adapter == null) {
			Toast.makeText(getApplicationContext(), "Bluetooth Adapter nulo",
					Toast.LENGTH_SHORT).show();
		}

		on.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (adapter == null) {
					Toast.makeText(getApplicationContext(),
							"Bluetooth no soportado", Toast.LENGTH_SHORT)
							.show();

					finish();

					return;

				} else {
					if (adapter.isEnabled() == false) {

						Intent enablebt = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enablebt, REQUEST_ENABLE_BT);
					} else {
						Toast.makeText(getApplicationContext(),
								"Bluetooth activo", Toast.LENGTH_SHORT).show();
					}

				}

			}
		});

		discover.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent discover = new Intent(
						BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				startActivityForResult(discover, DISCOVERY_REQUEST);
			}
		});

		scan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// If there are paired devices, add each one to the ArrayAdapter
				mPairedDevicesArrayAdapter.clear();
				if (pairedDevices.size() > 0) {

					findViewById(R.id.title_paired_devices).setVisibility(
							View.VISIBLE);
					for (BluetoothDevice currentDevice : pairedDevices) {
						mPairedDevicesArrayAdapter.add(currentDevice.getName()
								+ "\n" + currentDevice.getAddress());
					}
				} else {
					String noDevices = "No Devices Paired";
					mPairedDevicesArrayAdapter.add(noDevices);
				}

				ListView pairedListView = (ListView) findViewById(R.id.paired_list);
				pairedListView.setAdapter(mPairedDevicesArrayAdapter);
				pairedListView.setOnItemClickListener(mDeviceClickListener);
				// Start discovery unless it is already running
				if (adapter != null && !adapter.isDiscovering()) {

					// Request discover from BluetoothAdapter
					Toast.makeText(getApplicationContext(), "devicename",
							Toast.LENGTH_LONG).show();

					mNewDevicesArrayAdapter.clear();
					adapter.startDiscovery();
					ListView newDevicesListView = (ListView) findViewById(R.id.list);
					newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
					newDevicesListView.setOnItemClickListener(mDeviceClickListener);
				}
			}
		});
	}

	/** Returns false, after telling the user, when the message cannot be sent. */
	private boolean sendMessage(String message) {
		mostrar(message);
		try {
			OutputStream outStream = mmSocket.getOutputStream();
			byte[] outBuffer = (message + " ").getBytes();
			outBuffer[outBuffer.length - 1] = (byte) 0; // last byte becomes the
														// string terminator
			outStream.write(outBuffer);
		} catch (IOException eSendException) {
			mostrar("Error al enviar: " + eSendException.getMessage());
			return false;
		}
		return true;
	}

	/** Returns null, after telling the user, when no whole message arrives. */
	private String listenForMessage() {

		mostrar("inListen");
		int nBytesRead;
		String message = "";
		byte[] inBuffer = new byte[1024];
		try {
			InputStream inStream = mmSocket.getInputStream();
			nBytesRead = inStream.read(inBuffer);
			while ((nBytesRead == inBuffer.length)
					&& (inBuffer[inBuffer.length - 1] != 0)) {
				message += new String(inBuffer, 0, nBytesRead);
				nBytesRead = inStream.read(inBuffer);
			}
			// -1: the other end closed the connection before the terminator
			if (nBytesRead == -1)
				throw new IOException("Conexión cerrada");
			message += new String(inBuffer, 0, nBytesRead - 1);
			mostrar(message + "2");
		} catch (IOException eReadException) {
			mostrar("Error al recibir: " + eReadException.getMessage());
			return null;
		}

		return message;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == DISCOVERY_REQUEST) {

			Toast.makeText(getApplicationContext(), "In Discovery",
					Toast.LENGTH_SHORT).show();
			boolean isDiscoverable = resultCode > 0;

			if (isDiscoverable) {

				UUID uuid = UUID
						.fromString("a60f35f0-b93a-11de-8a39-08002009c666");
				// can be any string, as long as clients use the same name
				String name = "bluetoothserver";
				try {
					final BluetoothServerSocket btserver = adapter
							.listenUsingRfcommWithServiceRecord(name, uuid);

					// Accept the incoming connection on a separate thread
					Thread acceptThread = new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								// Nothing is exchanged: release the connection and the channel.
								btserver.accept().close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							try {
								btserver.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					acceptThread.start();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
