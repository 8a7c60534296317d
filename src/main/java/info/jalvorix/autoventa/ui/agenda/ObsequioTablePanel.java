/*
 * Lists gift documents newest first and opens ObsequioTabbedPanel both to view and to edit a row.
 * The delete button is hidden once the view is created. removeEntity clears the line items only of
 * gifts tied to a liquidation, and updateEntity defers to the entity's own isUpdatable. Each row
 * shows serie/number in bold and the date. A second line with client code and name is added only
 * when the gift has a client and the list was not opened from a client's record, which
 * isClienteDetail detects from the "master" extra.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.agenda.Obsequio;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Map;

public class ObsequioTablePanel extends EntityTablePanel {
    
    public static final String NO_LOTE = "-";
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button btnDelete = (Button)findViewById(R.id.btnDelete);
        ocultarBoton(btnDelete);
    }

    protected BaseAdapter configureAdapter() {
        return new ObsequioAdapter(this);
    }
    
    protected Class<?> getEditEntityActivityClass() {
        return ObsequioTabbedPanel.class;
    }
    
    protected Class<?> getViewEntityActivityClass() {
        return ObsequioTabbedPanel.class;
    }

    protected boolean updateEntity(Entity item) {
        Obsequio entity = (Obsequio)item;
        return entity.isUpdatable();
    }
    
    /**
     * A gift with no liquidation is left untouched and reported as not removed. Otherwise the line
     * list removes its own contents, and the result tells whether it ended empty.
     */
    protected boolean removeEntity(Entity item) {
        boolean removed = false;
        Obsequio entity = (Obsequio)item;
        if (entity.getLiquidacion() != null) {
            entity.getLineaObsequios().removeAll(entity.getLineaObsequios());
            removed = entity.getLineaObsequios().isEmpty();
        }
        return removed;
    }
    
    protected Map<String, ?> getExtras() {
        return null;
    }
    
    protected EntityMapping getEntityMapping() {
        return this.getWorkspace().getMapping("obsequio");
    }
    
    protected String getDefaultOrder() {
        return "fecha desc";
    }
    
    /**
     * True only when a "master" extra exists and starts with "cliente", meaning the list is
     * filtered to one client, so repeating the client on each row adds nothing.
     */
    protected boolean isClienteDetail() {
        boolean clienteDetail = false;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.getString("master") != null) {
            String master = extras.getString("master");
            if (master.startsWith("cliente")) {
                clienteDetail = true;
            }
        }
        return clienteDetail;
    }
    
    protected class ObsequioAdapter extends EntityTablePanel.EntitiesAdapter {
        public ObsequioAdapter(Context context) {
            super(context);
        }
        protected EntityTablePanel.EntityRow createEntityRow(Context context, Entity item, int position) {
            return new ObsequioRow(context, item, position);
        }
    }
    
    protected class ObsequioRow extends EntityTablePanel.EntityRow {
        
        private TextView txtNumero;
        private TextView txtFecha;
        private TextView txtCliente;
        
        public ObsequioRow(Context context, Entity item, int position) {
            super(context, item, position);
        }
        
        /**
         * The client line is created only under the same condition setEntity checks; txtCliente
         * exists only when this branch ran, so both conditions must stay identical.
         */
        protected void initialize(Entity item, int position) {
            Obsequio entity = (Obsequio)item;
            Cliente cliente = entity.getCliente();
            txtNumero = this.createTextView("numero");
            txtNumero.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            txtFecha = this.createTextView("fecha");
            if (cliente != null && !isClienteDetail()) {
                this.newLine();
                txtCliente = this.createTextView("cliente");
            }
        }
    
        public void setEntity(Entity item) {
            super.setEntity(item);
            Obsequio entity = (Obsequio)item;
            Cliente cliente = entity.getCliente();
            // Serie A and numero 12 show as "A/12". The date uses dd-MM-yy here, while the tabbed
            // title uses dd/MM/yy.
            txtNumero.setText(entity.getSerie() + "/" + entity.getNumero());
            txtFecha.setText(StringFormater.format(entity.getFecha(), "dd-MM-yy"));
            if (cliente != null && !isClienteDetail()) {
                txtCliente.setText(cliente.getCodigo() + " " + cliente.getRazonSocial());
            }
        }
    }

}
