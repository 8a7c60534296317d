/*
 * Shows a scrolling list of one kind of persisted entity, with a text search, a button for a new
 * entity, deletion of the rows ticked by checkbox, and row taps that open view or edit activities.
 * onCreate reads the intent extras to pick the layout, the fixed base filter and the read-only
 * mode, then shows or hides the buttons. onStart installs the header and the item listeners, and
 * onResume builds a fresh adapter and restores the scroll position. Each adapter call queries the
 * workspace again through getEntities, using the base filter and the search filter joined with
 * AND. Ticked rows are held in entitiesSelected as entity ids and stay selected across redraws.
 */
package info.jalvorix.autoventa.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import info.jalvorix.autoventa.AutoventaApplication;
import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.Workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the mapping, the adapter and the two target activities. If the edit or view
 * activity class is null, onStart installs no long-press or tap listener for it.
 */
public abstract class EntityTablePanel extends Activity implements View.OnClickListener {
	private static final String LIST_STATE = "listState";
	/**
	 * Pixels per unit of a property's size when a column's minimum width is set. For example, a
	 * size of 10 gives 80 px.
	 */
	protected static final int UNITS_FIELD = 8;
	/**
	 * Side length in pixels of each row's selection checkbox. The larger value is used when
	 * highResolution() is true.
	 */
	protected static final int FIELD_HEIGHT = 110;
	protected static final int FIELD_HEIGHT_HIGHT = 160;
	
	/**
	 * Holds the list's scroll state from onRestoreInstanceState until onResume can apply it to the
	 * new adapter.
	 */
	private Parcelable listState = null;
	/**
	 * The base filter comes from the intent's "filter" extra and never changes. The filter below
	 * holds the current search clause.
	 */
	private String baseFilter = null;
	private String filter = null;
	private String order = null;
	private boolean readOnly = false;
	/**
	 * Ids of the ticked entities, created on the first tick. It stays null until then, and it
	 * holds no duplicates.
	 */
	private List<Integer> entitiesSelected = null;
	
	/**
	 * Replaced in every onResume, so it is null until the first onResume. Code that calls
	 * notifyDataSetChanged needs it set.
	 */
	private BaseAdapter adapter;
	
	protected abstract EntityMapping getEntityMapping();
	protected abstract Class<?> getEditEntityActivityClass();
	protected abstract BaseAdapter configureAdapter();
	protected abstract Class<?> getViewEntityActivityClass();	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A true "ocultarCabecera" extra picks the layout without the title bar. This is also what
		// onBackPressed checks.
		if (getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("ocultarCabecera")) {
			setContentView(R.layout.simpleentitytablepanel);			
		}
		else {
			setContentView(R.layout.entitytablepanel);
			((TextView)findViewById(R.id.txtEntityTablePanelTitle)).setText(getEntityMapping().getPlural());		
		}
		if (getIntent().getExtras()!=null){
			if (getIntent().getExtras().getString("filter")!=null)
				baseFilter = getIntent().getExtras().getString("filter");
			// getBoolean returns false when the extra is absent, so the panel is editable by
			// default.
			readOnly = getIntent().getExtras().getBoolean("readOnly");
		}
		Button btnSearch = (Button)findViewById(R.id.btnSearch);
		Button btnNew = (Button)findViewById(R.id.btnNew);
		Button btnDelete = (Button)findViewById(R.id.btnDelete);
		Button btnAddMultiple = (Button)findViewById(R.id.btnAddMultiple);
		Button btnMenu = (Button)findViewById(R.id.btnMenu);
		// Read-only mode hides all four editing buttons. The search button below depends only on
		// getColumnsApplyQuery.
		if (readOnly) {
			ocultarBoton(btnNew);
			ocultarBoton(btnDelete);
			ocultarBoton(btnAddMultiple);	
			ocultarBoton(btnMenu);
		}
		else {
			btnNew.setOnClickListener(this);	
			btnDelete.setOnClickListener(this);
			if (isAddMultiple()) {
				btnAddMultiple.setOnClickListener(this);
			}
			else {
				ocultarBoton(btnAddMultiple);
			}
			if (isMenu()) {
				btnMenu.setOnClickListener(this);
			}
			else {
				ocultarBoton(btnMenu);
			}
		}
		// Search is offered only when the subclass names columns to search in.
		if (getColumnsApplyQuery()!=null) {
			btnSearch.setOnClickListener(this);		
		}
		else {
			ocultarBoton(btnSearch);
		}	
		getListView().setClickable(true);		
		getListView().setFastScrollEnabled(true);		
		
