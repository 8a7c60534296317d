/*
 * Edits the application configuration entity in a form built from named fields, with a Bluetooth
 * flow for picking the printer address. A boolean 'limited' extra read in onCreate decides which
 * fields configureFields adds, which ones setupFieldStatus disables, and which ones loadValues and
 * saveEntity touch, so these four methods must agree on the same field set. loadValues copies the
 * entity into the widgets and saveEntity copies them back. The printer type spinner is filled from
 * getTiposImpresora, and its position is mapped back through that same list. The printer button
 * leads through Bluetooth enabling and device selection, whose results arrive in onActivityResult
 * and fill the 'impresora' field.
 */
package info.jalvorix.autoventa.ui.aplicacion;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.ui.EntityPanel;
import info.jalvorix.autoventa.ui.util.DeviceListActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Pantalla para la gestion de la aplicaicon
 */
public class AplicacionPanel extends EntityPanel {

	/**
	 * Request codes that tell onActivityResult which launched activity is answering; the two
	 * values must stay distinct.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Set from the launching intent in onCreate. When true, the server credential,
	 * modificarArticulos and enDesarrollo fields are never created, and the codigo and server path
	 * fields are disabled.
	 */
	private boolean limited = false;

	/**
	 * Built lazily by getTipoImpresoraAdapter and then reused, so the spinner and loadValues share
	 * one item order.
	 */
	private ArrayAdapter<CharSequence> tipoImpresoraAdapter;
	
	/**
	 * Filled on the button click and, if still null, in onActivityResult; it stays null on a
	 * device without Bluetooth.
	 */
	private BluetoothAdapter mBluetoothAdapter;

	
	/**
	 * Crear una nueva instancia de esta vista
	 */
    @Override
    public void onCreate(Bundle icicle) {
    	// Read before super.onCreate, so the flag is already set if the base class builds the
    	// fields during that call. The intent must carry extras; a missing 'limited' key reads as
    	// false and gives the full form.
    	limited = getIntent().getExtras().getBoolean("limited");
        super.onCreate(icicle);
    }
	
    /**
     * Asigna el estado de los campos en funcion de si esta limitada a la
     * configuracion.
     */
    @Override
	protected void setupFieldStatus() {
		// The base setup runs first, so in limited mode these three fields end up disabled
		// whatever state the base call gave them.
		super.setupFieldStatus();
		if (this.limited) {
			this.findField("codigo").setEnabled(false);
			this.findField("rutaservidor").setEnabled(false);
			this.findField("rutaservidorlocal").setEnabled(false);
		}
	}

