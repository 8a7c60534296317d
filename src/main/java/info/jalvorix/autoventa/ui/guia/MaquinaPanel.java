/*
 * Edits one machine record. configureFields lays out a client pick list, text fields, type and
 * brand spinners, an article pick list, an own-machine check box and the last reading. loadValues
 * copies the machine into those widgets and saveEntity copies them back. store then checks the
 * result, attaches an open settlement and hands it to the base class. A new machine opened from a
 * client's list takes that client from the "master" extra. The spinners hold only descriptions, so
 * saving maps the chosen position back into a fresh query that must list rows in the same order as
 * the adapter.
 */
package info.jalvorix.autoventa.ui.guia;

import android.os.Bundle;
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
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.misc.Marca;
import info.jalvorix.autoventa.persist.misc.TipoMaquina;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MaquinaPanel extends EntityPanel {

	// Adaptadores para los spinners y las listas de selección
	private ArrayAdapter<CharSequence> tipoMaquinaAdapter;
	private ArrayAdapter<CharSequence> marcaAdapter;
	/**
	 * Each adapter is built on first use and kept for the life of this panel, so rows added to the
	 * workspace later do not show until a new panel is created.
	 */
	private SimpleAdapter clientesAdapter;
	private SimpleAdapter articulosAdapter;

	@Override
	protected void configureFields() {
		// establecemos la vista
		final LinearLayout layout = (LinearLayout) findViewById(R.id.layoutEntityFields);
		layout.setOrientation(LinearLayout.VERTICAL);

		// The names given here are the keys findField uses later, so a renamed field must also
		// change in loadValues, saveEntity and setupFieldStatus.
		layout.addView(createPickListField("cliente", getClientesAdapter()));
		layout.addView(createField("codigo"));
		layout.addView(createSpinnerField("tipoMaquina", getTipoMaquinasAdapter()));
		layout.addView(createSpinnerField("marca", getMarcasAdapter()));
		layout.addView(createField("modelo"));
		layout.addView(createField("numeroSerie"));
		layout.addView(createField("numeroMaquina"));
		layout.addView(createField("numeroContrato"));
		layout.addView(createPickListField("articulo", getArticulosAdapter()));
		layout.addView(createBooleanField("propia"));
		layout.addView(createField("ultimaLectura"));
		
	}
	
	@Override
	protected Entity newEntity() {
		// The base class creates the empty machine; only the client is filled in here.
		final Maquina maquina = (Maquina) super.newEntity();
		
		// obtenemos el cliente de la máquina
		final Bundle extras = getIntent().getExtras();
		// The extra must start with "cliente", and the text after its last '|' is read as the
		// client's rowid, so "cliente|42" gives 42. A tail that is not a whole number makes
		// Integer.valueOf throw NumberFormatException.
		if (extras != null && extras.getString("master") != null) {
			String master = extras.getString("master");
			if (master.startsWith("cliente")) {
				int pos = master.lastIndexOf('|');
				Integer rowid = Integer.valueOf(master.substring(pos + 1));
				final Cliente cliente = (Cliente) getWorkspace().getEntity("cliente", rowid);
				// An unknown rowid leaves the machine without a client instead of failing.
				if (cliente != null) {
					maquina.setCliente(cliente);
				}
			}
		}
		return maquina;
	}

	@Override
	protected void setupFieldStatus() {
		super.setupFieldStatus();
		// estos campos no pueden cambiarse nunca
		findField("cliente").setEnabled(false);
		findField("codigo").setEnabled(false);
		// el tipo solo se puede establecer al insertar el dato
		if (isUpdate()) {
			findField("tipoMaquina").setEnabled(false);
		}
	}
	
	@Override
	public void store() throws PersistenceException {
		// The checks read the entity, not the widgets, so they see only what saveEntity last
		// copied into it.
		final Maquina maquina = (Maquina) getSelectedEntity(); 	
		
		// validamos algunos campos
		if (maquina.getTipoMaquina() == null) {
			throw new PersistenceException("Falta introducir el tipo");
		} else if (maquina.getNumeroMaquina().length() == 0) {
			throw new PersistenceException("Falta introducir el número de máquina");
		} else if (maquina.getNumeroSerie().length() == 0) {
			throw new PersistenceException("Falta introducir el número de serie");
		}		
		
		// Links the machine to an open settlement (cerrada=0). When several are open, the first
		// one returned is used, and the query gives no order. When none is open, the current link
		// is left as it is.
		final List<Entity> liquidaciones = getWorkspace()
			.getEntities("liquidacion", "cerrada=0", null);		
		if (!liquidaciones.isEmpty()) {
			maquina.setLiquidacion((Liquidacion) liquidaciones.get(0));
		}
		// Persisting is left to the base class once the checks pass and the settlement is set.
		super.store();
	}
	
	@Override
	public void saveEntity() {
		final Maquina maquina = (Maquina) getSelectedEntity();

		// Text fields are stored as typed, empty strings included, which is what the length checks
		// in store test.
		maquina.setModelo(((EditText) findField("modelo")).getText().toString());
		maquina.setNumeroSerie(((EditText) findField("numeroSerie")).getText().toString());
		maquina.setNumeroMaquina(((EditText) findField("numeroMaquina")).getText().toString());
		maquina.setNumeroContrato(((EditText) findField("numeroContrato")).getText().toString());
		maquina.setPropia(((CheckBox) findField("propia")).isChecked());
		
		// The client and the article are passed as the code text of their pick lists; a picked
		// row's rowid column holds that code.
		maquina.setCliente(((AutoCompleteTextView) findField("cliente")).getText().toString());
		
		// The spinner id is the adapter position. It indexes getTipoMaquinas() because both lists
		// are built from the same query ordered by descripcion. Both must keep the same order, or
		// the wrong type is stored. With no types nothing is selected, and store asks for one.
		long tipo = ((Spinner)findField("tipoMaquina")).getSelectedItemId();
		maquina.setTipoMaquina(tipo == Spinner.INVALID_ROW_ID ? null : (TipoMaquina) getTipoMaquinas().get(Long.valueOf(tipo).intValue()));
		// The brand follows the same position rule against getMarcas. With no brands it stays
		// null, and store does not require one.
		long marca = ((Spinner)findField("marca")).getSelectedItemId();
		maquina.setMarca(marca == Spinner.INVALID_ROW_ID ? null : (Marca) getMarcas().get(Long.valueOf(marca).intValue()));
	
		maquina.setArticulo(((AutoCompleteTextView) findField("articulo")).getText().toString());
		// The last reading is parsed from the raw text by the base class helper.
		maquina.setUltimaLectura(parseStringToInteger(((EditText) findField("ultimaLectura")).getText().toString()));
	}

	@Override
	protected void loadValues() {

		final Maquina maquina = (Maquina) getSelectedEntity();

		((EditText) findField("codigo")).setText(maquina.getCodigo());
		((EditText) findField("modelo")).setText(maquina.getModelo());
		((EditText) findField("numeroSerie"))
				.setText(maquina.getNumeroSerie());
		((EditText) findField("numeroMaquina"))
				.setText(maquina.getNumeroMaquina());
		((EditText) findField("numeroContrato"))
				.setText(maquina.getNumeroContrato());
		// A missing client clears both the code and its description, so no earlier value stays on
		// screen.
		if (maquina.getCliente() != null) {
			((AutoCompleteTextView) findField("cliente")).setText(maquina.getCliente().getCodigo());
			((TextView) findField("cliente_description")).setText(maquina.getCliente().getRazonSocial());			
		} else {
			((AutoCompleteTextView) findField("cliente")).setText("");
			((TextView) findField("cliente_description")).setText("");	
		}
		// The spinners are placed by description through the adapter's getPosition, which finds
		// the first equal label. With no type or brand set, the spinner is left where it was.
		if (maquina.getTipoMaquina() != null) {
			((Spinner) findField("tipoMaquina")).setSelection(getTipoMaquinasAdapter().getPosition(maquina.getTipoMaquina().getDescripcion()), true);
		}
		if (maquina.getMarca() != null) {
			((Spinner) findField("marca")).setSelection(getMarcasAdapter().getPosition(maquina.getMarca().getDescripcion()), true);	
		}
		((CheckBox) findField("propia")).setChecked(maquina.getPropia());
		if (maquina.getArticulo() != null) {
			((AutoCompleteTextView) findField("articulo")).setText(maquina.getArticulo().getCodigo());
			((TextView) findField("articulo_description")).setText(maquina.getArticulo().getDescripcion());
		} else {
			((AutoCompleteTextView) findField("articulo")).setText("");
			((TextView) findField("articulo_description")).setText("");
		}
		((EditText) findField("ultimaLectura")).setText(maquina.getUltimaLectura().toString());
	}

	// clientes disponibles
	protected SimpleAdapter getClientesAdapter() {
		// Each row maps rowid to the client code and col_1 to col_3 to nombreComercial,
		// razonSocial and via. These are shown in grid_item1 to grid_item4 of the
		// picklist_cliente_row layout.
		if (clientesAdapter == null) {
			String[] from = new String[] { "rowid", "col_1", "col_2", "col_3" };
			int[] to = new int[] { R.id.grid_item1, R.id.grid_item2,
					R.id.grid_item3, R.id.grid_item4 };

			// nueva lista de valores
			List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

			int i = 1;
			for (Entity entity : getClientes()) {
				final Cliente cliente = (Cliente) entity;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(from[0], cliente.getCodigo()); 			// value
				map.put(from[1], cliente.getNombreComercial()); // description
				map.put(from[2], cliente.getRazonSocial()); 	// added item 1
				map.put(from[3], cliente.getVia()); 			// added item 2
				data.add(map);
				i++;
			}
			clientesAdapter = new SimpleAdapter(this, data,
					R.layout.picklist_cliente_row, from, to);
		}
		return clientesAdapter;
	}

	protected ArrayAdapter<CharSequence> getTipoMaquinasAdapter() {
		// One label is added per type in getTipoMaquinas order. Adapter positions line up with a
		// later call of that query only while the table's rows are unchanged.
		if (tipoMaquinaAdapter == null) {
			tipoMaquinaAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new ArrayList<CharSequence>());
			tipoMaquinaAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Entity entity : getTipoMaquinas()) {
				final TipoMaquina tipo = (TipoMaquina) entity;
				tipoMaquinaAdapter.add(tipo.getDescripcion());
			}
		}
		return tipoMaquinaAdapter;
	}

	protected ArrayAdapter<CharSequence> getMarcasAdapter() {
		// Built like the type adapter, with one description per brand in getMarcas order.
		if (marcaAdapter == null) {
			marcaAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new ArrayList<CharSequence>());
			marcaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Entity entity : getMarcas()) {
				final Marca marca = (Marca) entity;
				marcaAdapter.add(marca.getDescripcion());
			}
		}
		return marcaAdapter;
	}

	protected SimpleAdapter getArticulosAdapter() {
		// Rows carry the article code, its two descriptions and the price as text; the code in
		// rowid is what the pick list shows and saveEntity uses.
		if (articulosAdapter == null) {
			String[] from = new String[] { "rowid", "col_1", "col_2", "col_3" };
			int[] to = new int[] { R.id.grid_item1, R.id.grid_item2, R.id.grid_item3, R.id.grid_item4 };
			
			// data list
			List<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
			for (Entity entity : getArticulos()) {
				final Articulo articulo = (Articulo) entity;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(from[0], articulo.getCodigo()); 						 // value
				map.put(from[1], articulo.getDescripcion());					 // description
				map.put(from[2], articulo.getDescripcionPublica());				 // added item 1
				map.put(from[3], articulo.getPrecio().toString());				 // added item 2
				data.add(map);
			}
			articulosAdapter = new SimpleAdapter(MaquinaPanel.this, data,
					R.layout.picklist_articulo_row, from, to);		
		}
		return articulosAdapter;
	}
	
	/**
	 * Each of these four queries runs again on every call; only the adapters cache their results.
	 */
	protected List<Entity> getArticulos() {
		return getWorkspace().getEntities("articulo", null, "codigo");
	}
	
	protected List<Entity> getClientes() {
		return getWorkspace().getEntities("cliente", null, "codigo");
	}
	
	/**
	 * Ordered by descripcion, the same order the type spinner was filled in.
	 */
	protected List<Entity> getTipoMaquinas() {
		return getWorkspace().getEntities("tipomaquina", null, "descripcion");
	}
	
	protected List<Entity> getMarcas() {
		return getWorkspace().getEntities("marca", null, "descripcion");
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("maquina");
	}
}
