/*
 * Edits or shows one invoice line. configureFields builds the form, and newEntity pre-fills a new
 * line from the invoice named in the "master" extra. loadValues copies the entity into the fields,
 * saveEntity copies the fields back, and store validates the line and persists it.
 * actualizarLineaFactura is the shared step that fills price, descriptions, VAT and surcharge from
 * an article and applies the customer's own price; newEntity, saveEntity and store all call it.
 * The lote field opens a pick list of the article's lots in an overlay, and the chosen lot is
 * written back to the field on item click.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import info.jalvorix.autoventa.persist.EntityUtils;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.LineaFactura;
import info.jalvorix.autoventa.persist.agenda.LineaPedido;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.persist.stock.Lote;
import info.jalvorix.autoventa.ui.EntityPanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Panel de edición/visualización de {@link LineaFactura}
 *
 */
@SuppressWarnings("rawtypes")
public class LineaFacturaPanel extends EntityPanel 
							   implements OnFocusChangeListener, OnLongClickListener, OnItemClickListener {
		
	/**
	 * Built on first use by getArticulosAdapter and reused afterwards, so articles added later do
	 * not appear in this panel instance.
	 */
	private SimpleAdapter articulosAdapter;
	/**
	 * Filled from the article's lots at the first lot selection and then reused, even if the
	 * article changes afterwards.
	 */
	private SimpleAdapter lotesAdapter;
	/**
	 * The list currently placed in the overlay; seleccionarLote swaps it for a new one and
	 * onItemClick removes it.
	 */
	private ListView lv;

	@Override
	protected void configureFields() {
		LinearLayout layfields = (LinearLayout) findViewById(R.id.layoutEntityFields);
		layfields.setOrientation(LinearLayout.VERTICAL);
		// field definition
		layfields.addView(createPickListField("articulo", getArticulosAdapter()));
		layfields.addView(createField("cantidad"));
		layfields.addView(createField("precio"));		
		// The precioTarifa field is created so it exists in the form, but it is hidden with GONE
		// and takes no space.
		LinearLayout layPrecioTarifa = createField("precioTarifa");
		layPrecioTarifa.setVisibility(LinearLayout.GONE);
		layfields.addView(layPrecioTarifa);
		layfields.addView(createField("lote"));		
		layfields.addView(createField("descripcion"));
		layfields.addView(createField("descripcionpublica"));
		layfields.addView(createField("iva"));		
		layfields.addView(createField("recargoequivalencia"));
		layfields.addView(createField("descuento"));
		// Lot listeners are attached only when editing, so a view-only panel never opens the lot
		// overlay.
		if (!isView()){
			findField("lote").setOnLongClickListener(this);
			findField("lote").setOnFocusChangeListener(this);			
		}		
	}

	@Override
	protected Entity newEntity() {
		LineaFactura lineaFactura = (LineaFactura) super.newEntity();
		Bundle extras = getIntent().getExtras();
		if (extras!=null && extras.getString("master") != null){
			String master = extras.getString("master");
			if (master.startsWith("factura")){
				// The invoice id is the text after the last '|', e.g. "factura|42" gives 42. A
				// non-numeric tail makes Integer.valueOf throw NumberFormatException.
				int pos = master.lastIndexOf('|');
				Integer idFactura = Integer.valueOf(master.substring(pos+1));
				Factura factura = (Factura) getWorkspace().getEntity("factura", idFactura);
				if (factura != null){
					lineaFactura.setFactura(factura);
					// Only the first line of an invoice is pre-filled. It takes the article of the
					// order's machine, and its quantity is the final reading minus the initial
					// one, e.g. 1350 - 1200 = 150.
					if (factura.getLineaFacturas().size()==0){
						Pedido pedido = factura.getPedido();
						if (pedido != null && pedido.getMaquina() != null && pedido.getMaquina().getArticulo() != null){
							Articulo articulo = pedido.getMaquina().getArticulo();
							lineaFactura.setArticulo(articulo);							
							lineaFactura.setCantidad(new Double(factura.getLecturaFinal()-factura.getLecturaInicial()));
							actualizarLineaFactura(lineaFactura,articulo);
						}						
					}
				} else {
					mostrarMensaje("No encuentro la entidad " + extras.getString("master"));
				}
			}
		}
		return lineaFactura;
	}

	/**
	 * Traslada la información introducida en el formulario a la entidad.
	 */
	@Override
	public void saveEntity() {
		LineaFactura lineaFactura = (LineaFactura) getSelectedEntity();
		lineaFactura.setCantidad(parseStringToDouble(((EditText) findField("cantidad")).getText().toString()));
		lineaFactura.setPrecio(parseStringToDouble(((EditText) findField("precio")).getText().toString()));
		lineaFactura.setLote(((EditText) findField("lote")).getText().toString());
		lineaFactura.setDescripcion(((EditText) findField("descripcion")).getText().toString());		
		lineaFactura.setDescripcionPublica(((EditText) findField("descripcionpublica")).getText().toString());
		lineaFactura.setDescuento(parseStringToDouble(((EditText) findField("descuento")).getText().toString()));		
		lineaFactura.setIva(parseStringToDouble(((EditText) findField("iva")).getText().toString()));
		lineaFactura.setRecargoEquivalencia(parseStringToDouble(((EditText) findField("recargoequivalencia")).getText().toString()));		
		String codigo = ((AutoCompleteTextView) findField("articulo")).getText().toString();		
		Articulo articulo = lineaFactura.getArticulo(); 
		// && binds tighter than ||. The article is looked up again when a code is typed and no
		// article is set yet, or when the typed code differs from the current article's code. An
		// unchanged code keeps the price and descriptions typed in the form.
		if (codigo.length()>0 && articulo == null || articulo != null && !articulo.getCodigo().equals(codigo)){			
			lineaFactura.setArticulo(codigo);
			// If no article matches the code, this stays null and the typed values are kept.
			// Otherwise actualizarLineaFactura overwrites the price, descriptions, VAT and
			// surcharge just read from the form.
			articulo = lineaFactura.getArticulo(); 
			if (articulo != null) {
				actualizarLineaFactura(lineaFactura,articulo);
			}
		}
	}

	private void actualizarLineaFactura(LineaFactura lineaFactura, Articulo articulo) {
		// The quantity is unboxed here, so it must be non-null. A weightless article with zero
		// quantity gets a quantity of 1.
		if (articulo.getPeso().doubleValue() == 0 && lineaFactura.getCantidad() == 0){
			lineaFactura.setCantidad(new Double(1));
		}		
		// The article's base price is set first. It is replaced below only when the invoice's
		// customer has its own price that is non-null and non-zero.
		lineaFactura.setPrecio(articulo.getPrecio());
		lineaFactura.setDescripcion(articulo.getDescripcion());
		lineaFactura.setDescripcionPublica(articulo.getDescripcionPublica());
		lineaFactura.setIva(articulo.getIva());
		lineaFactura.setRecargoEquivalencia(articulo.getRecargoEquivalencia());
		Factura factura = lineaFactura.getFactura(); 
		if (factura != null && factura.getCliente() != null){
			Double precio = articulo.getPrecio(factura.getCliente());
			if (precio != null && precio != 0){
				lineaFactura.setPrecio(precio);
				// alerta si el precio asignado al cliente es diferente al de la tarifa
				if (articulo.tienePrecioTarifaDiferente(factura.getCliente())){
					AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle("ATENCIÓN !!!")
						.setMessage("LA TARIFA DE ESTE ARTÍCULO HA SUBIDO : PRECIO ACTUAL : " 
								+ StringFormater.format(articulo.getPrecio(),"##,###.##")
								+ ", PRECIO ANTERIOR : " + StringFormater.format(precio,"##,###.##")  
								+ ", DIFERENCIA : "+ StringFormater.format(precio.doubleValue()-articulo.getPrecio().doubleValue(),"##,###.##")
								+ ". A ESTE CLIENTE NO LES ESTAS FACTURANDO A PRECIO DE TARIFA.")
						.setCancelable(false)
						.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
							   @Override
							   public void onClick(DialogInterface dialog, int whichButton) {
								   dialog.dismiss();
							   }
						});
					// The title view is looked up by its platform id name only after show(), once
					// the dialog's layout exists, so its text can be turned red.
					AlertDialog alert = builder.show();		    
					int textViewId = alert.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
					TextView tv = (TextView) alert.findViewById(textViewId);
					tv.setTextColor(Color.RED);
				}
			}			
		}		
	}

	/**
	 * Valida la existencia de datos necesarios y persiste los datos en la base de datos.
	 */
	@Override
	public void store() throws PersistenceException {
		LineaFactura lineaFactura = (LineaFactura) getSelectedEntity();				
		// Checks run in this order: an article, then a non-zero quantity, then, when
		// needCodigosBarra holds, a non-empty lot that belongs to the article.
		if (lineaFactura.getArticulo()==null)
			throw new PersistenceException("Debe introducir artículo");
		if (lineaFactura.getCantidad().doubleValue()==0) 
			throw new PersistenceException("Debe introducir cantidad"); 
		if (lineaFactura.needCodigosBarra() && lineaFactura.getLote().length()==0)
			throw new PersistenceException("Debe introducir lote");
		if (lineaFactura.needCodigosBarra() && !lineaFactura.getArticulo().tieneLote(lineaFactura.getLote()))
			throw new PersistenceException("Lote erróneo");			
		Factura factura = lineaFactura.getFactura();
		// Read before super.store(), since after storing, the line list may already include this
		// line. A line without invoice is never the first.
		boolean primera = factura != null && factura.getLineaFacturas().size() == 0;
		super.store();
		// Si es la primera línea y corresponde al artículo de la máquina del pedido,
		// se añaden también las líneas del pedido cuyos artículos no tienen peso
		if (factura != null){
			// Order lines are copied only for the invoice's first line and only when that line's
			// article equals the machine's article. Each order line with a weightless article
			// becomes a new invoice line with the order's quantity, filled by
			// actualizarLineaFactura (which may show the price alert for each one) and stored
			// straight through the workspace. recalculate runs after every line is stored, so the
			// totals include the copied lines.
			Pedido pedido = factura.getPedido();
			if (primera && pedido != null && pedido.getMaquina() != null && EntityUtils.equals(pedido.getMaquina().getArticulo(),lineaFactura.getArticulo())){
				for (Entity pedidoLinea :  pedido.getLineaPedidos()){
					Articulo articulo = ((LineaPedido) pedidoLinea).getArticulo();
					if (articulo!=null && articulo.getPeso().doubleValue()==0){
						LineaFactura lf = (LineaFactura) getWorkspace().newEntity("lineafactura");
						lf.setFactura(factura);
						lf.setArticulo(articulo);
						lf.setCantidad(((LineaPedido) pedidoLinea).getCantidad());
						actualizarLineaFactura(lf,articulo);
						getWorkspace().store(getEntityMapping(), lf);
					}
				}
			}
			// Recalculamos factura
			factura.recalculate();
		}
	}

	@Override
	protected void loadValues() {
		// The numeric values are converted with toString, so they must be non-null.
		LineaFactura lineaFactura = (LineaFactura) getSelectedEntity();		
        ((EditText) findField("cantidad")).setText(lineaFactura.getCantidad().toString());
        ((EditText) findField("precio")).setText(lineaFactura.getPrecio().toString());
        ((EditText) findField("lote")).setText(lineaFactura.getLote());
        ((EditText) findField("descripcion")).setText(lineaFactura.getDescripcion());
        ((EditText) findField("descripcionpublica")).setText(lineaFactura.getDescripcionPublica());
        ((EditText) findField("descuento")).setText(lineaFactura.getDescuento().toString());
        ((EditText) findField("iva")).setText(lineaFactura.getIva().toString());
        ((EditText) findField("recargoequivalencia")).setText(lineaFactura.getRecargoEquivalencia().toString());
        // The article code goes into the autocomplete and its description into the
        // articulo_description label. Both are cleared when there is no article.
        if (lineaFactura.getArticulo() != null){
        	((AutoCompleteTextView) findField("articulo")).setText(lineaFactura.getArticulo().getCodigo());
        	((TextView) findField("articulo_description")).setText(lineaFactura.getArticulo().getDescripcion());        	
        } else {
        	((AutoCompleteTextView) findField("articulo")).setText("");
        	((TextView) findField("articulo_description")).setText("");        	
        }
	}


	@Override
	protected void setupFieldStatus() {
		// The lot is editable only when needCodigosBarra holds. Descriptions, VAT and surcharge
		// are always read-only because actualizarLineaFactura fills them from the article.
		super.setupFieldStatus();
		LineaFactura lineaFactura = (LineaFactura)getSelectedEntity();
		findField("lote").setEnabled(lineaFactura.needCodigosBarra());
		findField("lote").setFocusable(lineaFactura.needCodigosBarra());
		findField("lote").setFocusableInTouchMode(lineaFactura.needCodigosBarra());
		findField("descripcion").setEnabled(false);		
		findField("descripcion").setFocusable(false);
		findField("descripcion").setFocusableInTouchMode(false);
		findField("descripcionpublica").setEnabled(false);		
		findField("descripcionpublica").setFocusable(false);
		findField("descripcionpublica").setFocusableInTouchMode(false);		
		findField("iva").setEnabled(false);
		findField("iva").setFocusable(false);
		findField("iva").setFocusableInTouchMode(false);
		findField("recargoequivalencia").setEnabled(false);
		findField("recargoequivalencia").setFocusable(false);
		findField("recargoequivalencia").setFocusableInTouchMode(false);
	}
	
	@Override
	protected void setupComponents() {
		super.setupComponents();
		LineaFactura lineaFactura = (LineaFactura)getSelectedEntity();
		// In view mode both fields are locked. When editing, the price is locked for lines with a
		// fixed sale price.
		if (this.isView()){
			findField("lote").setEnabled(false);			
			findField("precio").setEnabled(false);			
		} else {
			findField("lote").setEnabled(lineaFactura.needCodigosBarra());
			findField("precio").setEnabled(!lineaFactura.isPrecioFijoVenta());
		}
	}

	protected SimpleAdapter getArticulosAdapter(){
		if (articulosAdapter==null){
			// Each row maps the article code to rowid, then the two descriptions and the price to
			// the next three grid cells.
			String[] from = new String[] { "rowid", "col_1", "col_2", "col_3" };
			int[] to = new int[] { R.id.grid_item1, R.id.grid_item2, R.id.grid_item3, R.id.grid_item4 };
			List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
			for (Entity entity : getArticulos()) {
				Articulo articulo = (Articulo) entity;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("rowid", articulo.getCodigo());
				map.put("col_1", articulo.getDescripcion());
				map.put("col_2", articulo.getDescripcionPublica());
				map.put("col_3", articulo.getPrecio().toString());
				fillMaps.add(map);
			}
			articulosAdapter = new SimpleAdapter(this, fillMaps,
					R.layout.picklist_articulo_row, from, to);
		}
		return articulosAdapter;
	}
	
	protected SimpleAdapter getLotesAdapter(){
		if (lotesAdapter == null) {
			String[] from = new String[] { "rowid"};
			// A single column showing the lot code.
			int[] to = new int[] { R.id.grid_item1 };
			List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
			for (Entity entity : getLotes()) {
				Lote lote = (Lote) entity;
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("rowid", lote.getLote());
				fillMaps.add(map);				
			}
			lotesAdapter = new SimpleAdapter(this, fillMaps, R.layout.picklist_lote_row, from, to);
		}
		return lotesAdapter;
	}
	
	protected List<Entity> getArticulos(){
		return getWorkspace().getEntities("articulo", null,"codigo");
	}

	protected List<Entity> getLotes(){
		// Returns an empty list, never null, when there is no line, no article or no lots.
		List<Entity> lotes = new ArrayList<Entity>();
		LineaFactura lineaFactura = (LineaFactura) getSelectedEntity();
		if (lineaFactura != null && lineaFactura.getArticulo()!=null && !lineaFactura.getArticulo().getLotes().isEmpty()){
			lotes = lineaFactura.getArticulo().getLotes();
		}
		return lotes;
	}

	@Override		
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("lineafactura");
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returning false leaves the long click unconsumed.
		if (!getLotes().isEmpty()){
			Toast.makeText(this, "Seleccionar lote", Toast.LENGTH_LONG).show();
			seleccionarLote();
		}
		return false;
	}

	/**
	 * Each call replaces the list in the overlay with a new one. The item click removes it again.
	 */
	protected void seleccionarLote() {
		setDivVisible(true);
		// The previous list is removed first, so the overlay holds at most one list.
		getLayoutDiv().removeView(lv);
		lv = new ListView(this);
		lv.setAdapter(getLotesAdapter());
		getLayoutDiv().addView(lv, android.widget.LinearLayout.LayoutParams.FILL_PARENT,android.widget.LinearLayout.LayoutParams.FILL_PARENT);
		lv.setOnItemClickListener(this);		
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int which, long id) {
		// The row position indexes getLotes() directly, so it relies on the adapter rows being in
		// the same order as that list.
		getLayoutDiv().removeView(lv);
		setDivVisible(false);
		((TextView) findField("lote")).setText(((Lote)getLotes().get(which)).getLote());
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The list opens by itself only when the lote field gains focus, lots exist and the field
		// is still empty.
		if (hasFocus && !getLotes().isEmpty() && v.equals(findField("lote")) && ((TextView) findField("lote")).getText().toString().length()==0){
			seleccionarLote();
		}
	}

}
