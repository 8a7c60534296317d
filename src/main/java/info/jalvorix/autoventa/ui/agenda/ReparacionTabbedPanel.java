/*
 * Shows one repair in two tabs: the header form from ReparacionPanel and the list of its lines. A
 * title sums up serie/number, date, client and total. New records get the same client prefill as
 * the header form and are linked to the first open Liquidacion. On save, it updates the vendedor's
 * repair number for new records, recalculates the repair, refreshes the title, and then delegates
 * to the inherited store. After a save or on back, a dialog asks whether to print, and each of its
 * buttons closes the screen.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.agenda.Reparacion;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.print.agenda.ReparacionDocument;
import info.jalvorix.autoventa.ui.EntityTabbedPanel;
import info.jalvorix.autoventa.util.print.PrinterManager;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.List;

public class ReparacionTabbedPanel extends EntityTabbedPanel {
	
    /**
     * Labels for the print dialog's check boxes. The selected array holds their checked state at
     * the same index and is passed to ReparacionDocument, so both arrays must keep the same length
     * and order. As fields, the choices persist between dialogs on this screen.
     */
    protected CharSequence[] items = {"Cliente", "Vendedor"};
    protected boolean[] selected = { true, true };

	@Override
	protected void configureTabs(TabHost tabs) {
        addTab(tabs, "reparacion", createIntent(ReparacionPanel.class));
		// The lines tab gets a detail intent, which createDetailIntent below extends with the
		// title as a subtitle.
		addTab(tabs, "lineareparacion", createDetailIntent(LineaReparacionTablePanel.class));
	}

    @Override
    protected String getTabbedTitle() {
		Reparacion reparacion = (Reparacion) getSelectedEntity();
    	StringBuilder sb = new StringBuilder();
    	// For serie "A" and number 15, the first line reads "Reparacion : A/15 Fecha : " plus the
    	// date as dd/MM/yy. The second line holds the client code and razonSocial (empty without a
    	// client) and the total formatted with ##,###,###.##.
    	sb.append("Reparacion : ").append(reparacion.getSerie()).append("/").append(reparacion.getNumero())
    	  .append(" Fecha : ").append(StringFormater.format(reparacion.getFecha(),"dd/MM/yy"))
     	  .append("\n").append(reparacion.getCliente() != null ? reparacion.getCliente().getCodigo() + " " + reparacion.getCliente().getRazonSocial() : "")
    	  .append(" Total ").append(StringFormater.format(reparacion.getTotal(),"##,###,###.##"));
        return sb.toString();
	}

	@Override
    protected Entity newEntity() {
        Reparacion reparacion = (Reparacion) super.newEntity();
        Bundle bundle = getIntent().getExtras();
        // Same prefill as ReparacionPanel.newEntity, without the machine step. The text after the
        // last '|' of a "cliente" master value is parsed as the client id.
        if (bundle != null && bundle.getString("master") != null) {
            Cliente cliente = null;
            Vendedor vendedor = null;
            String field = bundle.getString("master");
            if (field.startsWith("cliente")) {
                int p = field.lastIndexOf('|');
                Integer idCliente = Integer.valueOf(field.substring(p+1));
                cliente = (Cliente) getWorkspace().getEntity("cliente", idCliente);
                if (cliente != null) {
                    vendedor = getVendedor();
                    reparacion.setCliente(cliente);
                	reparacion.setVendedor(vendedor);
                	reparacion.setNumero(vendedor.getProximoNumeroReparacion());
                	reparacion.setSerie(vendedor.getSerie());
                }
            }
        }
        List<Entity> liquidaciones = getWorkspace().getEntities("liquidacion", "cerrada=0", null);
        if (!liquidaciones.isEmpty()) {
        	reparacion.setLiquidacion((Liquidacion) liquidaciones.get(0));
        }
        return reparacion;
    }

	@Override
	public void store() throws PersistenceException {
		Reparacion reparacion = (Reparacion) getSelectedEntity();
        Log.i("ReparacionTabbedPanel","Empresa " + getEmpresa() + " reparación " + reparacion);
		// For a new repair, the vendedor's numeroReparacion takes this repair's number and is
		// stored before the repair itself.
		if (isAdd()) {
			Vendedor vendedor = reparacion.getVendedor(); 
			vendedor.setNumeroReparacion(reparacion.getNumero());
			getWorkspace().store("vendedor", vendedor);
		}
		// Totals are recalculated before the title is rebuilt, so the title shows the new total.
		// This also happens before super.store() persists the repair.
		reparacion.recalculate();
        TextView textTitle = (TextView) findViewById(R.id.tabbedTitle);
        textTitle.setText(getTabbedTitle());
		super.store();
	}

    @Override
	protected Intent createDetailIntent(Class<?> intentClass, String filter) {
		// Passes the current title to the detail screen as "subtitle".
		Intent i = super.createDetailIntent(intentClass, filter);
		i.putExtra("subtitle", getTabbedTitle());
		return i;
	}

    @Override
    protected EntityMapping getEntityMapping() {
        return getWorkspace().getMapping("reparacion");
    }

	@Override
	protected void preBackPressed() {
		// Leaving the screen goes through the print question. The dialog cannot be cancelled, so
		// one of its three buttons must be chosen, and each of them calls finish().
		confirmarImpresionReparacion().show();
	}
	
	@Override
	protected void postStore() {
		// After every successful store, the same print question is shown.
		confirmarImpresionReparacion().show();
	}

	private AlertDialog.Builder confirmarImpresionReparacion() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.create();
        alert.setCancelable(false);
        alert.setTitle("Atención : Imprimir reparación");
        // Ticking a box writes straight into selected, which imprimirReparacion hands to
        // ReparacionDocument.
        alert.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {

            public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {
                selected[item] = isChecked;
            }
        });
        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
            	// Prints to the configured printer and shows the message returned by
            	// PrinterManager in a toast before closing.
            	Toast toast = Toast.makeText(ReparacionTabbedPanel.this, imprimirReparacion(false), Toast.LENGTH_SHORT);
    	        toast.show();
    	        finish();
            }
        });
        alert.setNeutralButton("Previsualizar", new DialogInterface.OnClickListener() {

             public void onClick(DialogInterface dialog, int whichButton) {
             	// Preview goes to the console output instead of the printer, then closes the same
             	// way.
             	Toast toast = Toast.makeText(ReparacionTabbedPanel.this, imprimirReparacion(true), Toast.LENGTH_SHORT);
     	        toast.show();
     	        finish();
             }
        });
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                }
        });
		return alert;
	}

	private String imprimirReparacion(boolean previsualizar) {
		// Builds and prepares the document from the selected repair and the ticked choices. It
		// then picks the output: preview forces type "N/C" and printer "console". A configured
		// type of "PDF" becomes type "N/C" with printer "PDF". Otherwise the Aplicacion's own type
		// and printer are used. The rendered text goes to PrinterManager, and its result string is
		// returned.
		ReparacionDocument reparacionDocument = new ReparacionDocument((Reparacion) getSelectedEntity(),selected);
		reparacionDocument.prepare();
		Aplicacion aplicacion = getAplicacion();
		String printerType = aplicacion.getTipoImpresora();
		String printer = aplicacion.getImpresora();
		if (previsualizar) {
			printerType = "N/C";
			printer = "console";
		} else if (printerType.equals("PDF")) {
		    printerType = "N/C";
            printer = "PDF";
		}
		PrinterManager pm = new PrinterManager(this, getAplicacion());
		return pm.imprimir(reparacionDocument.toString(printerType), printer);
	}

	private Aplicacion getAplicacion() {
		// Takes the first aplicacion row. An empty table makes get(0) throw
		// IndexOutOfBoundsException.
		return (Aplicacion) getWorkspace().getEntities("aplicacion", null, null).get(0);
	}
	
	private Empresa getEmpresa() {
		// Used only by the log line in store. It also reads the first row and throws if there are
		// none.
		return (Empresa) getWorkspace().getEntities("empresa", null, null).get(0);
	}

	protected Vendedor getVendedor() {
		return (Vendedor) getWorkspace().findEntity("vendedor",null);
	}
}
