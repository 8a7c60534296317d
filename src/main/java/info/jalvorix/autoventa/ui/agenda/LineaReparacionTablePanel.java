/*
 * Lists the lines of one repair (reparacion) and controls when they may be added, edited or
 * deleted. onCreate resolves the parent repair from the "master" extra into a field. The add,
 * update and remove checks require a liquidacion, and postDelete recalculates that repair.
 * LineaReparacionAdapter creates one LineaReparacionRow per entity, showing the article on one
 * line and quantity, price, discount and total on the next. LineaReparacionPanel handles both
 * editing and viewing.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.agenda.LineaReparacion;
import info.jalvorix.autoventa.persist.agenda.Reparacion;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

public class LineaReparacionTablePanel extends EntityTablePanel {

	/**
	 * Stays null when the extra is missing, has another prefix or names no stored repair. In that
	 * case adding is refused and postDelete does nothing.
	 */
	private Reparacion reparacion = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("master") != null)
		{
			String key = extras.getString("master");
			if (key.startsWith("reparacion"))
			{
				// With a key such as "reparacion|7", the text after the last '|' gives id 7.
				int pos = key.lastIndexOf('|');
	            Integer id = Integer.valueOf(key.substring(pos + 1));
	            reparacion = (Reparacion) getWorkspace().getEntity("reparacion", id);
	            if (reparacion == null)
	            	mostrarMensaje("No encuentro la entidad " + extras.getString("master"));
			}
		}
		// New and Delete are hidden unless the repair exists and has a liquidacion. INVISIBLE
		// still reserves their space in the layout.
		if (reparacion == null || reparacion.getLiquidacion() == null)
		{
			Button btnNew = (Button)findViewById(R.id.btnNew);
			Button btnDelete = (Button)findViewById(R.id.btnDelete);
			btnNew.setVisibility(View.INVISIBLE);
			btnDelete.setVisibility(View.INVISIBLE);
		}
	}
	
	@Override
	protected BaseAdapter configureAdapter() {
		return new LineaReparacionAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return LineaReparacionPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return LineaReparacionPanel.class;
	}

	@Override
	protected View createHeader() 
	{
		return null;
	}

	@Override
	protected EntityMapping getEntityMapping() 
	{
		return getWorkspace().getMapping("lineareparacion");
	}

	@Override
	protected boolean addEntity() 
	{
		// Adding needs both a resolved master repair and a liquidacion on it.
		return reparacion != null && reparacion.getLiquidacion() != null;
	}
	
	@Override
	protected boolean updateEntity(Entity selected) {
		LineaReparacion linea = (LineaReparacion) selected;
		// The decision comes from the selected line's own repair, not from the reparacion field.
		return linea.getReparacion().getLiquidacion() != null;
	}

	@Override
	protected boolean removeEntity(Entity selected) {
		LineaReparacion linea = (LineaReparacion) selected;
		return linea.getReparacion().getLiquidacion() != null;
	}

	@Override
	protected void postDelete()
	{
		// Recomputes the master repair after a delete, and is skipped when no repair was resolved.
		if (reparacion != null) {
			Log.i("LineaReparacionTable", "Recalculando reparación");
			reparacion.recalculate();
		}
	}
	
	protected class LineaReparacionAdapter extends EntitiesAdapter
    {
        public LineaReparacionAdapter(Context context) {
            super(context);
        }
    
        protected EntityRow createEntityRow(Context context, Entity reference, int position)
        {
            return new LineaReparacionRow(context, reference, position);
        }
    }
    
    // ===========================
    // =  CLASE LineaReparacionRow   =
    // ===========================
    protected class LineaReparacionRow extends EntityRow
    {
    	private TextView txtArticulo;
		private TextView txtCantidad;
		private TextView txtPrecio;
		private TextView txtDescuento;
		private TextView txtTotal;

		public LineaReparacionRow(Context context, Entity reference, int position) {
			super(context, reference, position);
		}
    	
		@Override
		protected void initialize(Entity reference, int position) {
        	// initialize puts the article alone on the first line; newLine then starts a second
        	// line with quantity, price, discount and total.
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
			
	        LineaReparacion linea = (LineaReparacion) reference;
	        Articulo articulo = linea.getArticulo();
	        
	        // Unlike order lines, no colour is set here. The second line reads "<cantidad> x
	        // <precio> - <descuento>% = <total>".
	        txtArticulo.setText((articulo != null ? articulo.getCodigo() + " " + articulo.getDescripcion(): ""));
	        txtCantidad.setText(StringFormater.format(linea.getCantidad(), "##,###.##"));
	        txtPrecio.setText(" x " + StringFormater.format(linea.getPrecio(), "##,###.##"));
	        txtDescuento.setText(" - " + StringFormater.format(linea.getDescuento(), "##.##") + "%");
	        txtTotal.setText(" = " + StringFormater.format(linea.getTotalLinea(), "##,###.##")); 
		}
    }
}
