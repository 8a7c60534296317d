/*
 * Edit form for one repair line (LineaReparacion). configureFields builds the inputs and
 * loadValues fills them from the selected line. saveEntity copies them back; when the article code
 * changed, it refills price, descriptions and taxes from the new article and the client's tariff.
 * store validates the line, persists it and recalculates the parent repair. newEntity attaches new
 * lines to the repair named by the "master" extra, and the article pick list is built once from
 * all articles and cached.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.LineaReparacion;
import info.jalvorix.autoventa.persist.agenda.Reparacion;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LineaReparacionPanel extends EntityPanel {

	/**
	 * Built lazily by getArticulosAdapter and reused afterwards, so articles added later do not
	 * appear while this activity instance lives.
	 */
	private SimpleAdapter articulosAdapter = null;
	
	@Override
	protected void configureFields() {
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.layoutEntityFields);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		layout.addView(createPickListField("articulo", getArticulosAdapter()));
		layout.addView(createField("cantidad"));
		layout.addView(createField("precio"));
		
		// precioTarifa is created like the other fields but hidden with GONE, so it takes no space
		// on the form.
		LinearLayout layPrecioTarifa = createField("precioTarifa");
		layPrecioTarifa.setVisibility(View.GONE);
		layout.addView(layPrecioTarifa);
		
		layout.addView(createField("descripcion"));
		layout.addView(createField("descripcionpublica"));
		layout.addView(createField("iva"));
		layout.addView(createField("recargoequivalencia"));
		layout.addView(createField("descuento"));
	}
	

	@Override
	protected Entity newEntity() {
		LineaReparacion linea = (LineaReparacion) super.newEntity();
		
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString("master") != null)
		{
			String key = extras.getString("master");
			if (key.startsWith("reparacion"))
			{
				// The repair id follows the last '|', so "reparacion|7" links the line to repair
				// 7. An unknown id leaves the line unlinked and shows a message.
				int pos = key.lastIndexOf('|');
	            Integer id = Integer.valueOf(key.substring(pos + 1));
	            Reparacion reparacion = (Reparacion) getWorkspace().getEntity("reparacion", id);
	            if (reparacion != null)
	            	linea.setReparacion(reparacion);
	            else
	            	mostrarMensaje("No encuentro la entidad " + extras.getString("master"));
			}
		}
		
		return linea;
	}

	@Override
	public void saveEntity() 
	{
		LineaReparacion linea = (LineaReparacion)getSelectedEntity();
		// Form values are copied first. The article block below may then overwrite price,
		// descriptions, IVA and recargo. It never touches descuento, and it changes cantidad only
		// when that is zero.
		linea.setCantidad(parseStringToDouble(((EditText)findField("cantidad")).getText().toString()));
		linea.setPrecio(parseStringToDouble(((EditText)findField("precio")).getText().toString()));
		linea.setDescripcion(((EditText)findField("descripcion")).getText().toString());
		linea.setDescripcionPublica(((EditText)findField("descripcionpublica")).getText().toString());
		linea.setDescuento(parseStringToDouble(((EditText)findField("descuento")).getText().toString()));
		linea.setIva(parseStringToDouble(((EditText)findField("iva")).getText().toString()));
		linea.setRecargoEquivalencia(parseStringToDouble(((EditText)findField("recargoequivalencia")).getText().toString()));
		
		String codigoArticulo = ((AutoCompleteTextView)findField("articulo")).getText().toString();
		Articulo articulo = linea.getArticulo(); 
		// The article is reloaded only when a code is typed for a line that has none, or when the
		// typed code differs from the current article's code. Saving again with the same code
		// keeps manual price edits.
		if (((codigoArticulo.length() > 0) && (articulo == null))
				|| (articulo != null && !articulo.getCodigo().equals(codigoArticulo)))
		{
			linea.setArticulo(codigoArticulo);
			articulo = linea.getArticulo();
			if (articulo != null)
			{
				// A zero-weight article with no quantity gets quantity 1. For example, choosing
				// such an article and saving with cantidad 0 stores 1.
				if (articulo.getPeso() == 0.0 && linea.getCantidad() == 0.0)
					linea.setCantidad(1.0);
				
				linea.setPrecio(articulo.getPrecio());
				linea.setDescripcion(articulo.getDescripcion());
				linea.setDescripcionPublica(articulo.getDescripcionPublica());
				linea.setIva(articulo.getIva());
				linea.setRecargoEquivalencia(articulo.getRecargoEquivalencia());
				
				// The client's tariff price replaces the base price only when there is a client
				// and the tariff is non-null and non-zero. A 0.0 tariff keeps the article price.
				if (linea.getReparacion() != null && linea.getReparacion().getCliente() != null)
				{
					Double precioTarifa = articulo.getPrecio(linea.getReparacion().getCliente());
					if (precioTarifa != null && precioTarifa != 0.0)
					{
						linea.setPrecio(precioTarifa);
						
						if (articulo.tienePrecioTarifaDiferente(linea.getReparacion().getCliente()))
						{
							// setCancelable(false) means only Aceptar closes this warning. show()
							// does not block, so saveEntity finishes while the dialog is still
							// open.
							AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this)
												.setTitle("ATENCIÓN !!!")
												.setMessage("LA TARIFA DE ESTE ARTÍCULO HA SUBIDO : PRECIO, PRECIO ANTERIOR, DIFERENCIA. A ESTE CLIENTE NO LES ESTAS PIDIENDO A PRECIO DE TARIFA.")
												.setCancelable(false)
												.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
													}
												});
							Dialog d = dlgAlert.show();
							// The title view is looked up by its platform id name after show(),
							// when the dialog's views exist, so that it can be turned red.
							int textViewId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
							TextView tv = (TextView) d.findViewById(textViewId);
							tv.setTextColor(Color.RED);
						}
					}
				}
			}
		}
	}
	
	@Override
	public void store() throws PersistenceException 
	{
		LineaReparacion linea = (LineaReparacion)getSelectedEntity();
		// Validation runs before super.store, so a line with no article or a zero quantity is
		// never persisted. The messages reach the caller as PersistenceException.
		if (linea.getArticulo() == null)
			throw new PersistenceException("Debe introducir artículo");
		
		if (linea.getCantidad() == 0.0)
			throw new PersistenceException("Debe introducir cantidad");
			
		super.store();
		// The recalculation runs after the line is stored, so the repair's totals take in the new
		// or changed values.
		if (linea.getReparacion() != null)
			linea.getReparacion().recalculate();
	}
	
	@Override
	protected void loadValues() 
	{
		LineaReparacion linea = (LineaReparacion)getSelectedEntity();
		((EditText)findField("cantidad")).setText(linea.getCantidad().toString());
		((EditText)findField("precio")).setText(linea.getPrecio().toString());
		((EditText)findField("descripcion")).setText(linea.getDescripcion());
		((EditText)findField("descripcionpublica")).setText(linea.getDescripcionPublica());
		((EditText)findField("descuento")).setText(linea.getDescuento().toString());
		((EditText)findField("iva")).setText(linea.getIva().toString());
		((EditText)findField("recargoequivalencia")).setText(linea.getRecargoEquivalencia().toString());
		// The code goes into the pick list and the description into the companion
		// articulo_description view. Both are cleared when the line has no article.
		if (linea.getArticulo() != null)
		{
			((AutoCompleteTextView)findField("articulo")).setText(linea.getArticulo().getCodigo());
			((TextView)findField("articulo_description")).setText(linea.getArticulo().getDescripcion());
		}
		else
		{
			((AutoCompleteTextView)findField("articulo")).setText("");
			((TextView)findField("articulo_description")).setText("");
		}
	}

	@Override
	protected void setupFieldStatus() 
	{
		super.setupFieldStatus();
		// Description, IVA and recargo are read-only because saveEntity takes them from the chosen
		// article. The public description stays editable.
		findField("descripcion").setEnabled(false);
		findField("descripcion").setFocusable(false);
		findField("descripcion").setFocusableInTouchMode(false);
		findField("descripcionpublica").setEnabled(true);
		findField("descripcionpublica").setFocusable(true);
		findField("descripcionpublica").setFocusableInTouchMode(true);
		findField("iva").setEnabled(false);
		findField("iva").setFocusable(false);
		findField("iva").setFocusableInTouchMode(false);
		findField("recargoequivalencia").setEnabled(false);
		findField("recargoequivalencia").setFocusable(false);
		findField("recargoequivalencia").setFocusableInTouchMode(false);
	}
	
	protected SimpleAdapter getArticulosAdapter()
    {
    	if (articulosAdapter == null)
    	{
	    	// The keys map in order onto the four grid views of picklist_articulo_row: code,
	    	// description, public description and price text.
	    	String[] from = new String[]{"rowid", "col_1", "col_2", "col_3"};
	    	int[] to = new int[]{R.id.grid_item1, R.id.grid_item2, R.id.grid_item3, R.id.grid_item4};
	    	
	    	List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
	    	Iterator<Entity> it = getArticulos().iterator();
	    	while (it.hasNext())
	    	{
	    		Articulo articulo = (Articulo)it.next();
	    		HashMap<String, String> map = new HashMap<String, String>(); // value and column name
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
	
	protected List<Entity> getArticulos()
	{
		return getWorkspace().getEntities("articulo", null, "codigo");
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("lineareparacion");
	}
}
