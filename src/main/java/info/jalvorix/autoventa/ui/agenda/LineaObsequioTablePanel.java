/*
 * Lists the lines of one gift (LineaObsequio) and opens LineaObsequioPanel for both editing and
 * viewing a line. onCreate resolves the gift from the "master" extra into the obsequio field,
 * which addEntity reads later. Adding, updating and removing are all gated on whether a gift has a
 * liquidacion set. Each row shows the article code and description, with the formatted quantity on
 * a line below.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.agenda.LineaObsequio;
import info.jalvorix.autoventa.persist.agenda.Obsequio;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

public class LineaObsequioTablePanel extends EntityTablePanel  {
	/**
	 * Stays null when there is no extra, the key is not a gift key, or the gift is not found;
	 * addEntity then returns false.
	 */
	private Obsequio obsequio = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getString("master") != null) {
				final String master = extras
						.getString("master");
				if (master.startsWith("obsequio")) {
					// the master key has the form "obsequio|<id>"
					final int p = master.lastIndexOf('|');
					final Integer m_id = Integer
							.valueOf(master.substring(p + 1));
					obsequio = (Obsequio) this.getWorkspace().getEntity("obsequio",
							m_id);
					// A gift that is not found leaves obsequio null, which also hides the add and
					// delete buttons below.
					if (obsequio == null) {
						this
								.mostrarMensaje("No encuentro la entidad "
										+ extras
												.getString("master"));
					}
				}
			}
		}
		// lines can only be added or removed while the gift is settled
		if ((obsequio == null) || (obsequio.getLiquidacion() == null)) {
			// INVISIBLE rather than GONE, so the hidden buttons keep their space in the layout.
			final Button btnAdd = (Button) this.findViewById(R.id.btnNew);
			final Button btnDelete = (Button) this.findViewById(R.id.btnDelete);
			btnAdd.setVisibility(View.INVISIBLE);
			btnDelete.setVisibility(View.INVISIBLE);
		}		
	}

	@Override
	protected BaseAdapter configureAdapter() {
		return new LineaObsequioAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return LineaObsequioPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return LineaObsequioPanel.class;
	}

	@Override
	protected View createHeader() {
		return null;
	}

	protected class LineaObsequioRow extends  EntityTablePanel.EntityRow {
		private TextView txtArticulo;
		private TextView txtCantidad;


		public LineaObsequioRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}

		@Override
		protected void initialize(Entity e, int p) {
			// The article goes on the first line and the quantity on a new line below it.
			txtArticulo = this.createTextView("articulo");				
			this.newLine();
			txtCantidad = this.createTextView("cantidad"); 
		}

		
		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);
			
			final LineaObsequio lineaObsequio = (LineaObsequio) entity;
			final Articulo a = lineaObsequio.getArticulo();
			// A line without an article shows an empty first line instead of failing on the null
			// article.
			txtArticulo
					.setText(a != null ? (a.getCodigo() + " " + a.getDescripcion()) : "");
			
			txtCantidad
			.setText(StringFormater.format(lineaObsequio.getCantidad(), "##,###.##"));
		}
	}

	protected class LineaObsequioAdapter extends EntityTablePanel.EntitiesAdapter {

		public LineaObsequioAdapter(Context c) {
			super(c);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int position) {
			return new LineaObsequioRow(context,entity,position);
		}

	}


	@Override
	protected EntityMapping getEntityMapping() {
		return this.getWorkspace().getMapping("lineaobsequio");
	}

	@Override
	protected boolean addEntity() {
		// True only when the gift was resolved in onCreate and has a liquidacion, the same rule
		// that keeps the buttons visible.
		if (obsequio != null && obsequio.getLiquidacion() != null)
			return true;
		else
			return false;
	}

	@Override
	protected boolean updateEntity(Entity e) {
		LineaObsequio entity = (LineaObsequio) e;
		// Decided from the line's own gift rather than the obsequio field: a line may be updated
		// only when that gift has a liquidacion.
		if (entity.getObsequio().getLiquidacion() != null)
			return true;
		else
			return false;
	}

	@Override
	protected boolean removeEntity(Entity e) {
		// Same rule as updateEntity, applied to the line being removed.
		LineaObsequio entity = (LineaObsequio) e;
		if (entity.getObsequio().getLiquidacion() != null)
			return true;
		else
			return false;
	}
}
