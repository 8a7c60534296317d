/*
 * Lists repairs newest first ("fecha desc"), drawing each one as a ReparacionRow created by
 * ReparacionAdapter. Both viewing and editing open ReparacionTabbedPanel. Rows show serie/number,
 * date, total, and a client line except when the list was opened from a client. Editing follows
 * the repair's own isUpdatable. Removal is allowed only for repairs linked to a Liquidacion, and
 * their lines are emptied first. The delete button is hidden when the screen is created.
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
import info.jalvorix.autoventa.persist.agenda.Reparacion;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Map;

public class ReparacionTablePanel extends EntityTablePanel {

    protected class ReparacionAdapter extends EntitiesAdapter {

        public ReparacionAdapter(Context context) {
            super(context);
        }

        @Override
        protected EntityRow createEntityRow(Context context, Entity entity, int position) {
            // Each list position gets its own row view built from the entity at that position.
            return new ReparacionRow(context, entity, position);
        }

    }

    /**
     * initialize creates the text views and setEntity fills them. Both use the same client test,
     * because txtCliente is only created when that test holds.
     */
    protected class ReparacionRow extends EntityRow {

        private TextView txtNumero;

        private TextView txtFecha;

        private TextView txtCliente;

        private TextView txtTotal;

        public ReparacionRow(Context context, Entity entity, int position) {
            super(context, entity, position);
        }

        @Override
        protected void initialize(Entity entity, int position) {
            Reparacion reparacion = (Reparacion) entity;
            Cliente cliente = reparacion.getCliente();
            txtNumero = createTextView("numero");
            txtNumero.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            txtFecha = createTextView("fecha");
            // When the list is opened from a client ("master" starts with "cliente") or the repair
            // has no client, no client line is added. newLine starts a new row of cells before it.
            if ((cliente != null)  && (!isClienteDetail())) {
                newLine();
                txtCliente = createTextView("cliente");
            }
            newLine();
            txtTotal = createTextView("total");
            txtTotal.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        }

        @Override
        public void setEntity(Entity entity) {
            super.setEntity(entity);
            Reparacion reparacion = (Reparacion) entity;
            Cliente cliente = reparacion.getCliente();
            txtNumero.setText(new StringBuilder().append(reparacion.getSerie()).append("/").append(reparacion.getNumero()).toString());
            txtFecha.setText(StringFormater.format(reparacion.getFecha(), "dd-MM-yy"));
            if ((cliente != null)  && (!isClienteDetail())) {
                txtCliente.setText(new StringBuilder().append(cliente.getCodigo()).append(" ").append(cliente.getRazonSocial()).toString());
            }
            // The total is shown as "Total Reparación : " followed by the amount in ##,###,###.##
            // format.
            txtTotal.setText(new StringBuilder().append("Total Reparación").append(" : ").append(StringFormater.format(reparacion.getTotal(),"##,###,###.##")).toString());
        }

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delete button is hidden as soon as the screen is created.
        ocultarBoton((Button) findViewById(R.id.btnDelete));
    }


    @Override
    protected BaseAdapter configureAdapter() {
        return new ReparacionAdapter(this);
    }

    @Override
	protected Class<?> getEditEntityActivityClass() {
		return ReparacionTabbedPanel.class;
	}
	
	@Override
	protected Class<?> getViewEntityActivityClass() {
		return ReparacionTabbedPanel.class;
	}

	@Override
	protected boolean updateEntity(Entity entity) {
		Reparacion reparacion = (Reparacion) entity;
		// Editing is allowed exactly when the repair's isUpdatable returns true.
		return reparacion.isUpdatable();
	}
	
	@Override
	protected boolean removeEntity(Entity entity) {
		// Only repairs linked to a Liquidacion may be removed. For those, the line list is
		// cleared, and true is returned only if it is empty afterwards.
		Reparacion reparacion = (Reparacion) entity;
		boolean ok = reparacion.getLiquidacion() != null;
		if (ok) {
			reparacion.getLineaReparaciones().removeAll(reparacion.getLineaReparaciones());
			ok = reparacion.getLineaReparaciones().isEmpty();
		}
		return ok;
	}

	@Override
	protected Map<String, ?> getExtras() {
        // No extra values are added to the intents this list starts.
        return null;
	}

	@Override
	protected EntityMapping getEntityMapping() {
        return getWorkspace().getMapping("reparacion");
	}
	
	@Override
	protected String getDefaultOrder() {
		return "fecha desc";
	}
	
	/**
	 * True when the intent's "master" extra starts with "cliente". This is the same test the edit
	 * screens use to prefill a client.
	 */
	protected boolean isClienteDetail() {
		boolean is = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getString("master") != null) {
            String field = bundle.getString("master");
            is = field.startsWith("cliente");
        }
		return is;
	}
	
}
