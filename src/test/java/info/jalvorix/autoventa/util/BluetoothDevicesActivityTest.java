/*
 * Drives the BluetoothDevicesTest screen under Robolectric's Bluetooth shadows. A scan fills the
 * paired and found lists, and tapping a paired row connects to that device. The exchange writes
 * "koi\0" and shows the peer's zero-terminated reply as a toast. The helpers register one bonded
 * device whose shared socket the test controls. The exchange runs on its own thread, so results
 * are awaited by polling the toast while idling the main looper.
 */
package info.jalvorix.autoventa.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import info.jalvorix.autoventa.R;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDevicesActivityTest {
	/**
	 * The one address made bonded and then connected to.
	 */
	private static final String MAC = "00:11:22:AA:BB:CC";

	private BluetoothDevicesTest escanear() {
		BluetoothDevicesTest pantalla = Robolectric.buildActivity(BluetoothDevicesTest.class).setup().get();
		pantalla.findViewById(R.id.bluetoothScan).performClick();
		return pantalla;
	}

	private static void pulsar(ListView lista, int fila) {
		// performItemClick needs a row view, which the adapter builds for the given position;
		// position and id are both the row index.
		lista.performItemClick(lista.getAdapter().getView(fila, null, lista), fila, fila);
	}

	/** Runs the UI thread until the given toast shows; the exchange posts its toasts from its own thread. */
	private static boolean toast(String texto) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about ten seconds, each idling the main looper so that toasts
		// posted from the exchange thread are shown. After that the final comparison gives false,
		// not an error.
		for (int i = 0; i < 500 && !texto.equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return texto.equals(ShadowToast.getTextOfLatestToast());
	}

	private BluetoothSocket socketEmparejado() throws IOException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Registering the device as bonded puts it at row 0 of the paired list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(MAC)));
		// Robolectric hands every device the same socket.
		return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(null);
	}

	@Test
	public void placeholderRowsAndScanWithoutAdapterDoNothing() {
		BluetoothDevicesTest pantalla = escanear();
		// The discovery end arrives with nothing found, so the found list keeps its placeholder,
		// and tapping either placeholder row must not start a connection.
		pantalla.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		ListView vinculados = (ListView) pantalla.findViewById(R.id.paired_list);
		ListView encontrados = (ListView) pantalla.findViewById(R.id.list);
		assertEquals("No Devices", encontrados.getAdapter().getItem(0));
		pulsar(vinculados, 0);
		pulsar(encontrados, 0);

		// Without Bluetooth support the paired list shows only its placeholder.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ListView lista = (ListView) escanear().findViewById(R.id.paired_list);
		assertEquals("No Devices Paired", lista.getAdapter().getItem(0));
	}

	/**
	 * The timeout bounds the blocking socket reads if the exchange never happens.
	 */
	@Test(timeout = 120000)
	public void tappedDeviceExchangesTheMessageOffTheUiThread() throws Exception {
		BluetoothSocket socket = socketEmparejado();
		// Connect is held back, and the reply "hola" plus its terminating zero byte is queued
		// before the tap.
		shadowOf(socket).blockConnect();
		shadowOf(socket).getInputStreamFeeder().write("hola\0".getBytes());
		pulsar((ListView) escanear().findViewById(R.id.paired_list), 0);
		// The tap returns while the connection is still being made.
		shadowOf(socket).unblockConnect();
		// Reads the four bytes the screen sent, terminator included.
		byte[] enviado = new byte[4];
		shadowOf(socket).getOutputStreamSink().read(enviado);
		assertEquals("koi\0", new String(enviado));
		assertTrue(toast("hola"));
	}

	@Test(timeout = 120000)
	public void failedConnectionSendsNothing() throws Exception {
		BluetoothSocket socket = socketEmparejado();
		// Closing the socket first makes the connection attempt fail. The screen must then name
		// the address in its toast and write nothing to the socket.
		socket.close();
		pulsar((ListView) escanear().findViewById(R.id.paired_list), 0);
		assertTrue(toast("No se pudo conectar con " + MAC));
		assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
	}
}