	/**
     * Asigna las caracteristicas de los campos que van a aparecer en los textos.
     * En esta implementacion estaran ordenados tal cual se agregan.
     */
	@Override
    protected void configureFields () {
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.layoutEntityFields);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(this.createField("codigo"));
		layout.addView(this.createField("rutaservidor"));
		layout.addView(this.createField("rutaservidorlocal"));
		// Limited mode never creates the credential fields, so saveEntity and loadValues must skip
		// them too.
		if (!this.limited) {
			layout.addView(this.createField("usuarioservidor"));
			layout.addView(this.createField("passwordservidor"));
			layout.addView(this.createField("passwordadministrador"));
		}
		layout.addView(this.createField("impresora"));
		layout.addView(this.createButtonAsignarImpresora());
		// Spinner positions follow the order of getTiposImpresora, and saveEntity relies on that
		// order.
		layout.addView(this.createSpinnerField("tipoimpresora", this.getTipoImpresoraAdapter()));
		layout.addView(this.createBooleanField("highResolution"));
		layout.addView(this.createBooleanField("imprimirCabecera"));
		layout.addView(this.createBooleanField("imprimirRallas"));
		layout.addView(this.createField("factorBluetooth"));
		if (!this.limited) {
			layout.addView(this.createBooleanField("modificarArticulos"));
			layout.addView(this.createBooleanField("enDesarrollo"));
		}
	}
    
    /**
     * Guardar los valores
     */
    @Override
	public void saveEntity() {
		Aplicacion aplicacion = (Aplicacion) this.getSelectedEntity();
		aplicacion.setCodigo(((EditText) this.findField("codigo")).getText().toString());
		aplicacion.setRutaServidor(((EditText) this.findField("rutaservidor")).getText().toString());
		aplicacion.setRutaServidorLocal(((EditText) this.findField("rutaservidorlocal")).getText().toString());
		aplicacion.setImpresora(((EditText) this.findField("impresora")).getText().toString());
		// ArrayAdapter uses the position as the item id, so the id indexes straight into a fresh
		// getTiposImpresora list. Choosing 'N/C' gives id 2, and get(2) returns 'N/C'.
		aplicacion.setTipoImpresora(this.getTiposImpresora().get
				(new Long(((Spinner) this.findField("tipoimpresora")).getSelectedItemId()).intValue()));
		aplicacion.setHighResolution(((CheckBox) this.findField("highResolution")).isChecked());
		aplicacion.setImprimirCabecera(((CheckBox) this.findField("imprimirCabecera")).isChecked());
		aplicacion.setImprimirRallas(((CheckBox) this.findField("imprimirRallas")).isChecked());
		aplicacion.setFactorBluetooth(this.parseStringToDouble(
				((EditText) this.findField("factorBluetooth")).getText().toString()));
		// Written only when the full form was shown; in limited mode these properties keep
		// whatever value the entity already had.
		if (!this.limited) {
			aplicacion.setUsuarioServidor(((EditText) this.findField("usuarioservidor")).getText().toString());
			aplicacion.setPasswordServidor(((EditText) this.findField("passwordservidor")).getText().toString());
			aplicacion.setPasswordAdministrador(((EditText) this.findField("passwordadministrador")).getText().toString());
			aplicacion.setModificarArticulos(((CheckBox) this.findField("modificarArticulos")).isChecked());
			aplicacion.setEnDesarrollo(((CheckBox) this.findField("enDesarrollo")).isChecked());
		}
	}
    
    /**
     * Asigna los valores a los campos de la entidad
     */
    protected void loadValues() {
		Aplicacion aplicacion = (Aplicacion) this.getSelectedEntity();

		((EditText) this.findField("codigo")).setText(aplicacion.getCodigo());
		((EditText) this.findField("rutaservidor")).setText(aplicacion.getRutaServidor());
		((EditText) this.findField("rutaservidorlocal")).setText(aplicacion.getRutaServidorLocal());
		((EditText) this.findField("impresora")).setText(aplicacion.getImpresora());
		// An empty stored type skips the selection and leaves the spinner on its first item, so a
		// later save writes 'PCL'.
		if (aplicacion.getTipoImpresora().length() > 0){
			((Spinner) this.findField("tipoimpresora")).setSelection(
					this.getTipoImpresoraAdapter().getPosition(aplicacion.getTipoImpresora()), true);
		}
		((CheckBox) this.findField("imprimirCabecera")).setChecked(aplicacion.getImprimirCabecera());
		((CheckBox) this.findField("imprimirRallas")).setChecked(aplicacion.getImprimirRallas());
		((CheckBox) this.findField("highResolution")).setChecked(aplicacion.getHighResolution());
		((EditText) this.findField("factorBluetooth")).setText(aplicacion.getFactorBluetooth().toString());
		// Mirrors the limited check in configureFields, because these widgets exist only in the
		// full form.
		if (!this.limited) {
			((EditText) this.findField("usuarioservidor")).setText(aplicacion.getUsuarioServidor());
			((EditText) this.findField("passwordservidor")).setText(aplicacion.getPasswordServidor());
			((EditText) this.findField("passwordadministrador")).setText(aplicacion.getPasswordAdministrador());
			((CheckBox) this.findField("modificarArticulos")).setChecked(aplicacion.getModificarArticulos());
			((CheckBox) this.findField("enDesarrollo")).setChecked(aplicacion.getEnDesarrollo());
		}

	}
    
    /**
     * Crear el boton para asignar la impresora Bluetooth
     */
	protected LinearLayout createButtonAsignarImpresora() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ImageButton button = new ImageButton(this);
		button.setImageResource(R.drawable.agt_print);
		layout.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
		// If there is no adapter, a message is shown. If the adapter is disabled, the system is
		// asked to enable it and the flow continues in onActivityResult. If it is enabled, the
		// device list opens right away.
		button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Kept in a field; onActivityResult fetches it again when the panel was recreated.
				mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter == null) {
					mostrarMensaje("Bluetooth no soportado");
				} else if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				} else {
					Intent connectIntent = new Intent(AplicacionPanel.this, DeviceListActivity.class);
					startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
				}
            }
        });
		return layout;
	}

    
    /**
     * Comprobar el resultado de la seleccion de impresora o de la activacion del Bluetooth.
     */
    @Override
	public void onActivityResult(int mRequestCode, int mResultCode, Intent mDataIntent) {
		super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

		switch (mRequestCode) {
		// The device list returns the chosen address in an extra. It is resolved through the
		// adapter, and its address goes into the 'impresora' field; it reaches the entity only
		// when saveEntity copies that field back.
		case REQUEST_CONNECT_DEVICE:
			if (mResultCode == RESULT_OK) {
				String mDeviceAddress = mDataIntent.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				if (mBluetoothAdapter == null) {
					mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
				BluetoothDevice mBluetoothDevice = mBluetoothAdapter
						.getRemoteDevice(mDeviceAddress);
				((EditText) this.findField("impresora")).setText(mBluetoothDevice.getAddress());
			}
			break;
		case REQUEST_ENABLE_BT:
			// Once the user enables Bluetooth, the flow goes straight on to device selection, so
			// the button does not need a second press.
			if (mResultCode == RESULT_OK) {
				Intent connectIntent = new Intent(AplicacionPanel.this, DeviceListActivity.class);
				startActivityForResult(connectIntent,
						REQUEST_CONNECT_DEVICE);
			} else {
				mostrarMensaje("Bluetooth no habilitado");
			}
		}
	}

    /**
     * Capturar la tecla de retroceso en versiones antiguas
     */
    @Override
	public boolean onKeyDown(int mKeyCode, KeyEvent mKeyEvent) {
		//If SDK version is < 5
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.DONUT) {
			// On platforms up to API 4, the framework does not call onBackPressed itself, so the
			// first back key event (repeat count 0) calls it here. The event is still passed on to
			// the base class.
			if (mKeyCode == KeyEvent.KEYCODE_BACK
					&& mKeyEvent.getRepeatCount() == 0) {
				onBackPressed();
			}
		}
		return super.onKeyDown(mKeyCode, mKeyEvent);
	}

	/**
	 * Pulsar el boton para retroceder
	 */
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	/**
	 * Adaptador para gestionar la lista de tipos de impresora
	 */
	protected ArrayAdapter<CharSequence> getTipoImpresoraAdapter() {
    	// Created on first use only, with items added in getTiposImpresora order, so positions 0
    	// to 3 are PCL, EPSON, N/C and PDF.
    	if (tipoImpresoraAdapter == null) {
    		this.tipoImpresoraAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item
    				, new ArrayList<CharSequence>());	
        	this.tipoImpresoraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	Iterator<String> iterator = this.getTiposImpresora().iterator();
        	while (iterator.hasNext()) {
        		String tipoImpresora = iterator.next();
        		this.tipoImpresoraAdapter.add(tipoImpresora);
        	}
    	}
    	return tipoImpresoraAdapter;
    }
	
	/**
	 * Obtener la lista de tipos de impresora
	 */
	protected List<String> getTiposImpresora() {
		// Returns a new list on each call. Its order is shared by the spinner adapter and by the
		// index lookup in saveEntity, so both must keep using this method.
		List<String> tiposImpresora = new ArrayList<String>();
		tiposImpresora.add("PCL");
		tiposImpresora.add("EPSON");
		tiposImpresora.add("N/C");
		tiposImpresora.add("PDF");
		return tiposImpresora;
	}

	
	/**
	 * Selects the 'aplicacion' mapping from the workspace, the same key that AplicacionTablePanel
	 * uses.
	 */
	@Override
	protected EntityMapping getEntityMapping() {
		return this.getWorkspace().getMapping("aplicacion");
	}

}
