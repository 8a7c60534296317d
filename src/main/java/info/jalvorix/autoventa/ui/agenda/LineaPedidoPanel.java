/*
 * Edits one order line (LineaPedido): an article pick list, quantity, price, lot, and several
 * fields derived from the article. newEntity attaches a new line to the order named in the
 * "master" extra, and loadValues fills the form. saveEntity copies every field back and, when the
 * article code changes, overwrites price, descriptions and taxes from the article and the client's
 * tariff. store validates article, lot and quantity, saves, then has the order recalculate. The
 * lot field opens a list of the article's lots in the shared div on a long click, or on gaining
 * focus while empty; clicking a row fills the field.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.LineaPedido;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.persist.stock.Lote;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LineaPedidoPanel extends EntityPanel implements
		View.OnFocusChangeListener, View.OnLongClickListener, AdapterView.OnItemClickListener {
	/**
	 * Both adapters are built on first use and reused afterwards.
	 */
	private SimpleAdapter articulosAdapter;
	private SimpleAdapter lotesAdapter;
	/**
	 * The list view currently placed in the div; each seleccionarLote call replaces it.
	 */
	private ListView lv;

	public LineaPedidoPanel() {
		super();
	}

	@Override
	protected void configureFields() {
		final LinearLayout layout = (LinearLayout) this
				.findViewById(R.id.layoutEntityFields);
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(this.createPickListField("articulo",
				this.getArticulosAdapter()));
        
		layout.addView(this.createField("cantidad"));

		layout.addView(this.createField("precio"));
		
		final LinearLayout precioTarifa = this.createField("precioTarifa");
		// precioTarifa is created but hidden with GONE, so it takes no space in the form.
		precioTarifa.setVisibility(LinearLayout.GONE);
		layout.addView(precioTarifa);

		layout.addView(this.createField("lote"));

		layout.addView(this.createField("descripcion"));

		layout.addView(this.createField("descripcionpublica"));

		layout.addView(this.createField("iva"));

		layout.addView(this.createField("recargoequivalencia"));
		
		layout.addView(this.createField("descuento"));

		// Lot listeners are attached only in edit mode, so in view mode the field never opens the
		// lot list.
		if (!this.isView()) {
			this.findField("lote").setOnLongClickListener(this);
			this.findField("lote").setOnFocusChangeListener(this);
		}
	}

	@Override
	protected Entity newEntity() {
		final LineaPedido lineaP = (LineaPedido) super.newEntity();
		final Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.getString("master") != null) {
				final String master = extras
						.getString("master");
				// For "pedido|7" the '|' is at index 6, and the substring from index 7 gives id 7;
				// a suffix that is not a number makes Integer.valueOf throw NumberFormatException.
				if (master.startsWith("pedido")) {
					// the master key has the form "pedido|<id>"
					final int p = master.lastIndexOf('|');
					final Integer m_id = Integer
							.valueOf(master.substring(p + 1));
					final Pedido pedido = (Pedido) this.getWorkspace().getEntity("pedido", m_id);
					if (pedido != null) {
						lineaP.setPedido(pedido);
					} else {
						this
								.mostrarMensaje("No encuentro la entidad "
										+ extras
												.getString("master"));
					}
				}
			}
		}
		return lineaP;
	}

	@Override
	public void saveEntity() {
		final LineaPedido lineaPedido = (LineaPedido) this.getSelectedEntity();
		// Every form field is copied first; when the article changes below, price, descriptions,
		// IVA and recargo are overwritten with the article's values, replacing edits made to them
		// in the same save.
		lineaPedido.setCantidad(this.parseStringToDouble(((EditText) this.findField("cantidad"))
				.getText().toString()));
		
		lineaPedido.setPrecio(this.parseStringToDouble(((EditText) this.findField("precio"))
				.getText().toString()));
		lineaPedido.setDescripcion(((EditText) this.findField("descripcion"))
				.getText().toString());

		lineaPedido
				.setLote(((EditText) this.findField("lote")).getText().toString());

		lineaPedido.setDescripcionPublica(((EditText) this
				.findField("descripcionpublica")).getText().toString());

		lineaPedido
				.setDescuento(this.parseStringToDouble(((EditText) this.findField("descuento"))
						.getText().toString()));
		
		lineaPedido.setIva(this.parseStringToDouble(((EditText) this.findField("iva"))
				.getText().toString()));

		lineaPedido
				.setRecargoEquivalencia(this.parseStringToDouble(((EditText) this
						.findField("recargoequivalencia")).getText().toString()));

		final String codigo = ((AutoCompleteTextView)this.findField("articulo")).getText().toString();
		Articulo a = lineaPedido.getArticulo();
		// Article values are reapplied only when the typed code differs from the current article,
		// e.g. "A1" to "B2", or none to "B2"; saving with an unchanged code keeps a hand-edited
		// price.
		if ((codigo.length() > 0 && a == null)
				|| (a != null && !a.getCodigo().equals(codigo))) {
			lineaPedido.setArticulo(codigo);					
			a = lineaPedido.getArticulo();
			if (a != null) {
				// A zero-weight article with no typed quantity gets quantity 1; weighed articles
				// keep 0, which store rejects.
				if ((a.getPeso().doubleValue() == 0)
						&& (lineaPedido.getCantidad().doubleValue() == 0)) {
					lineaPedido.setCantidad(Double.valueOf(1));
				}
				lineaPedido.setPrecio(a.getPrecio());
				lineaPedido.setDescripcion(a.getDescripcion());				
				lineaPedido.setDescripcionPublica(a.getDescripcionPublica());
				lineaPedido.setIva(a.getIva());
				lineaPedido.setRecargoEquivalencia(a.getRecargoEquivalencia());
				final Pedido pedido = lineaPedido.getPedido();
        		if (pedido != null) {
        			if (pedido.getCliente() != null) {
        				// A client-specific price replaces the base price only when it is non-null
        				// and non-zero; a tariff of 0 leaves the article price set above.
        				final Double precioTarifa = a.getPrecio(pedido.getCliente());						
        				if (precioTarifa != null && precioTarifa != .0) {
        					lineaPedido.setPrecio(precioTarifa);
        					// The warning is informational: the tariff price is already set, the
        					// dialog cannot be cancelled, and its only button just dismisses it.
        					if (a.tienePrecioTarifaDiferente(pedido.getCliente())) {
        						final AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(this);                 
        						dlgAlert.setTitle("ATENCIÓN !!!");
        						dlgAlert.setMessage("LA TARIFA DE ESTE ARTÍCULO HA SUBIDO : PRECIO, PRECIO ANTERIOR, DIFERENCIA. A ESTE CLIENTE NO LES ESTAS PIDIENDO A PRECIO DE TARIFA.");
        						dlgAlert.setCancelable(false);        		                 
        						dlgAlert.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {        		                 
        							public void onClick(DialogInterface dialog, int which) {
        								dialog.dismiss();        		                                          
        				           }
        				        });        		 
        				        final Dialog d = dlgAlert.show();
        				        // paint the dialog title in red
        				        final int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
        				        final TextView tv = (TextView)d.findViewById(textViewId);
        				        tv.setTextColor(Color.RED);
        				    
        						
        					}
        				}
        			}        			
        		}
			}			
		}
	}

	@Override
	public void store() throws PersistenceException {
		final LineaPedido lineaPedido = (LineaPedido) this.getSelectedEntity();
		if (lineaPedido.getArticulo() == null) {
			throw new PersistenceException("Debe introducir artículo");
		}

		// A lot is required only when needCodigosBarra is true, the same flag that enables the lot
		// field in setupFieldStatus.
		if (lineaPedido.needCodigosBarra()) {
			if (lineaPedido.getLote().length() == 0) {
				throw new PersistenceException("Debe introducir lote");
			}
		}

		if (lineaPedido.getCantidad().doubleValue() == 0) {
			throw new PersistenceException("Debe introducir cantidad");
		}
		super.store();

		// Recalculation runs only after super.store() returns; if it throws, the order is left as
		// it was.
		if (lineaPedido.getPedido() != null) {
			lineaPedido.getPedido().recalculate();
		}
	}

	@Override
	protected void loadValues() {
		final LineaPedido linea = (LineaPedido) this.getSelectedEntity();
		
		((EditText) this.findField("cantidad")).setText(linea.getCantidad().toString());
		((EditText) this.findField("precio")).setText(linea.getPrecio().toString());
		((EditText) this.findField("lote")).setText(linea.getLote());
		((EditText) this.findField("descripcion")).setText(linea
				.getDescripcion());
		((EditText) this.findField("descripcionpublica")).setText(linea.getDescripcionPublica());
		
		((EditText) this.findField("descuento")).setText(linea
				.getDescuento().toString());
		((EditText) this.findField("iva")).setText(linea.getIva().toString());
		
		((EditText) this.findField("recargoequivalencia")).setText(linea
				.getRecargoEquivalencia().toString());
		// Without an article both the code field and its description label are cleared.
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

	@Override
	protected void setupFieldStatus() {
		super.setupFieldStatus();

		final LineaPedido linea = (LineaPedido) this.getSelectedEntity();
		
		// Enabled, focusable and focusable-in-touch-mode all follow needCodigosBarra, so without
		// it the lot field can be neither typed into nor focused.
		this.findField("lote").setEnabled(linea.needCodigosBarra());
		this.findField("lote").setFocusable(linea.needCodigosBarra());
		this.findField("lote")
				.setFocusableInTouchMode(linea.needCodigosBarra());

		// These four fields are always read-only because saveEntity fills them from the article.
		this.findField("descripcion").setEnabled(false);
		this.findField("descripcion").setFocusable(false);
		this.findField("descripcion").setFocusableInTouchMode(false);

		this.findField("descripcionpublica").setEnabled(false);
		this.findField("descripcionpublica").setFocusable(false);
		this.findField("descripcionpublica").setFocusableInTouchMode(false);

		this.findField("iva").setEnabled(false);
		this.findField("iva").setFocusable(false);
		this.findField("iva").setFocusableInTouchMode(false);

		this.findField("recargoequivalencia").setEnabled(false);
		this.findField("recargoequivalencia").setFocusable(false);
		this.findField("recargoequivalencia").setFocusableInTouchMode(false);

	}

	@Override
	protected void setupComponents() {
		super.setupComponents();
		
		final LineaPedido linea = (LineaPedido) this.getSelectedEntity();

		// View mode always disables the lot field, whatever needCodigosBarra says.
		if (this.isView()) {
			this.findField("lote").setEnabled(false);
		} else {
			this.findField("lote").setEnabled(linea.needCodigosBarra());
		}
	}

	protected SimpleAdapter getArticulosAdapter() {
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
				// rowid carries the article code into grid_item1; the remaining columns show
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

	protected SimpleAdapter getLotesAdapter() {
		// Built from the lots of the article set at the first call; later calls reuse it even if
		// the line's article has changed since.
		if (this.lotesAdapter == null) {
			final String[] from = new String[] { "rowid" };
			final int[] to = new int[] { R.id.grid_item1 };
			// prepare the list of all records
			final List<Entity> lotes = this.getLotes();
			final List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
			for (final Iterator it = lotes.iterator(); it.hasNext();) {
				final Lote lote = (Lote) it.next();
				final HashMap<String, String> map = new HashMap<String, String>();
				map.put("rowid", lote.getLote());
				fillMaps.add(map);
			}
			// fill in the grid_item layout
			this.lotesAdapter = new SimpleAdapter(this, fillMaps,
					R.layout.picklist_lote_row, from, to);
		}
		return this.lotesAdapter;
	}

	protected List<Entity> getArticulos() {
		return this.getWorkspace()
				.getEntities("articulo", null, "codigo");
	}

	protected List<Entity> getLotes() {
		final LineaPedido linea = (LineaPedido) getSelectedEntity();

		// Lots come from the article already set on the line, not from the text in the articulo
		// field, which reaches the line only in saveEntity. With no line, no article or no lots,
		// an empty list is returned.
		final List<Entity> lotes = linea != null
				&& linea.getArticulo() != null
				&& !linea.getArticulo().getLotes().isEmpty() ? linea
				.getArticulo().getLotes() : new ArrayList<Entity>();
		return lotes;
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return this
				.getWorkspace().getMapping("lineapedido");
	}

	public boolean onLongClick(View v) {
		if (!this.getLotes().isEmpty()) {
			Toast.makeText(this, "Seleccionar lote", Toast.LENGTH_LONG).show();
			this.seleccionarLote();
		}
		// Returning false leaves the long click unconsumed, so any other handling of it still
		// runs.
		return false;
	}

	protected void seleccionarLote() {
		this.setDivVisible(true);
		// A new ListView replaces the previous one in the div on each call; onItemClick removes it.
		this.getLayoutDiv().removeView(lv);
		lv = new ListView(this);
		lv.setAdapter(this.getLotesAdapter());
		this.getLayoutDiv().addView(lv, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		lv.setOnItemClickListener(this);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The list is removed and the div hidden before the lot is filled in, which closes the
		// picker.
		this.getLayoutDiv().removeView(lv);
		this.setDivVisible(false);
		// The clicked position indexes a fresh getLotes() list, which lines up with the adapter
		// rows only while it returns the same lots in the same order as when the adapter was
		// built.
		final List<Entity> lotes = this.getLotes();
		((TextView) this.findField("lote")).setText(((Lote) lotes.get(position))
				.getLote());
	}

	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus && !this.getLotes().isEmpty()) {
			// The picker opens by itself only when the lot field gains focus while empty and the
			// article has lots; a filled field can still be changed through a long click.
			if (v.equals(this.findField("lote"))
					&& ((TextView) this.findField("lote")).getText().toString()
							.length() == 0) {
				this.seleccionarLote();
			}
		}
	}


}
