/*
 * Edits one gift line (LineaObsequio) through an article pick-list field and a quantity field.
 * newEntity attaches a new line to the gift named in the "master" intent extra. loadValues fills
 * the form from the selected line, and saveEntity copies the form back. store rejects a line
 * without an article or quantity before handing it to the base class. The article list is read
 * from the workspace once and kept in a cached adapter.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.LineaObsequio;
import info.jalvorix.autoventa.persist.agenda.Obsequio;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LineaObsequioPanel extends  EntityPanel {
	/**
	 * Built on first use by getArticulosAdapter and reused for the life of the panel.
	 */
	private SimpleAdapter articulosAdapter;

	public LineaObsequioPanel() {
		super();
	}

	@Override
	protected void configureFields() {
		final LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.layoutEntityFields);
		layout.setOrientation(LinearLayout.VERTICAL); 

		// The pick list is keyed by article code, so the text in this field is the code that
		// saveEntity passes to setArticulo.
		layout.addView(this.createPickListField("articulo",
				this.getArticulosAdapter()));
        
		layout.addView(this.createField("cantidad"));

		
	}
	
	@Override
	protected Entity newEntity() {
		final LineaObsequio lineaO = (LineaObsequio) super.newEntity();
		final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.getString("master") != null) {
				final String master = extras
						.getString("master");
				// For "obsequio|42" the '|' is at index 8, so the substring from index 9 is "42"
				// and gift 42 is looked up; a suffix that is not a number makes Integer.valueOf
				// throw NumberFormatException.
				if (master.startsWith("obsequio")) {
					// the master key has the form "obsequio|<id>"
					final int p = master.lastIndexOf('|');
					final Integer m_id = Integer
							.valueOf(master.substring(p + 1));
					final Obsequio obsequio = (Obsequio) this.getWorkspace().getEntity("obsequio", m_id);
					if (obsequio != null) {
						lineaO.setObsequio(obsequio);
					} else {
						this
								.mostrarMensaje("No encuentro la entidad "
										+ extras
												.getString("master"));
					}
				}
			}
		}
		return lineaO;
	}

	@Override
	public void saveEntity() {
		final LineaObsequio lineaObsequio = (LineaObsequio) this.getSelectedEntity();
		
		lineaObsequio.setCantidad(this.parseStringToDouble(((EditText) this.findField("cantidad"))
				.getText().toString()));
		
		final String codigo = ((AutoCompleteTextView)this.findField("articulo")).getText().toString();
		Articulo a = lineaObsequio.getArticulo();
		// The article is reassigned only when the typed code differs from the current one, e.g.
		// "A1" typed over "B2", or "B2" typed with no article; an unchanged code, or an empty
		// field with no article, leaves it as is.
		if ((codigo.length() > 0 && a == null)
				|| (a != null && !a.getCodigo().equals(codigo))) {
			lineaObsequio.setArticulo(codigo);					
			a = lineaObsequio.getArticulo();
			if (a != null) {
				// Quantity was parsed above, so a zero-weight article with no typed quantity
				// defaults to 1; weighed articles keep 0, which store then rejects.
				if ((a.getPeso().doubleValue() == 0)
						&& (lineaObsequio.getCantidad().doubleValue() == 0)) {
					lineaObsequio.setCantidad(Double.valueOf(1));
				}
			}
		}
		
	}

	@Override
	public void store() throws PersistenceException {
		final LineaObsequio lineaO = (LineaObsequio) this.getSelectedEntity();
		// Both checks run before super.store(), so a failing line is never written.
		if (lineaO.getArticulo() == null) {
			throw new PersistenceException("Debe introducir artículo");
		}

		if (lineaO.getCantidad().doubleValue() == 0) {
			throw new PersistenceException("Debe introducir cantidad");
		}
		super.store();

	}

	@Override
	protected void loadValues() {
		final LineaObsequio linea = (LineaObsequio) this.getSelectedEntity();
		
		((EditText) this.findField("cantidad")).setText(linea.getCantidad()
				.toString());
		
		// Without an article both the code field and its description label are cleared, so text
		// from a previous line does not remain.
		if (linea.getArticulo() != null) {
			((AutoCompleteTextView) this.findField("articulo")).setText(linea
					.getArticulo().getCodigo());
			((TextView) this.findField("articulo_description")).setText(linea
					.getArticulo().getDescripcion());
		} else {
			((AutoCompleteTextView) this.findField("articulo")).setText("");
			((TextView) this.findField("articulo_description")).setText("");
		}
	}

	
	protected SimpleAdapter getArticulosAdapter() {
		// Built once, so articles added to the workspace after the first call do not appear in the
		// list.
		if (this.articulosAdapter == null) {
			final String[] from = new String[] { "rowid", "col_1", "col_2",
					"col_3" };
			final int[] to = new int[] { R.id.grid_item1, R.id.grid_item2,
					R.id.grid_item3, R.id.grid_item4 };
			// prepare the list of all records
			final List<Entity> articulos = this.getArticulos();
			final List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
			for (final Iterator it = articulos.iterator(); it.hasNext();) {
				final Articulo articulo = (Articulo) it.next();
				final HashMap<String, String> map = new HashMap<String, String>();
				// rowid holds the article code and fills grid_item1; the other columns show
				// description, public description and price.
				map.put("rowid", articulo.getCodigo());
				map.put("col_1", articulo.getDescripcion());
				map.put("col_2", articulo.getDescripcionPublica());
				map.put("col_3", articulo.getPrecio().toString());
				fillMaps.add(map);
			}
			// fill in the grid_item layout
			this.articulosAdapter = new SimpleAdapter(this, fillMaps,
					R.layout.picklist_articulo_row, from, to);
		}
		return this.articulosAdapter;
	}


	protected List<Entity> getArticulos() {
		return this.getWorkspace()
				.getEntities("articulo", null, "codigo");
	}


	@Override
	protected EntityMapping getEntityMapping() {
		return this
				.getWorkspace().getMapping("lineaobsequio");
	}

	
}
