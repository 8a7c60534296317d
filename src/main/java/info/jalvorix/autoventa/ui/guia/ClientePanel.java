/*
 * Edit form for one cliente record, built on the generic EntityPanel cycle. configureFields lays
 * out one view per field name, and those names are the keys loadValues, saveEntity and
 * setupFieldStatus later pass to findField. loadValues copies the entity into the views and
 * saveEntity copies the editable views back. store validates, links the open liquidacion, stores
 * the vendedor when adding, then delegates. The vendedor field is a lazy cache filled by
 * getVendedor, which within this class newEntity calls, so store only sees a vendedor once
 * newEntity has run.
 */
package info.jalvorix.autoventa.ui.guia;

import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.misc.Ruta;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClientePanel extends EntityPanel {
	
	private ArrayAdapter<CharSequence> rutasAdapter;
	private SimpleAdapter vendedoresAdapter;
	private Vendedor vendedor = null; 

    /**
     * Views are added in display order; ruta and vendedor get lazily built adapters, and the
     * adapter getters fill them on this first call.
     */
    @Override
    protected void configureFields() {
    	LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layoutEntityFields);
    	linearLayout.setOrientation(LinearLayout.VERTICAL);
    	linearLayout.addView(createField("codigo"));
    	linearLayout.addView(createField("razonsocial"));
    	linearLayout.addView(createField("nombrecomercial"));
    	linearLayout.addView(createField("cif"));
    	linearLayout.addView(createField("via"));
    	linearLayout.addView(createField("codigopostal"));
    	linearLayout.addView(createField("poblacion"));
    	linearLayout.addView(createField("provincia"));
    	linearLayout.addView(createField("telefono"));
    	linearLayout.addView(createField("movil"));
    	linearLayout.addView(createField("fax"));
    	linearLayout.addView(createField("correoelectronico"));
    	linearLayout.addView(createBooleanField("enviarFactura"));
    	linearLayout.addView(createField("observaciones"));
    	linearLayout.addView(createBooleanField("recargo"));
    	linearLayout.addView(createField("ordenruta"));
    	linearLayout.addView(createSpinnerField("ruta", getRutaAdapter()));
    	linearLayout.addView(createField("fechaAlta"));
    	linearLayout.addView(createField("totalDeuda"));
    	linearLayout.addView(createField("consumoAnual"));
    	linearLayout.addView(createField("consumoTrimestral"));
    	linearLayout.addView(createPickListField("vendedor", getVendedoresAdapter()));
    }
    
    /**
     * Checks run in order and the first failure throws before anything is stored. An empty email
     * is reported even if razon social and cif are also empty.
     */
    @Override
    public void store() throws PersistenceException {
    	Cliente cliente = (Cliente) getSelectedEntity();
    	if (cliente.getCorreoElectronico().length()<1) {
    		throw new PersistenceException("Falta introducir el email");
    	} else if(cliente.getOrdenRuta().intValue()<1) {
    		throw new PersistenceException("El orden tiene que ser mayor que 1");
    	} else if (cliente.getRazonSocial().length() == 0) {
    		throw new PersistenceException("Falta introducir la razón social");
    	} else if (cliente.getCif().length() == 0) {
    		throw new PersistenceException("Falta introducir el cif");
    	} 
    	// Only the first liquidacion with cerrada=0 is linked. A cliente already NUEVO keeps that
    	// status; only SIN_STATUS becomes MODIFICADO, and only when such a liquidacion exists.
    	List<Entity> liquidaciones = getWorkspace().getEntities("liquidacion", "cerrada=0", null);
    	if (!liquidaciones.isEmpty()) {
    		cliente.setLiquidacion((Liquidacion) liquidaciones.get(0));
        	if (cliente.getStatus().equals(Cliente.SIN_STATUS)) {
        		cliente.setStatus(Cliente.MODIFICADO);
        	}	
    	}
    	// Only on add, and only if the cached vendedor was loaded. nextCliente runs just when
    	// ultimoCliente is non-empty, but the vendedor is stored either way, before the cliente
    	// itself.
    	if (isAdd()) {
    		if (vendedor != null ) {
    			if (vendedor.getUltimoCliente().length()>0) {
    				vendedor.nextCliente();
    			}
    			getWorkspace().store("vendedor", getVendedor());
    		}
    	}
    	super.store();
    }
    
	@Override
	protected Entity newEntity() {
		// The new cliente takes its codigo from the vendedor's ultimoCliente and starts at
		// ordenRuta 1, the lowest value store accepts.
		Cliente cliente = (Cliente) super.newEntity();
		Vendedor vendedor = getVendedor();
		cliente.setVendedor(getVendedor());
		cliente.setOrdenRuta(new Integer(1));
		cliente.setStatus(Cliente.NUEVO);
		cliente.setCodigo(vendedor.getUltimoCliente());
		return cliente;
	}
    
    @Override
    public void saveEntity() {
        // Only editable views are copied back; totalDeuda and the consumo fields, which are
        // disabled, stay as loaded.
        Cliente cliente = (Cliente) getSelectedEntity();
    	cliente.setCodigo(((EditText) findField("codigo")).getText().toString());
    	cliente.setRazonSocial(((EditText) findField("razonsocial")).getText().toString());
    	cliente.setNombreComercial(((EditText) findField("nombrecomercial")).getText().toString());
    	cliente.setCif(((EditText) findField("cif")).getText().toString());
    	cliente.setVia(((EditText) findField("via")).getText().toString());
    	cliente.setCodigoPostal(((EditText) findField("codigopostal")).getText().toString());
    	cliente.setPoblacion(((EditText) findField("poblacion")).getText().toString());
    	cliente.setProvincia(((EditText) findField("provincia")).getText().toString());
    	cliente.setTelefono(((EditText) findField("telefono")).getText().toString());
    	cliente.setMovil(((EditText) findField("movil")).getText().toString());
    	cliente.setFax(((EditText) findField("fax")).getText().toString());
    	cliente.setCorreoElectronico(((EditText) findField("correoelectronico")).getText().toString());
    	cliente.setObservaciones(((EditText) findField("observaciones")).getText().toString());
        cliente.setFechaAlta(parseStringToDate(((EditText) findField("fechaAlta")).getText().toString()));
    	cliente.setRecargo(new Boolean(((CheckBox) findField("recargo")).isChecked()));
    	cliente.setOrdenRuta(parseStringToInteger(((EditText) findField("ordenruta")).getText().toString()));
    	// The spinner's item id is its position. It is used as an index into a fresh getRutas
    	// query, which uses the same "codigo" order as the adapter, so the two line up while the
    	// ruta table is unchanged. With no rutas nothing is selected and the cliente has no ruta.
    	long ruta = ((Spinner) findField("ruta")).getSelectedItemId();
    	cliente.setRuta(ruta == Spinner.INVALID_ROW_ID ? null : (Ruta) getRutas().get(new Long(ruta).intValue()));
    	// The vendedor is set from the typed codigo text, not from the cached Vendedor.
    	cliente.setVendedor(((AutoCompleteTextView) findField("vendedor")).getText().toString());
    	cliente.setEnviarFactura(new Boolean(((CheckBox) findField("enviarFactura")).isChecked()));	
    }

	@Override
	protected void loadValues() {
		Cliente cliente = (Cliente) getSelectedEntity();
		// Campos del cliente
		((EditText) findField("codigo")).setText(cliente.getCodigo());
		((EditText) findField("razonsocial")).setText(cliente.getRazonSocial());
		((EditText) findField("nombrecomercial")).setText(cliente.getNombreComercial());
		((EditText) findField("cif")).setText(cliente.getCif());
		((EditText) findField("via")).setText(cliente.getVia());
		((EditText) findField("codigopostal")).setText(cliente.getCodigoPostal());
		((EditText) findField("poblacion")).setText(cliente.getPoblacion());
		((EditText) findField("provincia")).setText(cliente.getProvincia());
		((EditText) findField("telefono")).setText(cliente.getTelefono());
		((EditText) findField("movil")).setText(cliente.getMovil());
		((EditText) findField("fax")).setText(cliente.getFax());
		((EditText) findField("correoelectronico")).setText(cliente.getCorreoElectronico());
		((CheckBox) findField("enviarFactura")).setChecked(cliente.getEnviarFactura());
		((EditText) findField("observaciones")).setText(cliente.getObservaciones());
		((CheckBox) findField("recargo")).setChecked(cliente.getRecargo());
		((EditText) findField("ordenruta")).setText(cliente.getOrdenRuta().toString());
		((EditText) findField("fechaAlta")).setText(parseDateToString(cliente.getFechaAlta()));
    	((EditText) findField("totalDeuda")).setText(cliente.getTotalDeuda().toString());
    	((EditText) findField("consumoAnual")).setText(cliente.getConsumoAnual().toString());
    	((EditText) findField("consumoTrimestral")).setText(cliente.getConsumoTrimestral().toString());
		// Campos de la entidad relacionada
		if (cliente.getRuta() != null) {
			((Spinner) findField("ruta")).setSelection(getRutaAdapter().getPosition(cliente.getRuta().getDescripcion()), true);
		}
		// Both the codigo box and its description label are cleared when there is no vendedor, so
		// no value from a previous cliente stays visible.
		if (cliente.getVendedor() != null) {
			((AutoCompleteTextView) findField("vendedor")).setText(cliente.getVendedor().getCodigo());
			((TextView) findField("vendedor_description")).setText(cliente.getVendedor().getNombre());
		} else {
			((AutoCompleteTextView) findField("vendedor")).setText("");
			((TextView) findField("vendedor_description")).setText("");
		}
	}
	
	/**
	 * Built once per panel from getRutas, so positions follow "codigo" order. Rutas added later do
	 * not appear until the panel is recreated.
	 */
	protected ArrayAdapter<CharSequence> getRutaAdapter() {
		if (rutasAdapter == null) {
			rutasAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new ArrayList<CharSequence>());
			rutasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Entity rutaEntity : getRutas()) {
				Ruta ruta = (Ruta) rutaEntity;
				rutasAdapter.add(ruta.getDescripcion());
			}
		}
		return rutasAdapter;
	}
	/**
	 * Built once per panel; each vendedor fills one picklist row.
	 */
	protected SimpleAdapter getVendedoresAdapter() {
		if (vendedoresAdapter == null) {
			// Keys map one to one onto the four grid views below. col_2 and col_3 are always empty
			// strings, so those cells show blank.
			String[] from = {"rowid", "col_1", "col_2", "col_3"}; // donde están los datos
			int[] views = {R.id.grid_item1, R.id.grid_item2, R.id.grid_item3, R.id.grid_item4}; // donde irán los datos en la vista
			List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
			int togo = 1;
			for (Entity vendedorEntity : getVendedores()) {
				Vendedor vendedor = (Vendedor) vendedorEntity;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("rowid", vendedor.getCodigo());
				map.put("col_1", vendedor.getNombre());
				map.put("col_2", "");
				map.put("col_3", "");
				fillMaps.add(map);
				togo++;
			}
			vendedoresAdapter = new SimpleAdapter(this, fillMaps, R.layout.picklist_vendedor_row, from, views); // picklist_vendedor_row es la vista que se usará (la que está en layout)
		}
		return vendedoresAdapter;
	}
	
	/**
	 * Queried afresh on every call; saveEntity relies on this matching the adapter's order.
	 */
	protected List<Entity> getRutas() {
		return getWorkspace().getEntities("ruta", null, "codigo");
	}
	
	protected List<Entity> getVendedores() {
		return getWorkspace().getEntities("vendedor", null, "nombre");
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("cliente");
	}
	

	/**
	 * Takes the first row of an unordered vendedor query and keeps it for the panel's lifetime.
	 * With no vendedor rows, get(0) throws IndexOutOfBoundsException.
	 */
	protected Vendedor getVendedor() {
		if (vendedor == null) {
			vendedor = (Vendedor) getWorkspace().getEntities("vendedor", null, null).get(0);
		}
		return vendedor;
	}
	@Override
	protected void setupFieldStatus() {
		// Codigo is editable only while empty. For example, a new cliente whose vendedor has an
		// empty ultimoCliente can type a codigo, while a loaded cliente with codigo "C12" cannot
		// change it.
		findField("codigo").setEnabled(((Cliente) getSelectedEntity()).getCodigo().length() == 0);
		findField("vendedor").setEnabled(false);
		findField("consumoAnual").setEnabled(false);
		findField("consumoTrimestral").setEnabled(false);
		findField("fechaAlta").setEnabled(false);
		findField("totalDeuda").setEnabled(false);
		// Called last, so the base class sees and may override these settings.
		super.setupFieldStatus();
	} 
	
}
