/*
 * Lists pedidos newest first and opens PedidoTabbedPanel to view or edit one. Under a cliente
 * master, rows leave out the cliente line and the add-multiple button turns the selected pedidos
 * into a new factura: their ids are joined with '|' and sent with the master to
 * FacturaTabbedPanel. The delete button is hidden, and updateEntity and removeEntity decide per
 * pedido whether editing and removal are allowed.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Iterator;
import java.util.Map;

public class PedidoTablePanel extends EntityTablePanel {
	/**
	 * Marks a line without a lote. PlantillaTablePanel compares against it to disable the lote
	 * field.
	 */
	public static final String NO_LOTE = "-";
	/**
	 * Request code for the factura activity started by newFacturaEntityIntent.
	 */
	private static final int ADD_MULTIPLE = 25;		
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ocultarBoton((Button) findViewById(R.id.btnDelete));
	}
	
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btnAddMultiple) {
			facturarPedido();
		} else {
			super.onClick(view);
		}
	}
	
	@Override
	protected boolean isAddMultiple() {
		return true;
	}
	
	/**
	 * Acts only with a "cliente" master and at least one selected entry. The selection holds
	 * Integer ids, so ids 3, 8 and 11 give "3|8|11".
	 */
	private void facturarPedido() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.getString("master") != null) {
			String master = bundle.getString("master");
			if (master.startsWith("cliente")) {
				if (getSelectedEntities() != null && getSelectedEntities().size() > 0) {
					StringBuffer buff = new StringBuffer();
					for(Iterator it = getSelectedEntities().iterator(); it.hasNext();) {
						Integer idPedido = (Integer) it.next();
						if (buff.length() > 0) {
							buff.append('|');
						}
						buff.append(idPedido);
					}
					newFacturaEntityIntent(master, buff.toString());
				}	
			}
		}		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The result comes back to onActivityResult, which only passes it on to the base class.
	 */
	protected void newFacturaEntityIntent(String master, String pedidos){
		Intent intent = new Intent();
		intent.setClass(this, FacturaTabbedPanel.class);
		intent.putExtra("entity", -1);
		intent.putExtra("master", master);
		intent.putExtra("pedidos", pedidos);
		startActivityForResult(intent, ADD_MULTIPLE);
	}
	
	@Override
	protected BaseAdapter configureAdapter() {
		return new PedidoAdapter(this);
	}
	
	@Override
	protected Class<?> getEditEntityActivityClass() {
		return PedidoTabbedPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return PedidoTabbedPanel.class;
	}
	
	/**
	 * A pedido can be edited only if it reports itself updatable.
	 */
	@Override
	protected boolean updateEntity(Entity entity) {
		return ((Pedido)entity).isUpdatable();
	}
	
	/**
	 * Removal is allowed only for a pedido linked to a liquidacion. Its lines are then cleared
	 * from its own list, and the result is true only if that list ends up empty.
	 */
	@Override
	protected boolean removeEntity(Entity entity) {
		boolean result = false;
		Pedido pedido = (Pedido) entity;
		if (pedido.getLiquidacion() != null) {
			result = true;
		}
		if (result) {
			// Borramos las lineas de pedido al suprimir el pedido principal
			pedido.getLineaPedidos().removeAll(pedido.getLineaPedidos());
			result = pedido.getLineaPedidos().isEmpty();
		}
		return result;
	}
	
	@Override
	protected Map<String, ?> getExtras() {
		return null;
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("pedido");
	}

	@Override
	protected String getDefaultOrder() {
		return "fecha desc";
	}
	
	/**
	 * True when the list is shown under a cliente; rows then leave out the cliente line.
	 */
	protected boolean isClienteDetail(){
		Bundle bundle = getIntent().getExtras();
		return bundle != null && bundle.getString("master") != null &&
		bundle.getString("master").startsWith("cliente");
	}
	
	protected class PedidoAdapter extends EntitiesAdapter {
		
		public PedidoAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int position) {
			return new PedidoRow(context, entity, position);
		}
	}

	protected class PedidoRow extends EntityRow {
		private TextView txtCliente;
		private TextView txtFecha;
		private TextView txtNumero;
		private TextView txtTotal;
		
		public PedidoRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}
		
		/**
		 * Lays the row out once: numero in bold beside fecha, an optional cliente line, then a
		 * bold total line. txtCliente is created only when the pedido has a cliente and the list
		 * is not under a cliente.
		 */
		@Override
		protected void initialize(Entity entity, int position) {
			Pedido pedido = (Pedido) entity;
			Cliente cliente = pedido.getCliente();
			txtNumero = createTextView("numero");
			txtNumero.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			txtFecha = createTextView("fecha");
			if ( cliente != null && !isClienteDetail()) {
				newLine();
				txtCliente = createTextView("cliente");
			}
			newLine();
			txtTotal = createTextView("total");
			txtTotal.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}
		
		/**
		 * Tests the same condition as initialize, because txtCliente exists only when that
		 * condition held. With serie A and numero 12 the numero text is "A/12".
		 */
		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);
			Pedido pedido = (Pedido) entity;
			Cliente cliente = pedido.getCliente();
			txtNumero.setText(pedido.getSerie() + "/" + pedido.getNumero());
			txtFecha.setText(StringFormater.format(pedido.getFecha(), "dd-MM-yy"));
			if(cliente != null && !isClienteDetail()) {
				txtCliente.setText(cliente.getCodigo()+" "+cliente.getRazonSocial());
			}
			txtTotal.setText("Total : "+StringFormater.format(pedido.getTotal(), "##,###,###.##"));
		}
	}

}
