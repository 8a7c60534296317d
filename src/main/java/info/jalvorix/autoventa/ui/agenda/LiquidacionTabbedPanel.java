/*
 * Shows a Liquidacion as three tabs: its own form plus read-only factura and cobro lists, under a
 * three-line title of totals. store takes fecha from the facturas, then postStore opens a dialog
 * to print chosen report sections, preview them, or just close. Printing runs in
 * PrinterBluetoothTask off the UI thread, reports through updateProgress and dismiss on the
 * ProgressDialog held in pd, then finishes the activity. The selected array is shared by the
 * dialog checkboxes, the preview path and the task.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.print.agenda.LiquidacionDocument;
import info.jalvorix.autoventa.ui.EntityTabbedPanel;
import info.jalvorix.autoventa.util.print.PrinterManager;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Iterator;
import java.util.List;

/**
 * A Liquidacion with three tabs, opened to view or to edit. After a store it asks whether to print.
 */
public class LiquidacionTabbedPanel extends EntityTabbedPanel{
	
    /**
     * items and selected are parallel: selected[i] says whether section items[i] goes into the
     * LiquidacionDocument. All three start checked, and dialog choices stay in the array for this
     * activity instance.
     */
    protected CharSequence[] items={"Resumen", "Facturación / Cobros", "Resumen Artículos"};
    protected boolean[] selected={true, true, true};
	
	@Override
	public void onStart() {
        super.onStart();
        // A fixed height of 100 leaves room for the three lines that getTabbedTitle builds with
        // two "\n" breaks.
        TextView txtTabbedTitle = (TextView) findViewById(R.id.tabbedTitle);
        txtTabbedTitle.setHeight(100);
	}
	
	@Override
	protected void configureTabs(TabHost tabHost) {
        // The liquidacion tab uses createIntent; the factura and cobro tabs use
        // createDetailIntent, which this class marks read-only.
        addTab(tabHost, "liquidacion", createIntent(LiquidacionPanel.class));
        addTab(tabHost, "factura", createDetailIntent(FacturaTablePanel.class));
        addTab(tabHost, "cobro", createDetailIntent(CobroTablePanel.class));
	}
	
	/**
	 * Adds a readOnly extra set to TRUE to each intent built through this overload.
	 */
	@Override
	protected Intent createDetailIntent(Class<?> activityClass, String filter) {
		Intent intent = super.createDetailIntent(activityClass, filter);
		intent.putExtra("readOnly", Boolean.TRUE);
		return intent;
	}
	
    /**
     * Sets fecha to each factura's date in turn, leaving the last one; an empty factura list keeps
     * the current fecha.
     */
    public void store() throws PersistenceException {
    	Liquidacion liquidacion = (Liquidacion ) getSelectedEntity();
		for (Iterator<Entity> iFactura = liquidacion.getFacturas().iterator();iFactura.hasNext();){
			Factura factura = (Factura) iFactura.next();
			liquidacion.setFecha(factura.getFecha());
		}
    	super.store();
    }

	/**
	 * Line one holds serie/numero and the dd/MM/yy date, line two invoicing and collected totals,
	 * line three total kilograms.
	 */
	@Override
	protected String getTabbedTitle(){
	        Liquidacion liquidacion = (Liquidacion ) getSelectedEntity();
	        return "Liquidación : " + liquidacion.getSerie() + "/" + liquidacion.getNumero() + 
	        		" Fecha : " + StringFormater.format(liquidacion.getFecha(), "dd/MM/yy") +
	        		"\n Facturación " + StringFormater.format(liquidacion.getTotalFacturacion(), "##,###,###.##") + 
			        " Cobrado " + StringFormater.format(liquidacion.getTotalCobrado(), "##,###,###.##") +
	        		"\n Kgs. " + StringFormater.format(liquidacion.getTotalKgs(), "##,###,###.##");
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("liquidacion");
	}

    /**
     * Called after a successful store; the dialog decides whether the panel prints, previews or
     * closes.
     */
    protected void postStore(){
        confirmarImpresionLiquidacion().show();
    }

