/*
 * Edits the header of an order (Pedido): serie, number, date, client and seller pick lists, a
 * machine spinner, invoice and total. loadValues copies the entity into the fields and saveEntity
 * copies the editable ones back. The machine spinner keeps an empty entry at index 0, so both
 * directions shift machine positions by one. Machines are queried again on each use, filtered by
 * the order's client and sorted by code, so the spinner labels, saveEntity and findMaquinaPosition
 * depend on that query returning the same order each time. Adapters are built once and cached. New
 * orders opened from a client record get the client, the default seller, the serie and the next
 * order number, and store advances the seller's counter on add.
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
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.ui.EntityPanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PedidoPanel extends EntityPanel {

    /**
     * Built lazily by their getters on first use and reused afterwards.
     */
    private SimpleAdapter clientesAdapter;
    private SimpleAdapter vendedoresAdapter;
    private ArrayAdapter<CharSequence> maquinasAdapter;
    
    protected void configureFields() {
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.layoutEntityFields);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(createField("serie"));
        layout.addView(createField("numero"));
        layout.addView(createField("fecha"));
        layout.addView(createPickListField("cliente", this.getClientesAdapter()));
        layout.addView(createSpinnerField("maquina", this.getMaquinasAdapter()));
        layout.addView(createPickListField("vendedor", this.getVendedoresAdapter()));
        layout.addView(createField("factura"));
        layout.addView(createField("total"));
    }

    /**
     * Same setup as for gifts. "cliente|42" loads client 42, and the number is the default
     * seller's next order number. The order is attached to the first open liquidation, if any.
     */
    protected Entity newEntity() {
        Pedido entity = (Pedido)super.newEntity();
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.getString("master") != null) {
            String master = extras.getString("master");
            if (master.startsWith("cliente")) {
                // the client id follows the last '|' of the master value
                int pos = master.lastIndexOf('|');
                Integer id = Integer.valueOf(master.substring(pos + 1));
                Cliente cliente = (Cliente)this.getWorkspace().getEntity("cliente", id);
                if (cliente != null) {
                    Vendedor vendedor = this.getDefaultVendedor();
                    entity.setCliente(cliente);
                    entity.setVendedor(vendedor);
                    entity.setNumero(vendedor.getProximoNumeroPedido());
                    entity.setSerie(vendedor.getSerie());
                }
            }
        }
        List<Entity> liquidaciones = this.getWorkspace().getEntities("liquidacion", "cerrada=0", null);
        if (!liquidaciones.isEmpty()) {
            entity.setLiquidacion((Liquidacion)liquidaciones.get(0));
        }
        return entity;
    }

    /**
     * Client and seller are set from the codes typed into the pick fields, through the String
     * setters, not from entities.
     */
    public void saveEntity() {
        Pedido entity = (Pedido)this.getSelectedEntity();
        entity.setSerie(((EditText)this.findField("serie")).getText().toString());
        entity.setNumero(this.parseStringToInteger(((EditText)this.findField("numero")).getText().toString()));
        entity.setFecha(this.parseStringToDate(((EditText)this.findField("fecha")).getText().toString()));
        entity.setCliente(((AutoCompleteTextView)this.findField("cliente")).getText().toString());
        entity.setVendedor(((AutoCompleteTextView)this.findField("vendedor")).getText().toString());
        // ArrayAdapter item ids equal positions, so this is the selected index.
        long position = ((Spinner)this.findField("maquina")).getSelectedItemId();
        if (position == 0) {
            entity.setMaquina((Maquina)null);
        } else {
            // the first spinner item is the empty choice
            Maquina maquina = (Maquina)this.getMaquinas().get(Long.valueOf(position - 1).intValue());
            entity.setMaquina(maquina);
        }
    }

    /**
     * Only maquina and total stay enabled; number, serie and the other fields are fixed by
     * newEntity or by the stored order.
     */
    protected void setupFieldStatus() {
        this.findField("serie").setEnabled(false);
        this.findField("numero").setEnabled(false);
        this.findField("fecha").setEnabled(false);
        this.findField("cliente").setEnabled(false);
        this.findField("vendedor").setEnabled(false);
        this.findField("factura").setEnabled(false);
    }

    public void store() throws PersistenceException {
        Pedido pedido = (Pedido)this.getSelectedEntity();
        // The seller's order counter is written only when adding, so edits never change the
        // numbering.
        if (this.isAdd()) {
            Vendedor vendedor = pedido.getVendedor();
            vendedor.setNumeroPedido(pedido.getNumero());
            this.getWorkspace().store("vendedor", vendedor);
        }
        super.store();
    }

    /**
     * getNumero and getTotal must be non-null, since toString is called on them directly.
     */
    protected void loadValues() {
        Pedido entity = (Pedido)this.getSelectedEntity();
        ((EditText)this.findField("serie")).setText(entity.getSerie());
        ((EditText)this.findField("numero")).setText(entity.getNumero().toString());
        ((EditText)this.findField("fecha")).setText(this.parseDateToString(entity.getFecha()));
        // Each pick field shows the code, and its description view shows the name; with no client
        // or seller both are cleared.
        if (entity.getCliente() != null) {
            ((AutoCompleteTextView)this.findField("cliente")).setText(entity.getCliente().getCodigo());
            ((TextView)this.findField("cliente_description")).setText(entity.getCliente().getRazonSocial());
        } else {
            ((AutoCompleteTextView)this.findField("cliente")).setText("");
            ((TextView)this.findField("cliente_description")).setText("");
        }
        if (entity.getVendedor() != null) {
            ((AutoCompleteTextView)this.findField("vendedor")).setText(entity.getVendedor().getCodigo());
            ((TextView)this.findField("vendedor_description")).setText(entity.getVendedor().getNombre());
        } else {
            ((AutoCompleteTextView)this.findField("vendedor")).setText("");
            ((TextView)this.findField("vendedor_description")).setText("");
        }
        // findMaquinaPosition returns the list size when the machine is not among the client's
        // machines, and the +1 skips the empty entry. If the spinner throws
        // IndexOutOfBoundsException, the empty entry is selected instead.
        if (entity.getMaquina() != null) {
            try {
                ((Spinner)this.findField("maquina")).setSelection(this.findMaquinaPosition(entity.getMaquina()) + 1, true);
            } catch (IndexOutOfBoundsException ex) {
                ((Spinner)this.findField("maquina")).setSelection(0, true);
            }
        } else {
            ((Spinner)this.findField("maquina")).setSelection(0, true);
        }
        // The invoice shows as serie/number, or empty when there is none.
        Factura factura = entity.getFactura();
        ((EditText)this.findField("factura")).setText(factura == null ? "" : factura.getSerie() + "/" + factura.getNumero());
        ((EditText)this.findField("total")).setText(entity.getTotal().toString());
    }

    /**
     * Rows come from clients sorted by code. Each row maps code, commercial name, business name
     * and via onto the four grid_item views of picklist_cliente_row.
     */
    protected SimpleAdapter getClientesAdapter() {
        if (clientesAdapter == null) {
            int count = 1;
            String[] from = new String[] {
                    "rowid",
                    "col_1",
                    "col_2",
                    "col_3"
            };
            int[] to = new int[] {
                    R.id.grid_item1,
                    R.id.grid_item2,
                    R.id.grid_item3,
                    R.id.grid_item4
            };
            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
            for (Iterator<Entity> iterator = this.getClientes().iterator(); iterator.hasNext(); count++) {
                Cliente cliente = (Cliente)iterator.next();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("rowid", cliente.getCodigo());
                map.put("col_1", cliente.getNombreComercial());
                map.put("col_2", cliente.getRazonSocial());
                map.put("col_3", cliente.getVia());
                fillMaps.add(map);
            }
            clientesAdapter = new SimpleAdapter(this, fillMaps, R.layout.picklist_cliente_row, from, to);
        }
        return clientesAdapter;
    }

    /**
     * Sellers are sorted by name; only code and name are filled, and the last two columns stay
     * blank.
     */
    protected SimpleAdapter getVendedoresAdapter() {
        if (vendedoresAdapter == null) {
            int count = 1;
            String []from = new String[] {
                    "rowid",
                    "col_1",
                    "col_2",
                    "col_3"
            };
            int[] to = new int[] {
                    R.id.grid_item1,
                    R.id.grid_item2,
                    R.id.grid_item3,
                    R.id.grid_item4
            };
            List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
            for (Iterator<Entity> iterator = this.getVendedores().iterator(); iterator.hasNext(); count++) {
                Vendedor vendedor = (Vendedor)iterator.next();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("rowid", vendedor.getCodigo());
                map.put("col_1", vendedor.getNombre());
                map.put("col_2", "");
                map.put("col_3", "");
                fillMaps.add(map);
            }
            vendedoresAdapter = new SimpleAdapter(this, fillMaps, R.layout.picklist_vendedor_row, from, to);
        }
        return vendedoresAdapter;
    }

    protected ArrayAdapter<CharSequence> getMaquinasAdapter() {
        if (maquinasAdapter == null) {
            List<CharSequence> items = new ArrayList<CharSequence>();
            // getPosition first looks for a non-empty label that starts with the given text. For
            // example, "M01" finds "M01 123 …". Only when no label matches does it fall back to
            // the base exact-match lookup.
            maquinasAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, items) {
                public int getPosition(CharSequence item) {
                    int position = -1;
                    for (int i = 0; i < this.getCount(); i++) {
                        CharSequence value = this.getItem(i);
                        if (value.length() > 0 && value.toString().startsWith(item.toString())) {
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
            // The empty label is added first so it sits at index 0, which saveEntity and
            // loadValues rely on.
            maquinasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            int count = 0;
            maquinasAdapter.add("");
            for (Iterator<Entity> iterator = this.getMaquinas().iterator(); iterator.hasNext(); ) {
                Maquina maquina = (Maquina)iterator.next();
                // The label is the code, or one formatted from a counter that advances only for
                // codeless machines. Next comes the machine number, or the contract number when
                // the machine number is empty. Last is the machine type description, or nothing
                // when there is no type.
                maquinasAdapter.add(
                        (maquina.getCodigo().length() == 0 ? StringFormater.formatEBCDIC(count++, 3, 0) : maquina.getCodigo()) + " " +
                        (maquina.getNumeroMaquina().length() > 0 ? maquina.getNumeroMaquina() : maquina.getNumeroContrato()) + " " +
                        (maquina.getTipoMaquina() != null ? maquina.getTipoMaquina().getDescripcion() : ""));
            }
        }
        return maquinasAdapter;
    }

    protected List<Entity> getClientes() {
        return this.getWorkspace().getEntities("cliente", null, "codigo");
    }

    protected List<Entity> getVendedores() {
        return this.getWorkspace().getEntities("vendedor", null, "nombre");
    }

    protected EntityMapping getEntityMapping() {
        return this.getWorkspace().getMapping("pedido");
    }

    /**
     * With a client the query filters on "id_cliente = <id>"; with none, every machine is
     * returned. Results are sorted by code.
     */
    protected List<Entity> getMaquinas() {
        Pedido pedido = (Pedido)this.getSelectedEntity();
        Cliente cliente = pedido.getCliente();
        return this.getWorkspace().getEntities("maquina", (cliente != null ? "id_cliente = " + cliente.getId() : null), "codigo");
    }

    /**
     * Linear search by id over the same query the spinner was built from. For example, ids [7, 9,
     * 4] and id 9 give 1, so the spinner selects 2. An absent id yields the list size.
     */
    protected int findMaquinaPosition(Maquina maquina) {
        int position = 0;
        for (Iterator<Entity> iterator = this.getMaquinas().iterator(); iterator.hasNext(); position++) {
            Maquina model = (Maquina)iterator.next();
            if (model.getId().equals(maquina.getId())) {
                break;
            }
        }
        return position;
    }

    /**
     * Used by newEntity; the seller supplies the serie and the next order number.
     */
    protected Vendedor getDefaultVendedor() {
        return (Vendedor)this.getWorkspace().findEntity("vendedor", null);
    }

}
