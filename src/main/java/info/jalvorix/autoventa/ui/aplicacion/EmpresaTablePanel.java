/*
 * Shows company entities as a table with codigo, razonsocial and nombrecomercial columns, and
 * opens EmpresaPanel both to edit and to view a row. The header declares the columns, and the
 * adapter wraps each entity in an EmpresaRow. The row creates its three text views in initialize
 * and fills them in setEntity.
 */
package info.jalvorix.autoventa.ui.aplicacion;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.ui.EntityTablePanel;

public class EmpresaTablePanel extends EntityTablePanel {

	@Override
	protected BaseAdapter configureAdapter() {
		return new EmpresasAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return EmpresaPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return EmpresaPanel.class;
	}

	@Override
	protected View createHeader() {
		return new EmpresaHeader(this);
	}
	
	/**
	 * Columns are declared in the same order in which EmpresaRow creates its text views.
	 */
	protected class EmpresaHeader extends EntityHeader {
		public EmpresaHeader(Context context) {
			super(context);
			this.addColumn("codigo");
			this.addColumn("razonsocial");
			this.addColumn("nombrecomercial");
		}
	}

	protected class EmpresasAdapter extends EntitiesAdapter {

		public EmpresasAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int position) {
			return new EmpresaRow(context, entity, position);
		}
		
	}
	
	protected class EmpresaRow extends EntityRow {

		private TextView txtCodigo;
		private TextView txtRazonSocial;
		private TextView txtNombreComercial;

		public EmpresaRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}

		@Override
		protected void initialize(Entity entity, int position) {
			// setEntity writes into these three views, so they must exist before its first call.
			this.txtCodigo = this.createTextView("codigo");
			this.txtRazonSocial = this.createTextView("razonsocial");
			this.txtNombreComercial = this.createTextView("nombrecomercial");
		}

		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);

			// Every entity this adapter shows must be an Empresa for this cast to hold.
			Empresa empresa = (Empresa) entity;
			this.txtCodigo.setText(empresa.getCodigo());
			this.txtRazonSocial.setText(empresa.getRazonSocial());
			this.txtNombreComercial.setText(empresa.getNombreComercial());
		}
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return this.getWorkspace().getMapping("empresa");
	}


}
