/*
 * Lists application entities in a table with a single 'codigo' column, and opens AplicacionPanel
 * both to edit and to view a row. The adapter creates one AplicacionRow per entity. The row builds
 * its text view in initialize and fills it in setEntity, and the header declares the matching
 * column.
 */
package info.jalvorix.autoventa.ui.aplicacion;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.ui.EntityTablePanel;

public class AplicacionTablePanel extends EntityTablePanel {

	@Override
	protected BaseAdapter configureAdapter() {
		return new AplicacionAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return AplicacionPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return AplicacionPanel.class;
	}

	@Override
	protected View createHeader() {
		return new AplicacionHeader(this);
	}
	
	protected class AplicacionHeader extends EntityHeader {
		public AplicacionHeader(Context context) {
			super(context);
			this.addColumn("codigo");
		}
	}

	protected class AplicacionAdapter extends EntitiesAdapter {

		public AplicacionAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int position) {
			return new AplicacionRow(context, entity, position);
		}
		
	}
	
	protected class AplicacionRow extends EntityRow {

		private TextView txtCodigo;

		public AplicacionRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}

		@Override
		protected void initialize(Entity entity, int position) {
			// setEntity writes into this view, so it has to exist before the first setEntity call.
			this.txtCodigo = this.createTextView("codigo");
		}

		@Override
		public void setEntity(Entity entity) {
			// Base handling runs first, then the cast; every entity passed here must be an
			// Aplicacion.
			super.setEntity(entity);

			Aplicacion aplicacion = (Aplicacion) entity;
			this.txtCodigo.setText(aplicacion.getCodigo());
		}
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return this.getWorkspace().getMapping("aplicacion");
	}


}
