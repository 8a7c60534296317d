/*
 * Shows every plantilla row as an editable grid of cantidad, lote and precio beside the article
 * code and description. The Enviar button returns RESULT_OK once the lote check passes. The
 * adapter reads the rows from the workspace on each call and saves a field into its row when the
 * field loses focus, using the position kept in the view's tag. The list's scroll state is saved
 * with the instance state and reapplied in onResume after a new adapter is set.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.misc.Plantilla;

import java.util.Iterator;
import java.util.List;

public class PlantillaTablePanel extends Activity implements View.OnClickListener {
	private static final String LIST_STATE = "listState";
	private BaseAdapter adapter;
	/**
	 * Set by onRestoreInstanceState, applied once in onResume and then cleared.
	 */
	private Parcelable listState = null;
	/**
	 * Holds the first cantidad field created. It takes the first focus, and since the field is
	 * never reset, no later row takes focus this way.
	 */
	private EditText firstEditText;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.plantilla_factura);
	    Button btnEnviar = (Button) findViewById(R.id.buttonEnviar);
		btnEnviar.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// If the check fails, the screen stays open and a toast asks for the lote.
		if(view.getId() == R.id.buttonEnviar) {
			if ( comprobarLote() ) {
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "Falta introducir lote", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stops at the first failing row. A row is checked only if its cantidad is not
	 * Entity.NULL_DOUBLE and its lote is not "-", and such a row fails when its lote is empty. A
	 * row whose lote is "-" always passes.
	 */
	private boolean comprobarLote() {
		boolean result = true;
		List<Entity> plantillas = getEntities();
		Iterator<Entity> i = plantillas.iterator();
		while (result && i.hasNext()) {
			Plantilla plantilla = (Plantilla) i.next();
			if ( !plantilla.getCantidad().equals(Entity.NULL_DOUBLE) && !plantilla.getLote().equals(PedidoTablePanel.NO_LOTE) ) {
				result = !(plantilla.getLote().equals(PedidoTablePanel.NO_LOTE) || plantilla.getLote().length() <= 0);
			}
		}
		return result;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs before onResume, which applies the stored state once the adapter exists.
		listState = savedInstanceState.getParcelable(LIST_STATE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the list's scroll position so it survives the activity being rebuilt.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// State must be restored after setAdapter, because the list needs its items before it can
		// apply it. It is cleared afterwards so a later resume does not jump back.
		adapter = configureAdapter();
		getListView().setAdapter(adapter);
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
		}
		listState = null;
		// Lets the EditTexts inside the rows take focus, and asks for the keyboard to be shown.
		getListView().setItemsCanFocus(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	protected Workspace getWorkspace(){
		return Main.getWorkspace();
	}

	private ListView getListView(){
		return (ListView) findViewById(R.id.listview);
	}
	
	protected ArrayAdapter configureAdapter() {
		return new PlantillaArticulosAdapter(this);
	}

	/**
	 * Queries the workspace on every call; the adapter uses it for count, items and saving edits.
	 */
	protected List<Entity> getEntities() {
		return getWorkspace().getEntities("plantilla", null, null);
	}

	protected class PlantillaArticulosAdapter extends ArrayAdapter implements View.OnFocusChangeListener {
		 private Context context;
		
		public PlantillaArticulosAdapter(Context context) {
			
			super(context, R.layout.plantilla_linea_factura_row);
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return getEntities().size();
		}
		
		@Override
		public Object getItem(int position) {
			return getEntities().get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions.
			return Long.valueOf(position);
		}
		
		/**
		 * Inflates a new row on every call and does not reuse convertView. Each editable field
		 * gets its row position as a tag, which onFocusChange reads back.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Plantilla  entity = (Plantilla) getEntities().get(position);
		    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View rowView = inflater.inflate(R.layout.plantilla_linea_factura_row, parent, false);
		    TextView grid_articulo = (TextView) rowView.findViewById(R.id.grid_articulo);
		    EditText grid_cantidad = (EditText) rowView.findViewById(R.id.grid_cantidad);
		    EditText grid_lote = (EditText) rowView.findViewById(R.id.grid_lote);
		    EditText grid_precio = (EditText) rowView.findViewById(R.id.grid_precio);
	        if (firstEditText == null) {
	            firstEditText = grid_cantidad;
	            firstEditText.requestFocus();               
	            firstEditText.requestFocusFromTouch();                  
            }

		    grid_articulo.setText(entity.getCodigo()+" "+entity.getDescripcion());
            grid_cantidad.setText(entity.getCantidad().toString());
            grid_cantidad.setTag(Integer.valueOf(position));
            grid_cantidad.setSelectAllOnFocus(true);
            grid_cantidad.setOnFocusChangeListener(this);
            // A lote of "-" disables the field and gives it no tag or listener, so it is never
            // saved back.
            if ( entity.getLote().equals(PedidoTablePanel.NO_LOTE) ) {
            	grid_lote.setEnabled(false);
            } else {
		    	grid_lote.setText(entity.getLote());
            	grid_lote.setSelectAllOnFocus(true);
            	grid_lote.setTag(Integer.valueOf(position));
            	grid_lote.setOnFocusChangeListener(this);
            }
            grid_precio.setText(entity.getPrecio().toString());
            grid_precio.setSelectAllOnFocus(true);
            grid_precio.setTag(Integer.valueOf(position));
            grid_precio.setOnFocusChangeListener(this);
		    return rowView;
			}
		
		@Override
		public void onFocusChange(View v, boolean focus) {
			// Edits are saved only when a field loses focus. Cantidad and precio that do not parse as
			// a double, an empty field among them, are saved as 0.
			if (!focus) {
				// The tag is the row position set in getView. A position past the current row
				// count is skipped.
				int position = (Integer)v.getTag();
				if (position != -1 && position < getEntities().size()) {
					Plantilla entity = (Plantilla) getEntities().get(position);
					switch (v.getId()) {
					case R.id.grid_cantidad:
						entity.setCantidad(((EditText)v).getText().toString());
						break;
					case R.id.grid_lote:
						entity.setLote(((EditText)v).getText().toString());
						break;
					case R.id.grid_precio:
						entity.setPrecio(((EditText)v).getText().toString());
						break;
	
					default:
						break;
					}
					// Writes the row back into the list returned by this getEntities call.
					getEntities().set(position, entity);			
				}
			}
		}
	}
}
