/*
 * Edits one pedido in two tabs, its lines and its header, and offers to print it after a store or
 * on leaving. A new pedido is filled from a "cliente...|id" master extra, taking the default
 * vendedor's serie and next number, and is linked to the first open liquidacion. store() checks
 * the gift rule, writes the used number back to the vendedor and recalculates the pedido before
 * the base class saves it. A dialog then lets the user pick the checkbox items and choose print,
 * preview or close. Printing runs in PrinterBluetoothTask, which reports through updateProgress
 * and dismiss and finishes the activity; the dialog, the preview and the task all share the
 * selected array.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.print.agenda.PedidoDocument;
import info.jalvorix.autoventa.ui.EntityTabbedPanel;
import info.jalvorix.autoventa.util.print.PrinterManager;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.List;

public class PedidoTabbedPanel extends EntityTabbedPanel {
	/**
	 * Created by the first updateProgress call and reused after that, so later reports only change
	 * its message.
	 */
	private ProgressDialog pd;
	
	/**
	 * Labels of the print dialog's checkboxes. selected holds their states at the same indexes and
	 * the dialog changes it in place, so the last choice is kept for the next dialog this activity
	 * shows.
	 */
	protected CharSequence[] items = { "Cliente", "Vendedor" };
	protected boolean[] selected = { true, true };
	
	@Override
	protected void configureTabs(TabHost tabs) {
		addTab(tabs, "lineapedido", createDetailIntent(LineaPedidoTablePanel.class));
		addTab(tabs, "pedido", createIntent(PedidoPanel.class));
	}

	/**
	 * Builds a two-line header. With mapping name N, serie A and numero 12, the first line is "N :
	 * A/12 Fecha : " and the date as dd/MM/yy. The second line is the cliente code and razon
	 * social, or empty when there is no cliente, then " Total " and the grouped amount.
	 */
	@Override
	protected String getTabbedTitle() {
		Pedido pedido = (Pedido) getSelectedEntity();
		return getEntityMapping().getName() + " : " 
				+ pedido.getSerie() + "/" 
				+ pedido.getNumero() + " Fecha : "  
				+ StringFormater.format(pedido.getFecha(), "dd/MM/yy")+"\n" 
				+ (pedido.getCliente() != null ?
					(pedido.getCliente().getCodigo()+" "+pedido.getCliente().getRazonSocial()) : "")
				+ " Total " 
				+ StringFormater.format(pedido.getTotal(), "##,###,###.##");
	}
	
	@Override
	protected Entity newEntity() {
		Pedido pedido = (Pedido) super.newEntity();
		// Buscar el cliente que se pasa como parametros
		Bundle bundle = getIntent().getExtras();
		// The master extra looks like "cliente|7": lastIndexOf('|') finds the bar and the
		// substring after it gives 7. A non-numeric tail makes Integer.valueOf throw.
		if (bundle != null && bundle.getString("master") != null) {
			String master = bundle.getString("master");
			if (master.startsWith("cliente")) {
				int pos = master.lastIndexOf('|');
				Integer idCliente = Integer.valueOf(master.substring(pos+1));
				Cliente cliente = (Cliente) getWorkspace().getEntity("cliente", idCliente);
				if (cliente != null) {
					// The default vendedor is read only when the cliente is found. It must exist,
					// because its next number and serie are copied into the pedido.
					Vendedor vendedor = getDefaultVendedor();
					pedido.setCliente(cliente);
					pedido.setVendedor(vendedor);
					pedido.setNumero(vendedor.getProximoNumeroPedido());
					pedido.setSerie(vendedor.getSerie());
				}
			}
		}
		// Seleccionar automaticamente la liquididacion abierta
		List<Entity> liquidaciones = getWorkspace().getEntities("liquidacion", "cerrada=0", null);
		// With no open liquidacion (cerrada=0) the pedido stays unlinked; with several, the first
		// one returned is used.
		if (!liquidaciones.isEmpty()) {
			pedido.setLiquidacion((Liquidacion) liquidaciones.get(0));
		}
		return pedido;
	}
	
	/**
	 * Order matters here. The gift check runs before anything is written, so a rejected pedido
	 * leaves the vendedor untouched. The title is refreshed after recalculate so that it shows the
	 * new total.
	 */
	@Override
	public void store() throws PersistenceException {
		Pedido pedido = (Pedido) getSelectedEntity();
		Log.i("PedidoTabbedPanel", "Empresa "+getEmpresa()+" pedido "+pedido);
		// Too many gifts are refused only for an empresa whose razon social starts with the tested
		// prefix, and only while the pedido sits in a liquidacion whose numero is not 0.
		if ( getEmpresa().getRazonSocial().startsWith("CAFE") && pedido.hayDemasiadosObsequios() ) {
			if (pedido.getLiquidacion() != null && pedido.getLiquidacion().getNumero() != 0) {
				throw new PersistenceException("No se pueden realizar tantos obsequios");
			}
		}
		if (isAdd() ) {
			// Incrementar el numero de pedido del vendedor
			Vendedor vendedor = pedido.getVendedor();
			// Only on add, the numero that newEntity gave the pedido is written back to the
			// vendedor and stored before the pedido itself.
			vendedor.setNumeroPedido(pedido.getNumero());
			getWorkspace().store("vendedor", vendedor);
		}
		pedido.recalculate();
		TextView textTitle = (TextView) findViewById(R.id.tabbedTitle);
		textTitle.setText(getTabbedTitle());
	
		super.store();
	}
	
	@Override
	protected Intent createDetailIntent(Class<?> klass, String filter) {
		Intent intent = super.createDetailIntent(klass, filter);
		intent.putExtra("subtitle", getTabbedTitle());
		return intent;
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("pedido");
	}
	
	@Override
	protected void preBackPressed() {
		confirmarImpresionPedido().show();
	}	
	
	/**
	 * A store and a back press open the same dialog. Every button leads to finish: No and
	 * Previsualizar do it directly, and Si does it when the print task completes.
	 */
	@Override
	protected void postStore() {
		confirmarImpresionPedido().show();
	}
	
	private AlertDialog.Builder confirmarImpresionPedido() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.create();
		alert.setCancelable(false);
		alert.setTitle("Atención : Imprimir albarán");
		// Each checkbox change goes straight into selected, the array that PedidoDocument later
		// receives.
		alert.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
                			@Override
							public void onClick(DialogInterface dialogInterface, int item, boolean isChecked) {
                				selected[item] = isChecked;
                			}
                		});
		alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// imprimir en un hilo paralelo
				PrinterBluetoothTask task = new PrinterBluetoothTask((Pedido) getSelectedEntity(), getAplicacion(), selected, PedidoTabbedPanel.this);
				// Printing runs off the UI thread, and the task closes this activity when it is
				// done.
				task.execute();
				}
			});
		alert.setNeutralButton("Previsualizar", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Preview prints on the UI thread to the console target and shows the returned
				// message in a toast before closing.
				Toast.makeText(PedidoTabbedPanel.this, imprimirPedido(true), Toast.LENGTH_SHORT).show();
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

	/**
	 * Picks the target. Preview forces type N/C and printer "console". A PDF type becomes N/C with
	 * printer "PDF". Any other type uses the configured type and printer. The document is rendered
	 * for that type, and PrinterManager's result string is returned.
	 */
	private String imprimirPedido(boolean previsualizar) {
		PedidoDocument pedidoDocument = new PedidoDocument((Pedido)getSelectedEntity(), selected);
		pedidoDocument.prepare();
		Aplicacion aplicacion = getAplicacion();
		String printerType = aplicacion.getTipoImpresora();
		String printer = aplicacion.getImpresora();
		if (previsualizar) {
			printerType = "N/C";
			printer = "console";
		} else if ( printerType.equals("PDF") ) {
			printerType = "N/C";
			printer = "PDF";
		}
		PrinterManager pm = new PrinterManager(this, getAplicacion());
		return pm.imprimir(pedidoDocument.toString(printerType), printer);
	}
	
	/**
	 * Takes the first aplicacion row, so at least one row must exist or get(0) throws.
	 */
	private Aplicacion getAplicacion(){
		return (Aplicacion) getWorkspace().getEntities("aplicacion", null, null).get(0);
	}
	
	protected Vendedor getDefaultVendedor() {
		// Suponemos una sola fila en la tabla de vendedores
		return (Vendedor) getWorkspace().findEntity("vendedor", null);
	}

	/**
	 * Takes the first empresa row; at least one row must exist.
	 */
	private Empresa getEmpresa(){
		return (Empresa) getWorkspace().getEntities("empresa", null, null).get(0);	
	}
	/**
	 * Called from the task's onProgressUpdate on the UI thread. The dialog is indeterminate and
	 * cannot be cancelled.
	 */
	public void updateProgress(String report) {
   	 if (pd == null) {
   	        pd = ProgressDialog.show(this, "Imprimiendo", report, true, false);
   	    } else {
   	    	pd.setMessage(report);
   	    }
   }
  
   /**
    * Does nothing if no progress dialog was ever shown.
    */
   public void dismiss() {
   	if (pd != null) {
       		pd.dismiss();
       }
   }
 
 /**
  * The class is static, so it reaches the screen only through the activity field, and detach
  * clears that field.
  */
 public static class PrinterBluetoothTask extends AsyncTask<Object, Object, Object> {
   	private PedidoTabbedPanel activity;
   	private Pedido pedido;
   	private Aplicacion aplicacion;
   	
     protected boolean[] selected;
       
       public PrinterBluetoothTask(Pedido pedido, Aplicacion aplicacion, boolean[] selected, PedidoTabbedPanel activity) {
           this.activity = activity;
           this.aplicacion = aplicacion;
           this.pedido = pedido;
           this.selected = selected;
       }
 
       /**
        * A publishProgress call made here reaches onProgressUpdate on the UI thread, which opens
        * the progress dialog.
        */
       @Override
       protected void onPreExecute() {
           publishProgress("Imprimiendo ...");
       }
 
       /**
        * Chooses the target the same way as imprimirPedido, minus the preview branch.
        * PrinterManager's result string is returned and becomes the toast text in onPostExecute.
        */
       @Override
       protected Object doInBackground(Object... params) {
           PedidoDocument pedidoDocument = new PedidoDocument(pedido, selected);
           pedidoDocument.prepare();
           String printerType = aplicacion.getTipoImpresora();
           String printer = aplicacion.getImpresora();
           if ( printerType.equals("PDF") ) {
    		printerType = "N/C";
    		printer = "PDF";
    	   }
           PrinterManager pm = new PrinterManager(activity, activity.getAplicacion());
           String resultado = pm.imprimir(pedidoDocument.toString(printerType), printer);
           return resultado;
       }
 
       @Override
       protected void onProgressUpdate(Object... o) {
           super.onProgressUpdate(o);
           if ( o != null && o.length > 0) {
           activity.updateProgress(o[0].toString());
           }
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

}
