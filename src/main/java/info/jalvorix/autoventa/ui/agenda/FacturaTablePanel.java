/*
 * Lists invoices newest first, each row showing series/number, date, client (omitted when listed
 * as a client's detail), total and pending amount, all in red while pending. The add-multiple
 * button first builds template entries from the client's last sales and opens PlantillaTablePanel.
 * When that returns OK, a new invoice is started, which FacturaTabbedPanel.newEntity fills from
 * those templates. The delete button is hidden. Editing follows the invoice's own isUpdatable, and
 * removal needs an attached liquidation.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.UltimaVenta;
import info.jalvorix.autoventa.persist.misc.Plantilla;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FacturaTablePanel extends EntityTablePanel {
	
	/**
	 * Lot marker for templates whose article has lot control switched off; all other templates get
	 * an empty lot.
	 */
	public static final String NO_LOTE = "-";
	/**
	 * Request code for the template picker, matched in onActivityResult.
	 */
	private static final int ADD_MULTIPLE = 25;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ocultarBoton((Button)findViewById(R.id.btnDelete));
	}
	
	public void onClick(View v) {
		if (v.getId()==R.id.btnAddMultiple) {
				// The templates must exist before the picker opens, since the picker lists them.
				cargarPlantilla();
				Intent i = new Intent();
				i.setClass(this, PlantillaTablePanel.class);
				startActivityForResult(i, ADD_MULTIPLE);
		}else{
			super.onClick(v); 
		}
	}
	
	@Override
	protected boolean isAddMultiple() {
		return true;
	}
	
	private void cargarPlantilla() {
		final Bundle extras = getIntent().getExtras();
		// Only a list opened as "cliente|id" rebuilds the templates; otherwise they stay as they
		// were.
		if(extras!=null && extras.getString("master")!=null) {
			String entityName = extras.getString("master");
			if(entityName.startsWith("cliente")){
				int pos=entityName.lastIndexOf('|');
				Integer clienteId = Integer.valueOf(entityName.substring(pos+1));
				Cliente cliente=(Cliente)getWorkspace().getEntity("cliente", clienteId);
				// Cleared first so entries from an earlier client or invoice do not remain
				// alongside this client's last sales.
				getPlantillas().clear();
				for(Entity linped:cliente.getUltimasVentas()){
					UltimaVenta lpd=(UltimaVenta)linped;
					if(lpd.getArticulo()!=null){
						Plantilla plantilla=(Plantilla)getWorkspace().newEntity("plantilla");
						plantilla.setCodigo(lpd.getArticulo().getCodigo());
						plantilla.setDescripcion(lpd.getArticulo().getDescripcion());
						plantilla.setPrecio(lpd.getArticulo().getPrecio(cliente));
						plantilla.setLote(lpd.getArticulo().getControlLote().equals(Boolean.FALSE)?NO_LOTE:"");
						getPlantillas().add(plantilla);
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		if ((requestCode == ADD_MULTIPLE) && (resultCode == RESULT_OK)) {
			// Only an OK result from the picker starts a new invoice; a cancelled pick leaves the
			// templates unused.
			newEntityIntent ();
		}
	}
	
	@Override
	protected BaseAdapter configureAdapter() {
		return new FacturaAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return FacturaTabbedPanel.class;
	}
	
	@Override
	protected Class<?> getViewEntityActivityClass() {
		return FacturaTabbedPanel.class;
	}
	
	@Override
	protected boolean updateEntity(Entity entity) {
		Factura factura=(Factura)entity;
		return factura.isUpdatable();
	}
	
	@Override
	protected boolean removeEntity(Entity entity) {
		boolean remove;
		Factura factura=(Factura)entity;
		// An invoice without a liquidation is never removed. With one, its lines and collections
		// are emptied, and removal is allowed only if both lists are empty afterwards.
		remove = factura.getLiquidacion()!=null;
		if(remove) {
			factura.getLineaFacturas().removeAll(factura.getLineaFacturas());
			factura.getCobros().removeAll(factura.getCobros());
			remove=factura.getLineaFacturas().isEmpty() && factura.getCobros().isEmpty();
		}
		return remove;
	}
	
	@Override
	protected Map<String, ?> getExtras() {
		return null;
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("factura");
	}

	@Override
	protected String getDefaultOrder() {
		return "fecha desc";
	}

	protected List<Entity> getPlantillas() {
		return getWorkspace().getEntities("plantilla", null, null);
	}
	
	protected boolean isClienteDetail() {
		final Bundle extras = getIntent().getExtras();
		// True when the list is opened as a client's detail, where each row omits the client line.
		return (extras!=null && extras.getString("master")!=null && extras.getString("master").startsWith("cliente"));		
	}
	
	protected class FacturaRow extends EntityRow{

		private TextView txtCliente;
		private TextView txtNumero;
		private TextView txtFecha;
		private TextView txtTotal;
		private TextView txtTotalPendiente;

		
		public FacturaRow(Context context, Entity entity, int position) {
			super(context,entity,position);
		}
		
		protected void initialize(Entity entity,int position){
			Factura dto=(Factura)entity;
			Cliente cliente=dto.getCliente();
			
			// The row layout is number and date, then an optional client line, then total and
			// pending amount.
			txtNumero=createTextView("numero");
			txtNumero.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			txtFecha=createTextView("fecha");
			// setEntity tests the same condition before using txtCliente, which exists only when
			// this branch ran. It runs for an invoice without client too, since the row may be
			// recycled for one with a client.
			if (!isClienteDetail()) {
				newLine();
				txtCliente=createTextView("cliente");
			}
			newLine();
			txtTotal=createTextView("total");
			txtTotal.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			txtTotalPendiente=createTextView("totalPendiente");
			txtTotalPendiente.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}

		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);
			Factura dto=(Factura)entity;
			Cliente cliente=dto.getCliente();
			// One color is used for every field: red for a pending invoice, white otherwise.
			int color=(dto.isPendiente()?Color.RED:Color.WHITE);
			
			txtNumero.setText(dto.getSerie()+"/"+dto.getNumero());
			txtNumero.setTextColor(color);
			txtFecha.setText(StringFormater.format(dto.getFecha(), "dd-MM-yy HH:mm"));
			txtFecha.setTextColor(color);
			if (cliente!=null && !isClienteDetail()) {
				txtCliente.setText(cliente.getCodigo()+" "+cliente.getRazonSocial());
				txtCliente.setTextColor(color);
			} else if (!isClienteDetail()) {
				txtCliente.setText("");
			}
			txtTotal.setText("Total Factura : "+StringFormater.format(dto.getTotal(), "##,###,###.##"));
			txtTotal.setTextColor(color);
			// The pending text is cleared for settled invoices so a reused row shows no earlier
			// amount.
			if (dto.isPendiente()) {
				txtTotalPendiente.setText("Pendiente : "+StringFormater.format(dto.getTotalPendiente(), "##,###,###.##"));
			}else {
				txtTotalPendiente.setText("");
			}
			txtTotalPendiente.setTextColor(color);
		}

	}

	/**
	 * Builds a FacturaRow for each invoice in the list.
	 */
	protected class FacturaAdapter extends EntitiesAdapter {

		public FacturaAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity,int position) {
			return new FacturaRow(context,entity,position);
		}

	};

}
