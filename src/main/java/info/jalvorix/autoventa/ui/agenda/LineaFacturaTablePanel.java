/*
 * Lists the lines of the invoice named in the "master" extra ("factura|id") and opens
 * LineaFacturaPanel for both editing and viewing. onCreate resolves the invoice once and keeps it
 * in factura. Adding, updating and removing lines are allowed only while the invoice has a
 * liquidacion, and otherwise the New and Delete buttons are hidden. After a deletion the invoice
 * totals are recalculated.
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
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.LineaFactura;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

/**
 * Panel con listado de {@link LineaFactura}
 *
 */
public class LineaFacturaTablePanel extends EntityTablePanel {

	/**
	 * Stays null when there is no master extra, when the master is not an invoice, or when the
	 * invoice is not found.
	 */
	private Factura factura = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras!=null && extras.getString("master") != null){
			String master = extras.getString("master");
			if (master.startsWith("factura")){
				int pos = master.lastIndexOf('|');
				Integer idFactura = Integer.valueOf(master.substring(pos+1));
				factura = (Factura) getWorkspace().getEntity("factura", idFactura);
				if (factura == null){
					mostrarMensaje("No encuentro la entidad " + extras.getString("master"));
				} 
			}
		}
		// INVISIBLE hides the buttons but keeps their space in the layout.
		if (factura == null || factura.getLiquidacion() == null){
			Button newButton = (Button) findViewById(R.id.btnNew);
			Button delButton = (Button) findViewById(R.id.btnDelete);		
			newButton.setVisibility(View.INVISIBLE);
			delButton.setVisibility(View.INVISIBLE);			
		}		
	}

	@Override
	protected BaseAdapter configureAdapter() {
		return new LineaFacturaAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return LineaFacturaPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return LineaFacturaPanel.class;
	}

	@Override
    protected View createHeader() {
		// Returning null means the list has no header row.
		return null;
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("lineafactura");
	}
	
	protected class LineaFacturaAdapter extends EntitiesAdapter{

		public LineaFacturaAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int pos) {
			return new LineaFacturaRow(context,entity,pos);
		}
	
	}
	
	protected class LineaFacturaRow extends EntityRow{

		private TextView txtArticulo;
		private TextView txtCantidad;
		private TextView txtPrecio;
		private TextView txtDescuento;
		private TextView txtTotal;
		
		public LineaFacturaRow(Context context, Entity entity, int pos) {
			super(context, entity, pos);
		}

		@Override
		protected void initialize(Entity item, int pos) {
			// The article takes the first row; newLine starts a second row for quantity, price,
			// discount and total.
			txtArticulo = createTextView("articulo");
			newLine();
			txtCantidad = createTextView("cantidad");
			txtPrecio = createTextView("precio");
			txtDescuento = createTextView("descuento");
			txtTotal = createTextView("total");
		}

		@Override
		public void setEntity(Entity item) {
			super.setEntity(item);			
			LineaFactura lineaFactura = (LineaFactura) item;
			Articulo articulo = lineaFactura.getArticulo();
			// A credit line (abono) is red and takes precedence over a gift line (regalo), which
			// is blue; any other line is white.
			int color = Color.WHITE;
			if (lineaFactura.isAbono()) color = Color.RED;
			else if (lineaFactura.isRegalo()) color = Color.BLUE;
			txtArticulo.setText(articulo != null ? articulo.getCodigo() + " " + articulo.getDescripcion() : "");
			txtArticulo.setTextColor(color);
			txtCantidad.setText(StringFormater.format(lineaFactura.getCantidad(),"##,###.##"));
			txtCantidad.setTextColor(color);
			// Each space from StringFormater.space(getDecimales()) becomes a '#' decimal
			// placeholder, so the price shows as many decimals as the line allows. For example,
			// three spaces give "##,###.###".
			txtPrecio.setText(" x " + StringFormater.format(lineaFactura.getPrecio(),"##,###."+StringFormater.space(lineaFactura.getDecimales()).replace(' ', '#')));
			txtPrecio.setTextColor(color);
			txtDescuento.setText(" - " + StringFormater.format(lineaFactura.getDescuento(),"###.##") +"%");
			txtDescuento.setTextColor(color);
			txtTotal.setText(" = " + StringFormater.format(lineaFactura.getTotalLinea(),"##,###.##"));
			txtTotal.setTextColor(color);
		}
		
	}

	@Override
	protected boolean addEntity() {
		// New lines are allowed only for a resolved invoice that has a liquidacion.
		return (factura!=null && factura.getLiquidacion() != null);
	}

	@Override
	protected boolean updateEntity(Entity entity) {
		LineaFactura lineaFactura = (LineaFactura) entity;
		// Assumes every listed line has an invoice. The same liquidacion rule gates editing and
		// removal.
		return (lineaFactura.getFactura().getLiquidacion() != null);
	}

	@Override
	protected boolean removeEntity(Entity entity) {
		LineaFactura lineaFactura = (LineaFactura) entity;
		return (lineaFactura.getFactura().getLiquidacion() != null);
	}

	@Override
	protected void postDelete() {
		// Recalculates only when the invoice was resolved in onCreate.
		if (factura != null){
			Log.i("LineaFacturaTable","Recalculando factura");
			factura.recalculate();
		}
	}
	
	
}
