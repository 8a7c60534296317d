/*
 * Supplies the EntityTablePanel hooks for the liquidacion list: an adapter that makes one
 * LiquidacionRow per entity, a header, the mapping and a sort order. Header columns and row text
 * views use the same four keys in the same order, so they line up. Each row shows serie/numero,
 * the date and two formatted totals.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Map;

/**
 * List of liquidaciones. Editing and viewing open LiquidacionTabbedPanel.
 */
public class LiquidacionTablePanel extends EntityTablePanel {

	protected BaseAdapter configureAdapter() {
		return new LiquidacionAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return LiquidacionTabbedPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return LiquidacionTabbedPanel.class;
	}
	
	protected View createHeader(){
		return new LiquidacionHeader(this);
	}
	
	/**
	 * Returns null, so no extra values are supplied.
	 */
	@Override
	protected Map<String, ?> getExtras() {
		return null;
	}

	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("liquidacion");
	}

	/**
	 * Newest first by serie, then by numero within a serie; for example, serie B comes before A,
	 * and within one serie numero 12 comes before 11.
	 */
	protected String getOrder() {
		return "serie desc,numero desc";
	}

	/**
	 * Adapter whose only change is to build LiquidacionRow for each entity.
	 */
	protected class LiquidacionAdapter extends EntitiesAdapter {

		public LiquidacionAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int position) {
			return new LiquidacionRow(context, entity, position);
		}

	}
	
	/**
	 * Column keys must match the keys given to createTextView in LiquidacionRow so headers and
	 * cells align.
	 */
	protected class LiquidacionHeader extends EntityHeader{
		public LiquidacionHeader(Context context){
			super(context);
		      this.addColumn("numero");
		      this.addColumn("fecha");
		      this.addColumn("totalfacturacion");
		      this.addColumn("totalcobrado");
		}
	}

	protected class LiquidacionRow extends EntityRow {

		private TextView txtNumero;
		private TextView txtFecha;
		private TextView txtTotalFacturacion;
		private TextView txtTotalCobrado;
		
		public LiquidacionRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}

		/**
		 * Creates the four views that setEntity fills; setEntity uses these fields, so they must
		 * exist before it runs.
		 */
		@Override
		protected void initialize(Entity entity, int position) {
			txtNumero = this.createTextView("numero");
			txtFecha = this.createTextView("fecha");
			txtTotalFacturacion = this.createTextView("totalfacturacion");
			txtTotalCobrado = this.createTextView("totalcobrado");
		}

		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);
			Liquidacion liquidacion = (Liquidacion) entity; 
			// Combines serie and numero as "serie/numero", for example "A/15".
			txtNumero.setText(liquidacion.getSerie() + "/" + liquidacion.getNumero());
			txtFecha.setText(StringFormater.format(liquidacion.getFecha(),"dd-MM-yy"));
			txtTotalFacturacion.setText(StringFormater.format(liquidacion.getTotalFacturacion(),"##,###,###.##"));
			txtTotalCobrado.setText(StringFormater.format(liquidacion.getTotalCobrado(),"##,###,###.##"));
		}

	}

}
