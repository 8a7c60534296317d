/*
 * Shows one invoice in three tabs (invoice lines, collections, invoice header) under a title with
 * series/number, date, client and total. When opened from a client, newEntity fills a new invoice
 * with that client and the default seller's next number and series. Its lines come either from the
 * stored templates or from the orders listed in the "pedidos" extra. store checks gift and
 * duplicate-collection rules, updates seller numbering and client debt, reprices grouped articles
 * and then stores. After a store or on back, a dialog chooses which of Cliente, Vendedor and
 * Albarán to include, then prints on a background task, previews, or just closes the activity.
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
import info.jalvorix.autoventa.persist.EntityUtils;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.LineaFactura;
import info.jalvorix.autoventa.persist.agenda.LineaPedido;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.persist.misc.Plantilla;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.print.agenda.FacturaDocument;
import info.jalvorix.autoventa.ui.EntityTabbedPanel;
import info.jalvorix.autoventa.util.print.PrinterManager;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class FacturaTabbedPanel extends EntityTabbedPanel {

	/**
	 * Created by the first updateProgress call and reused by later ones; dismiss closes it only if
	 * it was ever created.
	 */
	private ProgressDialog pd;
	
    /**
     * Parallel arrays: selected[i] is the checkbox state of items[i]. The same selected array is
     * handed to FacturaDocument and to the print task, so checkbox changes in the dialog reach the
     * printed document.
     */
    protected CharSequence[] items={"Cliente","Vendedor","Albarán"};
    protected boolean[] selected={true,true,false};
	
	public FacturaTabbedPanel(){
		super();
	}
	
	protected void configureTabs(TabHost tabHost) {
		addTab(tabHost, "lineafactura",createDetailIntent(LineaFacturaTablePanel.class));
		addTab(tabHost, "cobro",createDetailIntent(CobroTablePanel.class));
		addTab(tabHost, "factura", createIntent(FacturaPanel.class));
	}	
	
	@Override
	protected String getTabbedTitle() {
		Factura dto=(Factura)getSelectedEntity();
		StringBuilder buf=new StringBuilder();
		buf.append("Factura : "+dto.getSerie()+"/"+dto.getNumero());
		buf.append(" Fecha : ");
		buf.append(StringFormater.format(dto.getFecha(), "dd/MM/yy HH:mm"));
		buf.append("\n");
		buf.append(dto.getCliente()!=null?dto.getCliente().getCodigo()+" "+dto.getCliente().getRazonSocial():"");
		buf.append(" Total ");
		buf.append(StringFormater.format(dto.getTotal(), "##,###,###.##"));
		return buf.toString();
	}
	
	@Override
	protected Entity newEntity() {
		Factura dto=(Factura)super.newEntity();
		Bundle extras=getIntent().getExtras();
		// The client id is the text after the last '|' of the master extra, so "cliente|42" gives
		// 42. Integer.valueOf throws NumberFormatException if that text is not a number.
		if (extras!=null && extras.getString("master")!=null) {
			String entityName = extras.getString("master");
			if (entityName.startsWith("cliente")) {
				int pos=entityName.lastIndexOf('|');
				Integer clienteId = Integer.valueOf(entityName.substring(pos+1));
				Cliente cliente=(Cliente)getWorkspace().getEntity("cliente", clienteId);
				if (cliente!=null) {
					// The default seller supplies both the invoice number and the series, and its
					// result is used without a null check.
					Vendedor vendedor=getDefaultVendedor();
					dto.setCliente(cliente);
					dto.setVendedor(vendedor);
					dto.setNumero(vendedor.getProximoNumeroFactura());
					dto.setSerie(vendedor.getSerie());

					// Without orders, each template with a set cantidad becomes one line. The
					// template list is then cleared through the same call
					// FacturaTablePanel.cargarPlantilla uses to fill it, so the next invoice does
					// not reuse these entries.
					if(extras.getString("pedidos") == null){
						for (Entity plantillaEntity:getPlantillas()) {
							Plantilla plantilla=(Plantilla)plantillaEntity;
							if (!plantilla.getCantidad().equals(Entity.NULL_DOUBLE)) {
								LineaFactura lineafactura=(LineaFactura)getWorkspace().newEntity("lineafactura");
								lineafactura.setFactura(dto);
								lineafactura.setPlantilla(plantilla);
								dto.getLineaFacturas().add(lineafactura);
							}
						}
						getPlantillas().clear();
					}else{
						// String.split takes a regex, and a bare "|" would be an empty
						// alternation, so the bar is quoted. For example, "3|7" gives the ids "3"
						// and "7".
						String ids[] = extras.getString("pedidos").split(Pattern.quote("|"));
						try {
							// Two passes over the same ids: the first handles machine orders, the
							// second adds order lines. If loading fails, a toast is shown and the
							// invoice is still returned with whatever lines were already added.
							cargarLineasPedidos(ids, dto, true);
							cargarLineasPedidos(ids, dto, false);
						} catch (PersistenceException e) {
							Toast.makeText(getApplicationContext(), "Error al cargar los pedidos", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		// Only the first open liquidation (cerrada=0) is attached; with none open the field is
		// left as super.newEntity set it.
		List<Entity> liquidaciones=getWorkspace().getEntities("liquidacion", "cerrada=0", null);
		if (!liquidaciones.isEmpty()) 
			dto.setLiquidacion((Liquidacion)liquidaciones.get(0));
		Date ultimaFecha = dto.getVendedor().getUltimaFecha();
		// An invoice dated before the seller's last date is moved forward to that date, for
		// example 01/03 becomes 05/03 when the last date is 05/03. The toast warns that the device
		// clock looks wrong.
		if (ultimaFecha != null && dto.getFecha().before(ultimaFecha)==true) {
			dto.setFecha(ultimaFecha);
			Toast.makeText(getApplicationContext(), "Tiene la fecha errónea en el terminal", Toast.LENGTH_LONG).show();
		}
		return dto;
	}

	/**
	 * Every existing order in ids is linked to the invoice and stored, in both passes. With
	 * cargarMaquina true, machine orders set the invoice's pedido and initial reading, so the last
	 * machine order in ids wins, and they add one line for the machine's article unless one
	 * already exists. With false, each order's lines are added, but a machine order contributes
	 * only articles whose peso is 0.
	 */
	private void cargarLineasPedidos(String ids[], Factura dto, boolean cargarMaquina) throws PersistenceException {
		for(int i=0;i<ids.length;i++){
			Integer pedidoID = Integer.valueOf(ids[i]);
			Pedido pedido=(Pedido)getWorkspace().getEntity("pedido", pedidoID);
			if (pedido != null) {
				pedido.setFactura(dto);
				getWorkspace().store("pedido", pedido);
				
				if (pedido.getMaquina() != null && cargarMaquina) {
					dto.setPedido(pedido);
					dto.setLecturaInicial(pedido.getMaquina().getUltimaLectura());
						
					Articulo articulo = pedido.getMaquina().getArticulo();
					if(articulo != null){
						LineaFactura lfNueva = null;
	                    Iterator<Entity> itLinFac = dto.getLineaFacturas().iterator();	                    
	                    // Stops at the first line already carrying the machine's article, so that
	                    // article never gets a second line.
	                    while (lfNueva == null && itLinFac.hasNext()) {
	                            LineaFactura lf = (LineaFactura)itLinFac.next();
	                            if (EntityUtils.equals(lf.getArticulo(),pedido.getMaquina().getArticulo())==true) {
	                                    lfNueva=lf; 
	                            }
	                    }
	                    
	                    if(lfNueva == null){
	                    	lfNueva=(LineaFactura)getWorkspace().newEntity("lineafactura");
	                    	lfNueva.setFactura(dto);
	                        lfNueva.setArticulo(articulo);
	                        lfNueva.setDescripcion(articulo.getDescripcion());
	                        lfNueva.setDescripcionPublica(articulo.getDescripcionPublica());
	                        lfNueva.setPrecio(articulo.getPrecio(dto.getCliente()));
	                        lfNueva.setIva(articulo.getIva());
	                        lfNueva.setRecargoEquivalencia(articulo.getRecargoEquivalencia());
	                        dto.getLineaFacturas().add(lfNueva);
	                    }
					}
				}else if(!cargarMaquina){
					Iterator<Entity> itLinPed = pedido.getLineaPedidos().iterator();
					while(itLinPed.hasNext()){
						LineaPedido linPed = (LineaPedido)itLinPed.next();
						Articulo articulo = linPed.getArticulo();
						if(articulo != null && (pedido.getMaquina() == null || articulo.getPeso() == 0)){
							LineaFactura lineaFactura=(LineaFactura)getWorkspace().newEntity("lineafactura");
							lineaFactura.setFactura(dto);
							lineaFactura.setLineaPedido(linPed);
							dto.getLineaFacturas().add(lineaFactura);
						}
					}
				}
			}
			// Totals are recalculated after every id, including ids whose order was not found.
			dto.recalculate();
		}
	}
	
	@Override
	public void store() throws PersistenceException {
		Factura dto=(Factura)getSelectedEntity();
		
		Log.i(FacturaTabbedPanel.class.getSimpleName(),"Empresa "+getEmpresa()+" factura "+dto);
		
		// The gift limit applies only when the company name starts with "CAF" and the attached
		// liquidation has a non-zero number. Both checks throw before anything is stored, so a
		// rejected invoice changes nothing.
		if(getEmpresa().getRazonSocial().startsWith("CAF") && dto.hayDemasiadosObsequios() && dto.getLiquidacion() != null && dto.getLiquidacion().getNumero().intValue() != 0){
			throw new PersistenceException("No se pueden realizar tantos obsequios");
		}
		
		if(dto.hayCobrosIguales() && dto.getLiquidacion() != null && dto.getLiquidacion().getNumero().intValue() != 0){
			throw new PersistenceException("Hay cobros iguales");
		}
		
		// Only a new invoice records its number on the seller; edits leave the seller's counter as
		// it was.
		if (isAdd()) {
			Vendedor vendedor=dto.getVendedor();
			vendedor.setNumeroFactura(dto.getNumero());
			getWorkspace().store("vendedor", vendedor);
		}
		
		if(dto.getCliente()!=null) {
			dto.getCliente().recalcularDeuda();
			// The debt is recalculated for every invoice, but the new invoice's pending total is
			// added only when it is being added.
			if(isAdd()) dto.getCliente().addTotalDeuda(dto.getTotalPendiente());
			getWorkspace().store("cliente",dto.getCliente());
		}
		
		// Tiered prices apply once the client has more than 3 other invoices: more than 3 stored
		// when adding, as a new invoice is not stored yet, or more than 4 when editing. Each line of
		// a grouping article is repriced from the quantity summed over its familia across this
		// invoice.
		if(dto.getCliente()!=null && dto.getCliente().getFacturas().size() > (isAdd() ? 3 : 4)){
			// Each repriced line is stored on its own, and the totals are recalculated before
			// super.store writes the invoice.
			for(Entity item:dto.getLineaFacturas()){
				LineaFactura linea=(LineaFactura)item;
				Articulo articulo = linea.getArticulo();
				if (articulo != null
						&& articulo.getAgruparCantidades()
						&& articulo.getFamilia() != null
						&& articulo.getFamilia().length() > 0) {
					Double cantidad = dto.getCantidadAgrupada(linea.getArticulo().getFamilia());
					linea.setPrecio(linea.getArticulo().getPrecioTarifa(cantidad));
					linea.setDescuento(linea.getArticulo().getDescuentoTarifa(cantidad, linea.getDescuento()));
					getWorkspace().store("lineafactura",linea);
				}
			}
			dto.recalculate();
		}
		
		// The header is refreshed here so it shows the totals after repricing.
		TextView title=(TextView)findViewById(R.id.tabbedTitle);
		title.setText(getTabbedTitle());
		super.store();
	}
	
	@Override
	protected Intent createDetailIntent(Class<?> cls, String filter) {
		Intent intent = super.createDetailIntent(cls, filter);
		// configureTabs calls this, so each detail tab gets the invoice summary as its subtitle,
		// computed when the tab is created.
		intent.putExtra("subtitle", getTabbedTitle());
		return intent;
	}	
	
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("factura");
	}

	@Override
	protected void preBackPressed() {
		// Back and a finished store both show the same print dialog. Every button in it ends by
		// finishing the activity, the "Si" button only once the print task completes.
		confirmarImpresionFactura().show();
	}
	
	@Override
	protected void postStore() {
		confirmarImpresionFactura().show();
	}
	
	private AlertDialog.Builder confirmarImpresionFactura(){
		Factura f = (Factura) getSelectedEntity();
		// Albarán is preselected only when the invoice still has an amount pending; the other two
		// keep their last state.
		selected[2] = f.getTotalPendiente() > 0;
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.create();
		alert.setCancelable(false);
		alert.setTitle("Atención : Imprimir factura");
		alert.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialogInterface, int item, boolean state) {
				selected[item] = state;
			}
		});
		alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				PrinterBluetoothTask task = new PrinterBluetoothTask((Factura)getSelectedEntity(), getAplicacion(), selected, FacturaTabbedPanel.this);
				task.execute();
			}
		});
		alert.setNeutralButton("Previsualizar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The preview renders to the "console" printer, shows the returned text as a toast
				// and closes the activity.
				Toast.makeText(FacturaTabbedPanel.this, imprimirFactura(true), Toast.LENGTH_SHORT).show();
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
	 * A printer type of "PDF" maps to type "N/C" on printer "PDF", and a preview overrides both
	 * with "N/C" on "console". Any other type is passed through unchanged.
	 */
	protected String imprimirFactura(boolean previsualizar) {
		FacturaDocument fd = new FacturaDocument((Factura)getSelectedEntity(), selected);
		fd.prepare();
        Aplicacion aplicacion = getAplicacion();
        String tipoImpresora = aplicacion.getTipoImpresora();
        String impresora = aplicacion.getImpresora();
        if (previsualizar)
        {
                tipoImpresora = "N/C";
                impresora = "console";
        }
        else if (tipoImpresora.equals("PDF"))
        {
                tipoImpresora = "N/C";
                impresora = "PDF";
        }
		PrinterManager pm = new PrinterManager(this, getAplicacion());
		return pm.imprimir(fd.toString(tipoImpresora), impresora);
	}
	
	@SuppressWarnings("unchecked")
	private Aplicacion getAplicacion() {
		// Takes the first aplicacion row; get(0) throws if there is none.
		return (Aplicacion)getWorkspace().getEntities("aplicacion", null, null).get(0);
	}

	@SuppressWarnings("unchecked")
	private Empresa getEmpresa() {
		return (Empresa)getWorkspace().getEntities("empresa", null, null).get(0);
	}
	
	protected Vendedor getDefaultVendedor() {
		return (Vendedor)getWorkspace().findEntity("vendedor", null);
	}
	
	protected List<Entity> getPlantillas() {
		return getWorkspace().getEntities("plantilla", null, null);
	}

	public void updateProgress(String message) {
		if(pd == null){
			pd = ProgressDialog.show(this, "Imprimiendo", message, true, false);
		}else{
			pd.setMessage(message);
		}
	}
	
	public void dismiss(){
		if(pd != null){
			pd.dismiss();
		}
	}
	
	/**
	 * Runs the non-preview print path off the UI thread. onPreExecute publishes the progress
	 * message that opens the activity's dialog, doInBackground renders and prints, and
	 * onPostExecute shows the result, closes the dialog and finishes the activity.
	 */
	public static class PrinterBluetoothTask extends AsyncTask<Object, Object, Object>{

		private Factura factura;
		
		private Aplicacion aplicacion;
		
		protected boolean[] selected;
		
		private FacturaTabbedPanel activity;
		
		public PrinterBluetoothTask(Factura factura, Aplicacion aplicacion, boolean selected[], FacturaTabbedPanel activity){
			this.activity = activity;
			this.aplicacion = aplicacion;
			this.factura = factura;
			this.selected = selected;
		}
		
		@Override
		protected void onPreExecute() {
			publishProgress("Imprimiendo ...");
		}

		@Override
		protected Object doInBackground(Object... params) {
			FacturaDocument facturaDocument = new FacturaDocument(factura, selected);
			facturaDocument.prepare();
	        String tipoImpresora = aplicacion.getTipoImpresora();
	        String impresora = aplicacion.getImpresora();
	        if (tipoImpresora.equals("PDF")){
	                tipoImpresora = "N/C";
	                impresora = "PDF";
	        }
	        PrinterManager printer = new PrinterManager(activity, activity.getAplicacion());
			Object resultado = printer.imprimir(facturaDocument.toString(tipoImpresora), impresora);
			
			return resultado;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);
			if(values != null && values.length > 0){
				// onProgressUpdate runs on the UI thread, which is where the activity's progress
				// dialog is created or updated.
				activity.updateProgress(values[0].toString());
			}
		}		
		
		void detach(){
			activity=null;
		}
		
		@Override
		protected void onPostExecute(Object resultado) {
			// The printer result is shown as a toast, which stays after the dialog closes and the
			// activity finishes.
			Toast.makeText(activity, resultado.toString(), Toast.LENGTH_SHORT).show();
			
			activity.dismiss();
			activity.finish();
		}
		
	}

}