		// Applies a search query if the activity was started by a search intent.
		handleIntent(getIntent());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The header is rebuilt on every onStart. Clearing the title layout first keeps a header
		// from being added twice when the user returns to this screen.
		View header = createHeader();
		if (header!=null) {
			LinearLayout lytTitle = (LinearLayout)findViewById(R.id.listViewTitle);
			lytTitle.removeAllViews();
			lytTitle.addView(header, 0);
		}
		if (!readOnly && getEditEntityActivityClass()!=null) {
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) {
					// The id here equals the position, because getItemId returns the position, so
					// it indexes a freshly queried list in the same order.
					Entity entity = getEntities().get(Long.valueOf(id).intValue());		        	
		        	if (updateEntity(entity)) {
		            	Intent i = new Intent();
		                i.setClass(EntityTablePanel.this, getEditEntityActivityClass());
		                // The edit activity gets the entity id; newEntityIntent sends -1 instead.
		                i.putExtra("entity", entity.getId());
		                configureIntent(i);
		    	        startActivityForResult(i, 1);
		    	        adapter.notifyDataSetChanged();
		        	}
		        	else {
		        		mostrarMensaje("No se puede modificar "+getEntityMapping().getName());
		        	}
					return true;
				}
			});
		}
		else {
			// Without the edit activity, or in read-only mode, the New button is hidden as well.
			ocultarBoton((Button)findViewById(R.id.btnNew));
		}
		if (getViewEntityActivityClass()!=null) {
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			               	Intent i = new Intent();
			                i.setClass(EntityTablePanel.this, getViewEntityActivityClass());
			                i.putExtra("entity", getEntities().get(Long.valueOf(id).intValue()).getId());
			                // The viewer is always opened read-only, whatever this panel's mode
			                // is.
			                i.putExtra("readOnly", Boolean.TRUE);
			                configureIntent(i);
			    	        startActivityForResult(i, 1);
			    	        adapter.notifyDataSetChanged();
				}
			});
		}
    }
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applying the state is deferred because the adapter is only set in onResume.
		listState = savedInstanceState.getParcelable(LIST_STATE); 
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter on each resume makes changes made in child activities show up. The saved
		// scroll position is applied once and then dropped.
		adapter = configureAdapter();
		getListView().setAdapter(adapter);
		if (listState!=null)
			getListView().onRestoreInstanceState(listState);
		listState = null;
	}
	
	@Override
	public void onBackPressed () {
		// When the panel runs embedded without its header inside a parent activity, the back key
		// goes to the parent.
		if (getParent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("ocultarCabecera"))
			getParent().onBackPressed();
		else 
			super.onBackPressed();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable(LIST_STATE, listState);
	}
	
	private ListView getListView() {
		return (ListView)findViewById(R.id.listview);
	}
	
	/**
	 * Shrinking the button to 0x0 lets RelativeLayout siblings close the gap, which INVISIBLE
	 * alone does not do. The button's layout params must be RelativeLayout params, or the cast
	 * throws.
	 */
	protected void ocultarBoton(Button btn) {
		btn.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn.getLayoutParams();
		params.width = 0;
		params.height = 0;
		btn.setLayoutParams(params);
	}
	
	/**
	 * Undoes ocultarBoton by restoring visibility and wrap-content size.
	 */
	protected void visualizarBoton(Button btn) {
		btn.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)btn.getLayoutParams();
		params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		btn.setLayoutParams(params);
	}
	
	/**
	 * These hooks let subclasses veto an add, edit or delete. By default they only block changes
	 * in read-only mode.
	 */
	protected boolean addEntity() {
		return !readOnly;
	}
	
	protected boolean updateEntity(Entity entity) {
		return !readOnly;
	}
	
	protected boolean removeEntity(Entity entity) {
		return !readOnly;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			onSearchRequested();
			break;
		case R.id.btnNew:
			newEntityIntent();
			break;
		case R.id.btnDelete:
			// The confirmation is shown even when nothing is ticked. In that case only the
			// transaction steps run.
			deleteRows().show();
			break;
		default:
			break;
		}
	}	
	
	protected Map<String,?> getExtras() {
		return null;
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent makes later getIntent calls, such as in configureIntent, see
        // the new extras.
        setIntent(intent);
        handleIntent(intent);
    }
	
	/**
	 * Passes the "master" and "subtitle" extras on to child activities, so a detail list keeps its
	 * context.
	 */
	protected void configureIntent(Intent i) {
		if (getIntent().getExtras()!=null) {
			if (getIntent().getExtras().getString("master")!=null)
				i.putExtra("master", getIntent().getExtras().getString("master"));
			if (getIntent().getExtras().getString("subtitle")!=null)
				i.putExtra("subtitle", getIntent().getExtras().getString("subtitle"));
		}
	}
	
	@Override
    public boolean onSearchRequested() {
		if (getColumnsApplyQuery()!=null) {
			StringBuffer buf = new StringBuffer();
			String[] columns = getColumnsApplyQuery();
			for (int i=0; i<getColumnsApplyQuery().length; i++) {
				if (buf.length()>0)
					buf.append((i==(columns.length-1)) ? " y " : ", ");
				buf.append(columns[i]);
			}
		}
		else
			mostrarMensaje("No está habilitada la búsqueda");
		// Calls the system search dialog only when search columns exist. Otherwise it returns
		// false after showing the message.
		return (getColumnsApplyQuery()!=null) ? super.onSearchRequested() : false;
    }
	
	private void handleIntent(Intent intent) {
        // Only ACTION_SEARCH intents change the filter; any other intent leaves the current search
        // in place.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            applyQuery(query);
        }
    }
	
	/**
	 * The query must not be null. The clause ORs one LIKE per column, so columns
	 * {"nombre","codigo"} and query "ab" give nombre like '%ab%' or codigo like '%ab%'. An empty
	 * query clears the search. The list is not notified here; the adapter rebuilt in onResume
	 * picks the filter up.
	 */
	protected void applyQuery(String query) {
		if (query.length()!=0) {
			StringBuffer buf = new StringBuffer();
			String[] columns = getColumnsApplyQuery();
			// quotes are doubled so the text stays inside the SQL literal
			String escaped = query.replace("'", "''");
			for (int i=0; i<columns.length; i++) {
				if (buf.length()>0)
					buf.append(" or ");
				buf.append(columns[i]+" like '%"+escaped+"%'");
			}
			filter = buf.toString();
		}
		else
			filter = null;		
	}
	
	/**
	 * Refreshes the list at once, so it needs the adapter that onResume sets.
	 */
	protected void setFilter(String filter) {
		this.filter = filter;
		adapter.notifyDataSetChanged();
	}
	
	protected String[] getColumnsApplyQuery() {
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==RESULT_OK && requestCode==1) {
			Log.i("Vuelta", ""+resultCode);
		}
	}
	
	/**
	 * Each part is wrapped in parentheses so the search's OR terms stay grouped. For example, base
	 * "a=1" and search "x like '%b%' or y like '%b%'" give "(a=1) and (x like '%b%' or y like
	 * '%b%')". It returns null when neither part is set.
	 */
	protected String getFilter() {
		StringBuffer buf = new StringBuffer();
		if (baseFilter!=null)
			buf.append("("+baseFilter+")");
		if (filter!=null) {
			if (buf.length()>0)
				buf.append(" and ");
			buf.append("("+filter+")");
		}
		return (buf.length()>0) ? buf.toString() : null;
	}
	
	private String getOrder() {
		return (order!=null) ? order : getDefaultOrder();
	}
	
	protected String getDefaultOrder() {
		return getEntityMapping().getDefaultOrder();
	}
	
	protected View createHeader() {
		return null;
	}
	
    /**
     * Runs a new workspace query on every call. The adapter calls it for each count, item and row.
     */
    protected List<Entity> getEntities() {
    	return getWorkspace().getEntities(getEntityMapping().getEntityName(), getFilter(), getOrder());
    }
    
    protected void setSelectedEntity(Integer id) {
    	if (entitiesSelected==null) {
    		entitiesSelected = new ArrayList<Integer>();
    	}
    	// A linear search keeps the list free of duplicates.
    	if (entitiesSelected.indexOf(id)==-1)
    		entitiesSelected.add(id);
    }
    
    protected void removeSelectedEntity(Integer id) {
    	if (entitiesSelected!=null && entitiesSelected.indexOf(id)!=-1)
    		entitiesSelected.remove(id);
    }
    
    protected boolean isSelectedEntity(Integer id) {
    	return (entitiesSelected!=null && entitiesSelected.indexOf(id)!=-1);
    }
    
    /**
     * Returns the live list, or null if nothing has been ticked yet.
     */
    protected List<Integer> getSelectedEntities() {
    	return entitiesSelected;
    }
    
    
    protected void mostrarMensaje(String mensaje) {
		Main.mostrarMensaje(this, mensaje);
	}
	
    protected void newEntityIntent() {
    	if (addEntity()) {
	    	Intent i = new Intent();
	        i.setClass(EntityTablePanel.this, getEditEntityActivityClass());
	        // An id of -1 tells the edit activity to create a new entity.
	        i.putExtra("entity", -1);
	        configureIntent(i);
	        startActivityForResult(i, 1);
    	}
	}
    
    private AlertDialog.Builder deleteRows() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.create();
		// Not cancelable, so the user must answer Si or No.
		alert.setCancelable(false);
		alert.setTitle("Atención");
        alert.setMessage("Borrar "+getEntityMapping().getPlural());
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        	}
        });
        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
            	  try {
	            	  // A transaction is opened and committed here only if none is active already;
	            	  // otherwise the deletes join the caller's transaction. preDelete runs only
	            	  // in the first case.
	            	  boolean cerrarTransaccion = !getWorkspace().isTransactionActive(); 
	            	  if (cerrarTransaccion) {
	            		  preDelete();
	            		  getWorkspace().beginTransaction();
	            	  }
	            	  if (entitiesSelected!=null) {
		            	  // A copy is walked, so deleted ids can leave the selection.
		            	  for (Integer id : new ArrayList<Integer>(entitiesSelected)) {
			            	  Entity entity = getWorkspace().getEntity(getEntityMapping().getEntityName(), id);
			            	  // An entity the subclass refuses to delete stays ticked.
			            	  if (removeEntity(entity)) {
				            	  getWorkspace().delete(getEntityMapping(), entity);
				            	  entitiesSelected.remove(id);
				            	  postDelete();
			            	  }
			              }
	            	  }
	            	  if (cerrarTransaccion)
	            		  getWorkspace().commit();
            	  }
            	catch (PersistenceException exc) {
            		// Rollback runs whether or not this dialog opened the transaction.
            		getWorkspace().rollback();
            		mostrarMensaje("Error al borrar : "+exc.getMessage());
            	}
              	// The list is refreshed after a success or a failure.
              	adapter.notifyDataSetChanged();
              }
        });
        return alert;
	}
    
    protected void preDelete() {
    }
    
    protected void postDelete() {
    }
    
    protected Workspace getWorkspace() {
    	return Main.getWorkspace();
    }
    
    protected boolean isAddMultiple() {
    	return false;
    }
    
    protected boolean isMenu() {
    	return false;
    }
    
    protected boolean highResolution() {
    	return ((AutoventaApplication)getApplicationContext()).highResolution();
    }

    /**
     * Header row of column titles, which starts with a blank 30-px column. Subclasses add one
     * title per shown property.
     */
    protected class EntityHeader extends LinearLayout {

    	public EntityHeader(Context context) {
    		super(context);
    		setOrientation(LinearLayout.HORIZONTAL);
    		addColumn("", 30, Gravity.LEFT);
    	}

    	protected View addColumn(String idProperty) {
    		Property property = getEntityMapping().getProperty(idProperty);
    		// Width is size times UNITS_FIELD, so a size of 6 gives 48 px. Integer and Double
    		// properties are right-aligned; all others are left-aligned.
    		return addColumn(property.getFieldName(), property.getSize()*UNITS_FIELD,
    				!property.getDataType().equals(Integer.class) && !property.getDataType().equals(Double.class) ? Gravity.LEFT : Gravity.RIGHT);
    	}

    	protected View addColumn(final String title, final int width, final int orientation) {
    		TextView view = new TextView(getContext());
    		view.setPadding(1, 0, 1, 0);
    		view.setText(title);
    		view.setTextColor(Color.BLACK);
    		view.setBackgroundColor(Color.WHITE);
			view.setMinWidth(width);
			view.setGravity(orientation);
			if (highResolution())
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addView(view, params);
			return view;
    	}
    	
    }
    
    /**
     * Each row is a selection checkbox followed by a vertical stack of horizontal lines.
     * createTextView and createImageView append to the current line, and newLine starts the next
     * one. Subclasses build their cells in initialize.
     */
    protected abstract class EntityRow extends LinearLayout {
		private Context context;  
		private LinearLayout parent;
        private LinearLayout child; 
        private CheckBox chkSelection;
	
        public EntityRow(Context context, Entity entity, int position) {
    	    super(context);
    	    this.context = context;
    	    setOrientation(LinearLayout.HORIZONTAL);
    	    setClickable(false);
			setFocusable(false);
			chkSelection = new CheckBox(getContext());
			chkSelection.setFocusable(false);
			chkSelection.setId(position);
			chkSelection.setMinWidth(EntityTablePanel.this.highResolution() ? FIELD_HEIGHT_HIGHT : FIELD_HEIGHT);
			chkSelection.setMinHeight(EntityTablePanel.this.highResolution() ? FIELD_HEIGHT_HIGHT : FIELD_HEIGHT);
			chkSelection.setHeight(EntityTablePanel.this.highResolution() ? FIELD_HEIGHT_HIGHT : FIELD_HEIGHT);
			// The tag carries the entity id for the checkbox listener, so one listener serves
			// whatever entity the row shows.
			chkSelection.setTag(entity.getId());
			chkSelection.setChecked(isSelectedEntity(entity.getId()));
			LayoutParams params = new LayoutParams(EntityTablePanel.this.highResolution() ? FIELD_HEIGHT_HIGHT : FIELD_HEIGHT, 
					EntityTablePanel.this.highResolution() ? FIELD_HEIGHT_HIGHT : FIELD_HEIGHT);
			addView(chkSelection, params);
			// The listener is attached after the first setChecked, so the initial tick does not
			// change the selection.
			chkSelection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Integer id = (Integer)buttonView.getTag();
					if (isChecked) 
						setSelectedEntity(id);
					else {
						removeSelectedEntity(id);
					}
				}
			});
			parent = new LinearLayout(context);
			parent.setOrientation(LinearLayout.VERTICAL);
			parent.setFocusable(false);
			parent.setClickable(false);
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			addView(parent, params);
			// A first line must exist before initialize, because the create methods add to it.
			newLine();
			initialize(entity, position);
			setEntity(entity);
		}
		
		protected TextView createTextView(String idProperty) {
			Property property = getEntityMapping().getProperty(idProperty);
			TextView textView = new TextView(context);
			textView.setClickable(false);
			textView.setFocusable(false);
			textView.setPadding(2, 0, 2, 0);
			textView.setMinWidth(property.getSize()*(EntityTablePanel.UNITS_FIELD));
			// Numbers are right-aligned, the same as in EntityHeader.addColumn, so cells line up
			// under their titles.
			textView.setGravity(!property.getDataType().equals(Integer.class) && !property.getDataType().equals(Double.class) ? Gravity.LEFT : Gravity.RIGHT);
			if (EntityTablePanel.this.highResolution())
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			child.addView(textView, params);
			return textView;
		}
		
		protected ImageView createImageView(int resource) {
			ImageView imageView = new ImageView(context);
			imageView.setClickable(false);
			imageView.setFocusable(false);
			imageView.setImageResource(resource);
			imageView.setPadding(2, 0, 2, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			child.addView(imageView, params);
			return imageView;
		}
		
		protected void newLine() {
			child = new LinearLayout(context);
			child.setOrientation(LinearLayout.HORIZONTAL);
			child.setFocusable(false);
			child.setClickable(false);
			parent.addView(child, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
		protected void setEntity(Entity entity) {
			// The tag is updated before setChecked, so any listener call it triggers acts on the
			// new entity's id, and it only repeats that entity's current state.
			chkSelection.setTag(entity.getId());
			chkSelection.setChecked(isSelectedEntity(entity.getId()));
		}
		
		protected abstract void initialize(Entity entity, int position);
    }
    
    protected abstract class EntitiesAdapter extends BaseAdapter {
    	private Context context;
    	
    	public EntitiesAdapter(Context context) {
    		this.context = context;
    	}
    	
        public int getCount() {
            return getEntities().size(); 
        }

        public Object getItem(int position) {
            return getEntities().get(position);
        }

        public long getItemId(int position) {
            // The position doubles as the id, and the click listeners use it to index
            // getEntities().
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	// Each row is read from a fresh query, so a row shows the entity at that position
        	// under the current filter and order.
        	Entity entity = getEntities().get(position);
        	EntityRow v = null;
        	if (convertView==null)
        		v = createEntityRow(context, entity, position);
        	else {
        		v = (EntityRow)convertView;
        		// A recycled row only receives setEntity, which resets the checkbox tag and tick. A
        		// subclass that shows entity values must override setEntity to refresh them.
        		v.setEntity(entity);
        	}
        	return v; 
        }
        
        protected abstract EntityRow createEntityRow(Context context, Entity entity, int position);
    }
    
}