    /**
     * Not cancelable, so the user must pick Si, Previsualizar or No; every button ends by
     * finishing the activity, directly or through the task.
     */
    private AlertDialog.Builder confirmarImpresionLiquidacion() {
    	AlertDialog.Builder popup = new AlertDialog.Builder(this);
    	popup.create();
    	popup.setCancelable(false);
    	popup.setTitle("Atención : Imprimir liquidación");
    	
    	// Each checkbox toggle writes straight into selected, which both print paths read later.
    	popup.setMultiChoiceItems(items, selected,
    			new DialogInterface.OnMultiChoiceClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int item, boolean isChecked) {
    			selected[item] = isChecked;
    		}
    	});

    	// Starts background printing with the current selection; the task's onPostExecute
    	// dismisses the progress dialog and finishes the activity.
    	popup.setPositiveButton("Si", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
     			PrinterBluetoothTask task = new PrinterBluetoothTask((Liquidacion)getSelectedEntity(), 
     					getAplicacion(), selected, LiquidacionTabbedPanel.this);
     			task.execute();
    		}
    	});
    	
    	// Preview renders to the console target synchronously on the UI thread, toasts the printer
    	// result and closes.
    	popup.setNeutralButton("Previsualizar", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
   			 Toast.makeText(LiquidacionTabbedPanel.this, 
   					 imprimirLiquidacion(true), Toast.LENGTH_SHORT).show();
   			 finish();
    		}
    	});
    	
    	popup.setNegativeButton("No", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			finish();
    		}
    	});
    	return popup;
    }
    
    /**
     * @param console Si es true se escribe en consola sin imprimir
     */
 	private String imprimirLiquidacion(boolean console){
     	// Chooses the target: console mode forces code page "N/C" and printer "console"; otherwise
     	// tipoImpresora "PDF" becomes code page "N/C" and printer "PDF"; any other value is used
     	// as the code page with the configured printer.
     	LiquidacionDocument document = new LiquidacionDocument((Liquidacion) getSelectedEntity(), selected);
     	document.prepare();
    	Aplicacion aplicacion = getAplicacion(); 
    	String codePage = aplicacion.getTipoImpresora(); 
    	String impresora = aplicacion.getImpresora();
    	if (console){
    		codePage = "N/C";
    		impresora = "console";
    	}else
    		if (codePage.equals("PDF")){
    			codePage = "N/C";
    			impresora = "PDF";
    		}
    	PrinterManager pm = new PrinterManager(this, getAplicacion());
   		return pm.imprimir(document.toString(codePage), impresora);
 	}
 	
 	/**
 	 * Takes the first aplicacion entity; at least one must exist, or get(0) throws
 	 * IndexOutOfBoundsException.
 	 */
 	private Aplicacion getAplicacion(){
		List<Entity> aplicaciones = getWorkspace().getEntities("aplicacion",null,null);
		return (Aplicacion) aplicaciones.get(0);
 	}
 	
 	/**
 	 * A static nested task that reaches the panel only through its activity field; detach clears
 	 * that reference.
 	 */
 	public static class PrinterBluetoothTask extends AsyncTask<Object, Object, Object> {
	
 	    private LiquidacionTabbedPanel activity;
 	    private Aplicacion aplicacion;
 	    private Liquidacion liquidacion;
	    protected boolean[] selected;
 	
 	    public PrinterBluetoothTask(Liquidacion liquidacion, Aplicacion aplicacion, boolean[] selected,
 	            LiquidacionTabbedPanel activity){
 	        this.activity = activity;
 	        this.aplicacion = aplicacion;
 	        this.liquidacion = liquidacion;
 	        this.selected = selected;
 	    }
 	
 	    /**
 	     * Queues the first message so that onProgressUpdate opens the progress dialog on the UI
 	     * thread.
 	     */
 	    @Override
 	    protected void onPreExecute() {
                publishProgress("Imprimiendo ... ");
 	    }
 	
 	    /**
 	     * Runs off the UI thread and applies the same PDF rule as imprimirLiquidacion, without the
 	     * console option; the returned printer result becomes the toast text.
 	     */
 	    @Override
 	    protected Object doInBackground(Object... params) {
			LiquidacionDocument document = new LiquidacionDocument(liquidacion, selected);
		    document.prepare();
	        String codePage = aplicacion.getTipoImpresora(); 
	        String impresora = aplicacion.getImpresora();
	        if (codePage.equals("PDF")){
	            codePage = "N/C";
	            impresora = "PDF";
	        }
                PrinterManager pm = new PrinterManager(activity, activity.getAplicacion());
	        String resultado = pm.imprimir(document.toString(codePage),impresora);
 	        return resultado;
 	    }
 	
 	    /**
 	     * Forwards only the first published value to the panel's progress dialog.
 	     */
 	    @Override
 	    protected void onProgressUpdate(Object... values) {
 	        super.onProgressUpdate(values);
 	        if (values != null && values.length > 0)
 	            activity.updateProgress(values[0].toString());
 	    }
 	
 	    void detach() {
 	        this.activity = null;
 	    }
 	
 	    @Override
 	    protected void onPostExecute(Object result) {
 	        // A toast, as a progress message would only be shown after the dialog is gone.
 	        Toast.makeText(activity, result.toString(), Toast.LENGTH_SHORT).show();
 	        activity.dismiss();
 	        activity.finish();
 	    }
 	}
 	
 	/**
 	 * Created lazily by the first updateProgress call and reused afterwards; dismiss does not
 	 * reset it.
 	 */
 	private ProgressDialog pd;
 	
 	/**
 	 * Opens an indeterminate, non-cancelable dialog the first time, and later only changes its
 	 * message.
 	 */
 	public void updateProgress(String message) {
 	    if (pd == null) {
 	        pd = ProgressDialog.show(this, "Imprimiendo", message, true, false);
 	    } else {
 	        pd.setMessage(message);
 	    }
 	}
 	
 	public void dismiss() {
 	    if (pd != null) {
 	        pd.dismiss();
 	    }
 	}

}
