/*
 * Shows a read-only list of last sales: the delete button is hidden, and the edit and view screen
 * classes are both null. UltimaVentaRow puts the article on one line, with quantity, price and
 * date below it, and fills them in setEntity.
 */
package info.jalvorix.autoventa.ui.guia;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.guia.UltimaVenta;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

public class UltimaVentaTablePanel extends EntityTablePanel {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // ocultamos el botón de borrar
		((Button)findViewById(R.id.btnDelete)).setVisibility(View.INVISIBLE);
	}

	@Override
	protected BaseAdapter configureAdapter() {
		return new UltimaVentaAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return null; // editar está desabilitado
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return null; // detalle está desabilitado
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("ultimaventa");
	}

	protected class UltimaVentaAdapter extends EntitiesAdapter {

		public UltimaVentaAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int position) {
			return new UltimaVentaRow(context, entity, position);
		}
	}

	protected class UltimaVentaRow extends EntityRow {

		private TextView txtArticulo;
		private TextView txtCantidad;
		private TextView txtPrecio;
		private TextView txtFecha;

		public UltimaVentaRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}

		@Override
		protected void initialize(Entity entity, int position) {
			// The article takes the whole first line; newLine moves quantity, price and date onto
			// the second.
			txtArticulo = createTextView("articulo");
			newLine();
			txtCantidad = createTextView("cantidad");
			txtPrecio = createTextView("precio");
			txtFecha = createTextView("fecha");
		}

		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);
			final UltimaVenta venta = (UltimaVenta) entity;

			// A sale without an article shows an empty line; otherwise its code and description
			// are joined by a space.
			txtArticulo.setText(venta.getArticulo() == null ? "" : venta.getArticulo().getCodigo() + " " + venta.getArticulo().getDescripcion());
			// Quantity and price share one number pattern and carry "C: " and "P: " prefixes; the
			// date is shown as day/month/year in parentheses.
			txtCantidad.setText("C: " + StringFormater.format(venta.getCantidad(), "##,###.##"));
			txtPrecio.setText("P: " + StringFormater.format(venta.getPrecio(), "##,###.##"));			
			txtFecha.setText("(" + StringFormater.format(venta.getFecha(), "dd/MM/yyyy") + ")");
		}
	}
}
