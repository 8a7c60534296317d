/*
 * Lists the lines of one order (pedido) and controls when they may be added, edited or deleted.
 * onCreate resolves the parent order from the "master" extra and keeps it in a field; the add,
 * update and remove checks and postDelete all depend on an order that has a liquidacion.
 * LineaPedidoAdapter builds one LineaPedidoRow per entity, which shows the article on one line and
 * quantity, price, discount and total on the next, coloured by line type. Both editing and viewing
 * open LineaPedidoPanel.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.agenda.LineaPedido;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

public class LineaPedidoTablePanel extends EntityTablePanel {

	/**
	 * Parent order resolved in onCreate. It stays null when the extra is missing, has another
	 * prefix or names no stored order, and then adding is refused and postDelete does nothing.
	 */
	private Pedido pedido = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("master") != null)
		{
			String key = extras.getString("master");
			if (key.startsWith("pedido"))
			{
				// The id is the text after the last '|', so a key "pedido|42" loads order 42.
				int pos = key.lastIndexOf('|');
	            Integer id = Integer.valueOf(key.substring(pos + 1));
	            pedido = (Pedido) getWorkspace().getEntity("pedido", id);
	            if (pedido == null)
	            	mostrarMensaje("No encuentro la entidad " + extras.getString("master"));
			}
		}
		// Without an order, or with one that has no liquidacion, the New and Delete buttons are
		// hidden. INVISIBLE still keeps their space in the layout.
		if (pedido == null || pedido.getLiquidacion() == null)
		{
			Button btnNew = (Button)findViewById(R.id.btnNew);
			Button btnDelete = (Button)findViewById(R.id.btnDelete);
			btnNew.setVisibility(View.INVISIBLE);
			btnDelete.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected BaseAdapter configureAdapter() {
		return new LineaPedidoAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return LineaPedidoPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return LineaPedidoPanel.class;
	}

	@Override
	protected View createHeader() 
	{
		return null;
	}

	@Override
	protected EntityMapping getEntityMapping() 
	{
		return getWorkspace().getMapping("lineapedido");
	}

	@Override
	protected boolean addEntity() 
	{
		// Follows the same rule as the buttons in onCreate: adding is allowed only for a resolved
		// order that has a liquidacion.
		return pedido != null && pedido.getLiquidacion() != null;
	}
	
	@Override
	protected boolean updateEntity(Entity selected) {
		LineaPedido linea = (LineaPedido) selected;
		// Uses the order that the selected line points to, not the pedido field.
		return linea.getPedido().getLiquidacion() != null;
	}

	@Override
	protected boolean removeEntity(Entity selected) {
		LineaPedido linea = (LineaPedido) selected;
		return linea.getPedido().getLiquidacion() != null;
	}

	@Override
	protected void postDelete()
	{
		// Order totals are recomputed after a delete only when the master order was resolved.
		if (pedido != null) {
			Log.i("LineaPedidoTable", "Recalculando pedido");
			pedido.recalculate();
		}
	}
	
	protected class LineaPedidoAdapter extends EntitiesAdapter
    {
        public LineaPedidoAdapter(Context context) {
            super(context);
        }
    
        protected EntityRow createEntityRow(Context context, Entity reference, int position)
        {
            return new LineaPedidoRow(context, reference, position);
        }
    }
    
    // ===========================
    // =  CLASE LineaPedidoRow   =
    // ===========================
    protected class LineaPedidoRow extends EntityRow
    {
    	private TextView txtArticulo;
		private TextView txtCantidad;
		private TextView txtPrecio;
		private TextView txtDescuento;
		private TextView txtTotal;

		public LineaPedidoRow(Context context, Entity reference, int position) {
			super(context, reference, position);
		}
    	
		@Override
		protected void initialize(Entity reference, int position) {
        	// The article sits alone on the first line; newLine starts a second line for quantity,
        	// price, discount and total.
        	txtArticulo = createTextView("articulo");
        	newLine();
        	txtCantidad = createTextView("cantidad");
        	txtPrecio = createTextView("precio");
        	txtDescuento = createTextView("descuento");
        	txtTotal = createTextView("total");
		}
		
		@Override
		public void setEntity(Entity reference)
		{
			super.setEntity(reference);
			
	        LineaPedido linea = (LineaPedido) reference;
	        Articulo articulo = linea.getArticulo();
	        int color;
        	// Abono is tested first, so a line that is both a credit and a gift shows red.
        	// Ordinary lines are white.
        	if (linea.isAbono())
        		color = Color.RED;
        	else if (linea.isRegalo())
        		color = Color.BLUE;
        	else
        		color = Color.WHITE;
        	
	        // Each row reads "<code> <description>" and then "<cantidad> x <precio> - <descuento>%
	        // = <total>", with every part in the same colour.
	        txtArticulo.setText((articulo != null ? articulo.getCodigo() + " " + articulo.getDescripcion(): ""));
	        txtArticulo.setTextColor(color);
	        txtCantidad.setText(StringFormater.format(linea.getCantidad(), "##,###.##"));
	        txtCantidad.setTextColor(color);
	        txtPrecio.setText(" x " + StringFormater.format(linea.getPrecio(), "##,###.##"));
	        txtPrecio.setTextColor(color);
	        txtDescuento.setText(" - " + StringFormater.format(linea.getDescuento(), "##.##") + "%");
	        txtDescuento.setTextColor(color);
	        txtTotal.setText(" = " + StringFormater.format(linea.getTotalLinea(), "##,###.##")); 
	        txtTotal.setTextColor(color);
		}
    }
}
