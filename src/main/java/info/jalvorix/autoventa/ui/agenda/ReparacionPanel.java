/*
 * Builds the edit form for one Reparacion and moves values between its widgets and the selected
 * entity. configureFields lays out the fields, loadValues copies the entity into them, and
 * saveEntity copies them back. store then requires a machine and, for a new record, writes the
 * repair number to the Vendedor before the inherited save. newEntity prefills a new record when
 * the launching intent carries a "master" extra naming a client, and links it to the first open
 * Liquidacion. The three adapters are built on first use and cached in fields, so their lists show
 * the data as it was then.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import info.jalvorix.autoventa.persist.agenda.Reparacion;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReparacionPanel extends EntityPanel {

    /**
     * Cached spinner adapter of machine labels, filled from getMaquinas() in that list's order, so
     * a spinner position is also an index into that list.
     */
    private ArrayAdapter<CharSequence> maquinasAdapter;

    /**
     * Cached client pick-list adapter, created on the first getClientesAdapter call.
     */
    private SimpleAdapter clientesAdapter;

    /**
     * Cached vendedor pick-list adapter, created on the first getVendedoresAdapter call.
     */
    private SimpleAdapter vendedoresAdapter;

    @Override
    protected void configureFields() {
        // Fields are added top to bottom in this order. The names given here are the keys that
        // findField uses in loadValues, saveEntity and setupFieldStatus.
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutEntityFields);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(createField("serie"));
        layout.addView(createField("numero"));
        layout.addView(createField("fecha"));
        layout.addView(createPickListField("cliente", getClientesAdapter()));
        // The machine list comes from getMaquinas(), which reads the selected entity's client. If
        // a client is set at this point, the spinner offers only that client's machines.
        layout.addView(createSpinnerField("maquina", getMaquinasAdapter()));
        layout.addView(createField("descripcion"));
        layout.addView(createField("trabajoRealizado"));
        layout.addView(createPickListField("vendedor", getVendedoresAdapter()));
        layout.addView(createField("total"));
    }
    
    @Override
    protected Entity newEntity() {
        // The parent creates the empty Reparacion. The steps below only fill in defaults.
        Reparacion reparacion = (Reparacion) super.newEntity();
        Bundle bundle = getIntent().getExtras();
        // Prefill happens only when the "master" extra starts with "cliente". The text after its
        // last '|' is parsed as the client id, so a value ending in "|42" looks up client 42. A
        // non-numeric tail makes Integer.valueOf throw NumberFormatException.
        if (bundle != null && bundle.getString("master") != null) {
            Cliente cliente = null;
            Vendedor vendedor = null;
            String master = bundle.getString("master");
            if (master.startsWith("cliente")) {
                int p = master.lastIndexOf('|');
                Integer idCliente = Integer.valueOf(master.substring(p+1));
                cliente = (Cliente) getWorkspace().getEntity("cliente", idCliente);
                // If no client has that id, the record keeps no client, vendedor, serie or number.
                if (cliente != null) {
                    vendedor = getVendedor();
                    reparacion.setCliente(cliente);
                	reparacion.setVendedor(vendedor);
                    Maquina maquina = reparacion.getMaquina();
                    reparacion.setMaquina(maquina);
                	// Numero and serie come from the Vendedor that getVendedor returns. When this
                	// record is added, store writes this number back to the same vendedor.
                	reparacion.setNumero(vendedor.getProximoNumeroReparacion());
                	reparacion.setSerie(vendedor.getSerie());
                }
            }
        }
        // Links the repair to the first Liquidacion with cerrada=0, in whatever order the
        // workspace returns them, since no order is given. If none is open, the field stays as
        // super.newEntity() left it.
        List<Entity> liquidaciones = getWorkspace().getEntities("liquidacion", "cerrada=0", null);
        if (!liquidaciones.isEmpty()) {
        	reparacion.setLiquidacion((Liquidacion) liquidaciones.get(0));
        }
        return reparacion;
    }

    @Override
    public void saveEntity() {
        // Copies the widgets back into the selected entity. Numero and fecha go through
        // parseStringToInteger and parseStringToDate. Cliente and vendedor are passed as the code
        // text shown in their pick-list fields. The total field is displayed only and is not read
        // back here.
        Reparacion reparacion = (Reparacion) getSelectedEntity();
		reparacion.setSerie(((EditText) findField("serie")).getText().toString());
		reparacion.setNumero(parseStringToInteger(((EditText) findField("numero")).getText().toString()));
        reparacion.setFecha(parseStringToDate(((EditText) findField("fecha")).getText().toString()));
        reparacion.setDescripcion(((EditText) findField("descripcion")).getText().toString());
        reparacion.setTrabajoRealizado(((EditText) findField("trabajoRealizado")).getText().toString());
        reparacion.setCliente(((AutoCompleteTextView) findField("cliente")).getText().toString());
        // The spinner's item id is its position, and it is used as an index into a fresh
        // getMaquinas() list. This only works while that list has the same filter and "codigo"
        // order as the list the adapter was built from. A client without machines leaves nothing
        // selected, and the Reparacion then has no machine.
        long posicion = ((Spinner) findField("maquina")).getSelectedItemId();
        reparacion.setMaquina(posicion == Spinner.INVALID_ROW_ID ? null : (Maquina) getMaquinas().get(Long.valueOf(posicion).intValue()));
        reparacion.setVendedor(((AutoCompleteTextView) findField("vendedor")).getText().toString());
    }

    @Override
    protected void setupFieldStatus() {
    	// These five fields are shown but not editable. Their values come from newEntity or the
    	// stored record, and saveEntity writes back what loadValues put in them.
    	findField("serie").setEnabled(false);
    	findField("numero").setEnabled(false);
    	findField("fecha").setEnabled(false);
    	findField("cliente").setEnabled(false);
    	findField("vendedor").setEnabled(false);
    }

	@Override
	public void store() throws PersistenceException {
        // The machine check runs before any write, so a missing machine leaves both the vendedor
        // and the repair unsaved and the message is raised to the caller.
        Reparacion reparacion = (Reparacion) getSelectedEntity();
        if (reparacion.getMaquina() == null) {
        	throw new PersistenceException("Debe introducir una máquina");
        }
        // Only for a new record, the vendedor's numeroReparacion is set to this repair's number
        // and stored before the repair itself. Editing an existing repair does not touch the
        // vendedor.
        if (isAdd()) {
        	Vendedor vendedor = reparacion.getVendedor(); 
        	vendedor.setNumeroReparacion(reparacion.getNumero());
        	getWorkspace().store("vendedor", vendedor);
        }
		super.store();
	}

	@Override
    protected void loadValues() {
        // Numero and total are shown with toString, so both must be non-null on the selected
        // entity.
        Reparacion reparacion = (Reparacion) getSelectedEntity();
        ((EditText) findField("serie")).setText(reparacion.getSerie());
        ((EditText) findField("numero")).setText(reparacion.getNumero().toString());
        ((EditText) findField("fecha")).setText(parseDateToString(reparacion.getFecha()));
        ((EditText) findField("descripcion")).setText(reparacion.getDescripcion());
        ((EditText) findField("trabajoRealizado")).setText(reparacion.getTrabajoRealizado());
        // Without a client, the code and cliente_description fields are set to empty text instead
        // of keeping whatever they showed before.
        if (reparacion.getCliente() != null) {
            ((AutoCompleteTextView) findField("cliente")).setText(reparacion.getCliente().getCodigo());
            ((TextView) findField("cliente_description")).setText(reparacion.getCliente().getRazonSocial());
        } else {
            ((AutoCompleteTextView) findField("cliente")).setText("");
            ((TextView) findField("cliente_description")).setText("");
        }
        // Selects the spinner entry whose label starts with the machine code, using the
        // prefix-matching getPosition below. With no machine, the spinner keeps its current
        // selection.
        if (reparacion.getMaquina() != null) {
            ((Spinner) findField("maquina")).setSelection(getMaquinasAdapter().getPosition(reparacion.getMaquina().getCodigo()), true);
        }
        if (reparacion.getVendedor() != null) {
            ((AutoCompleteTextView) findField("vendedor")).setText(reparacion.getVendedor().getCodigo());
            ((TextView) findField("vendedor_description")).setText(reparacion.getVendedor().getNombre());
        } else {
            ((AutoCompleteTextView) findField("vendedor")).setText("");
            ((TextView) findField("vendedor_description")).setText("");
        }
        ((EditText) findField("total")).setText(reparacion.getTotal().toString());
    }

    
    /**
     * Builds one row map per client, in codigo order. rowid holds the code, and col_1 to col_3
     * hold nombreComercial, razonSocial and via. These are bound in the same order to grid_item1
     * to grid_item4 of picklist_cliente_row.
     */
    protected SimpleAdapter getClientesAdapter() {
        if (clientesAdapter == null) {
            String[] from = new String[] { "rowid", "col_1", "col_2", "col_3" };
            int[] to = new int[] { R.id.grid_item1, R.id.grid_item2, R.id.grid_item3, R.id.grid_item4 };
            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
            int i = 1;
            for (Entity entity : getClientes()) {
                Cliente cliente = (Cliente) entity;
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("rowid", cliente.getCodigo());
                map.put("col_1", cliente.getNombreComercial());
                map.put("col_2", cliente.getRazonSocial());
                map.put("col_3", cliente.getVia());
                fillMaps.add(map);
                i++;
            }
            clientesAdapter = new SimpleAdapter(this, fillMaps, R.layout.picklist_cliente_row, from, to);
        }
        return clientesAdapter;
    }

    /**
     * Each label is the machine code, then the machine number (or the contract number when the
     * machine number is empty), then the type description or nothing. For code "M7" with an empty
     * machine number, contract "C-12" and no type, the label is "M7 C-12 ".
     */
    protected ArrayAdapter<CharSequence> getMaquinasAdapter() {
        if (maquinasAdapter == null) {
            maquinasAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new ArrayList<CharSequence>()) {
                // Matches entries by prefix, since each entry starts with the machine code
                @Override
                public int getPosition(CharSequence item) {
                    // The first entry in list order whose label starts with the given text wins,
                    // so "M7" finds "M7 C-12 ". If no label matches, this falls back to
                    // ArrayAdapter's exact-equality lookup, which gives -1 when the item is
                    // absent.
                    int position = -1;
                    for (int i = 0; i < getCount(); i++) {
                        CharSequence cs = getItem(i);
                        if (cs.toString().startsWith(item.toString())) {
                            position = i;
                            break;
                        }
                    }
                    if (position == -1) {
                        position = super.getPosition(item);
                    }
                    return position;
                }
            };
            // Sets the layout for the opened drop-down list; simple_spinner_item above is used for
            // the closed spinner.
            maquinasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            for (Entity entity : getMaquinas()) {
                Maquina maquina = (Maquina) entity;
                maquinasAdapter.add(new StringBuilder().append(maquina.getCodigo()).append(" ")
                		                               .append(maquina.getNumeroMaquina().length() > 0 ? maquina.getNumeroMaquina() : maquina.getNumeroContrato()).append(" ")
                		                               .append(maquina.getTipoMaquina() != null ? maquina.getTipoMaquina().getDescripcion() : "").toString());
            }
        }
        return maquinasAdapter;
    }

    /**
     * Uses the same four-column row format as the client pick list, ordered by nombre. Only code
     * and name are filled, and the other two columns get empty strings.
     */
    protected SimpleAdapter getVendedoresAdapter() {
        if (vendedoresAdapter == null) {
            String[] from = new String[] { "rowid", "col_1", "col_2", "col_3" };
            int[] to = new int[] { R.id.grid_item1, R.id.grid_item2, R.id.grid_item3, R.id.grid_item4 };
            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
            int i = 1;
            for (Entity entity : getVendedores()) {
                Vendedor vendedor = (Vendedor) entity;
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("rowid", vendedor.getCodigo());
                map.put("col_1", vendedor.getNombre());
                map.put("col_2", "");
                map.put("col_3", "");
                fillMaps.add(map);
                i++;
            }
            vendedoresAdapter = new SimpleAdapter(this, fillMaps, R.layout.picklist_vendedor_row, from, to);
        }
        return vendedoresAdapter;
    }

    protected List<Entity> getClientes() {
        // All clients, with no filter, ordered by codigo.
        return getWorkspace().getEntities("cliente", null, "codigo");
    }

    protected List<Entity> getMaquinas() {
    	// With a client on the selected repair, this returns only machines whose id_cliente equals
    	// that client's id, ordered by codigo. Without a client, it returns every machine. The
    	// selected entity must exist, because it is read without a null check.
    	Reparacion reparacion = (Reparacion) getSelectedEntity();
        Cliente cliente = reparacion.getCliente();
        return getWorkspace().getEntities("maquina", cliente != null ? "id_cliente = " + cliente.getId() : null, "codigo");
    }

    protected List<Entity> getVendedores() {
        return getWorkspace().getEntities("vendedor", null, "nombre");
    }

    @Override
    protected EntityMapping getEntityMapping() {
        return getWorkspace().getMapping("reparacion");
    }
	
	protected Vendedor getVendedor() {
		// Returns what findEntity gives for "vendedor" with no filter. newEntity uses it as the
		// salesperson and numbering source for a new repair.
		return (Vendedor) getWorkspace().findEntity("vendedor",null);
	}

}
