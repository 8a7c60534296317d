/*
 * Edits an Obsequio on a form whose fields are all disabled, so its values come from newEntity or
 * from what is already stored. newEntity prefills the client from a "master" extra, takes the
 * number and serie from the default vendedor, and links the first open liquidacion. saveEntity
 * writes the form back, setting cliente and vendedor from their code text. On add, store first
 * advances the vendedor's obsequio counter to this numero and stores the vendedor, then the
 * obsequio. The client and vendedor pick-list adapters are built once and cached.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.agenda.Obsequio;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ObsequioPanel extends EntityPanel {
	
    /**
     * Built on first request by their getters and reused afterwards, so the lists reflect the data
     * at that moment.
     */
    private SimpleAdapter clientesAdapter;
    private SimpleAdapter vendedoresAdapter;

	@Override
	protected void configureFields() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutEntityFields);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(createField("serie"));
        layout.addView(createField("numero"));
        layout.addView(createField("fecha"));
        layout.addView(createPickListField("cliente", getClientesAdapter()));
        layout.addView(createPickListField("vendedor", getVendedoresAdapter()));
	}
	
    protected Entity newEntity() {
    	Obsequio obsequio = (Obsequio) super.newEntity();
        Bundle bundle = getIntent().getExtras();
        // A master extra starting with "cliente" carries the client id after its last '|'. For
        // example, "cliente|42" gives 42. A non-numeric tail throws NumberFormatException.
        if (bundle != null && bundle.getString("master") != null){
            String master = bundle.getString("master");
            if (master.startsWith("cliente")){
            	Integer idCliente = Integer.valueOf(master.substring(master.lastIndexOf('|') + 1));
                Cliente cliente = (Cliente) getWorkspace().getEntity("cliente", idCliente);
                // If no client has that id, cliente, vendedor, numero and serie are all left
                // unset.
                if (cliente != null){
                	// numero and serie come from the default vendedor's next obsequio number and
                	// serie; store later writes the used number back to that vendedor.
                	Vendedor vendedor = getDefaultVendedor();
                	obsequio.setCliente(cliente);
                	obsequio.setVendedor(vendedor);
                	obsequio.setNumero(vendedor.getProximoNumeroObsequio());
                	obsequio.setSerie(vendedor.getSerie());
                }
            }
        }
        // Links the first liquidacion returned with cerrada=0; if none is open, liquidacion stays
        // unset.
        List<Entity> liquidaciones = getWorkspace().getEntities("liquidacion", "cerrada=0", null);
		if (! liquidaciones.isEmpty())
			obsequio.setLiquidacion((Liquidacion) liquidaciones.get(0));
    	return obsequio;
    }
	
    @Override
	public void saveEntity() {
	    // cliente and vendedor are set from the field text, which loadValues fills with each
	    // entity's codigo.
	    Obsequio obsequio = (Obsequio) getSelectedEntity();
        obsequio.setSerie(((EditText)findField("serie")).getText().toString());
        obsequio.setNumero(parseStringToInteger(((EditText)findField("numero")).getText().toString()));
        obsequio.setFecha(parseStringToDate(((EditText)findField("fecha")).getText().toString()));
        obsequio.setCliente(((AutoCompleteTextView)findField("cliente")).getText().toString());
        obsequio.setVendedor(((AutoCompleteTextView)findField("vendedor")).getText().toString());
	}

    @Override
	protected void setupFieldStatus() {
	        findField("serie").setEnabled(false);
	        findField("numero").setEnabled(false);
	        findField("fecha").setEnabled(false);

	        findField("cliente").setEnabled(false);
	        findField("vendedor").setEnabled(false);
	}

    /**
     * Only on add, the vendedor's numeroObsequio becomes this obsequio's numero and is stored
     * before super.store, so that write is already done if super.store then throws.
     */
    @Override
	public void store() throws PersistenceException {
    	Obsequio obsequio = (Obsequio) getSelectedEntity();
    	if (isAdd()){
    		Vendedor vendedor = obsequio.getVendedor();
    		vendedor.setNumeroObsequio(obsequio.getNumero());
    		getWorkspace().store("vendedor", vendedor);
    	}
    	super.store();
	}

	@Override
	protected void loadValues() {
	    Obsequio obsequio = (Obsequio) getSelectedEntity();
	    ((EditText)findField("serie")).setText(obsequio.getSerie());
	    ((EditText)findField("numero")).setText(obsequio.getNumero().toString());
	    ((EditText)findField("fecha")).setText(parseDateToString(obsequio.getFecha()));
	    
	    // Without a client, both the code field and its description are cleared, so no text from
	    // an earlier entity remains.
	    if (obsequio.getCliente() != null){
	        ((AutoCompleteTextView)findField("cliente")).setText(obsequio.getCliente().getCodigo());
	        ((TextView)findField("cliente_description")).setText(obsequio.getCliente().getRazonSocial());
	    }else{
	        ((AutoCompleteTextView)findField("cliente")).setText("");
	        ((TextView)findField("cliente_description")).setText("");
	    }
	    if (obsequio.getVendedor() != null){
	        ((AutoCompleteTextView)findField("vendedor")).setText(obsequio.getVendedor().getCodigo());
	        ((TextView)findField("vendedor_description")).setText(obsequio.getVendedor().getNombre());
	    }else{
            ((AutoCompleteTextView)findField("vendedor")).setText("");
            ((TextView)findField("vendedor_description")).setText("");
	    }
	}

    /**
     * Maps each client, ordered by codigo, to rowid=codigo, col_1=nombreComercial,
     * col_2=razonSocial and col_3=via, shown in grid_item1 to grid_item4.
     */
    protected SimpleAdapter getClientesAdapter(){
        if (clientesAdapter == null){
            String[] from = new String[] { "rowid", "col_1", "col_2", "col_3" };
            int[] to = new int[] { R.id.grid_item1, R.id.grid_item2, R.id.grid_item3, R.id.grid_item4 };
            List<Entity> clientes = getClientes();
            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
            int i = 1;
            for (Iterator<Entity> iCliente = clientes.iterator(); iCliente.hasNext();){
                Cliente cliente = (Cliente) iCliente.next();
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
     * Vendedores, ordered by nombre, fill only codigo and nombre; col_2 and col_3 are empty
     * strings, so the four-slot row shows blanks there.
     */
    protected SimpleAdapter getVendedoresAdapter(){
        if (vendedoresAdapter == null){
            String[] from = new String[] { "rowid", "col_1", "col_2", "col_3" };
            int[] to = new int[] { R.id.grid_item1, R.id.grid_item2, R.id.grid_item3, R.id.grid_item4 };
            List<Entity> vendedores = getVendedores();
            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
            int i = 1;
            for (Iterator<Entity> iVendedor = vendedores.iterator(); iVendedor.hasNext();){
            	Vendedor vendedor = (Vendedor) iVendedor.next();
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
   
    protected List<Entity> getClientes(){
        return getWorkspace().getEntities("cliente", null, "codigo");
    }

    protected List<Entity> getVendedores(){
        return getWorkspace().getEntities("vendedor", null, "nombre");
    }
   
	/**
	 * Uses findEntity with a null filter; newEntity calls getProximoNumeroObsequio on the result
	 * without a null check.
	 */
	protected Vendedor getDefaultVendedor(){
		return (Vendedor) getWorkspace().findEntity("vendedor", null);
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("obsequio");
	}

}
