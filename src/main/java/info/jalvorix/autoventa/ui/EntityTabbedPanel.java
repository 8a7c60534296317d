/*
 * Base activity group that shows one entity on a tabbed screen in view, add or update mode and
 * saves it through the shared workspace. onCreate reads the "entity" id and "readOnly" flag from
 * the intent, picks the mode, loads or creates the entity, and opens a workspace transaction
 * unless one is active or the mode is view. The subclass then builds the tabs in configureTabs
 * with addTab and intents from createIntent or createDetailIntent. The send button stores every
 * saving tab and the entity and commits. Back navigation and onDestroy roll back any transaction
 * this panel opened.
 */
package info.jalvorix.autoventa.ui;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import info.jalvorix.autoventa.AutoventaApplication;
import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.Workspace;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityTabbedPanel extends ActivityGroup implements OnClickListener{

	/**
	 * onCreate picks the mode: readOnly gives view, id -1 gives add, and any other id gives
	 * update.
	 */
	protected final static int STATUS_VIEW = 0;
	protected final static int STATUS_ADD = 1;
	protected final static int STATUS_UPDATE = 2;
	
	/**
	 * -1 means no entity was passed in; newEntity then replaces it with the new entity's id, so
	 * tab intents built later by createIntent carry the real id.
	 */
	private int idEntity;
	private int status;
	
	private boolean readOnly;
	private TabHost tabs;
	
	/**
	 * Tags of tabs whose intent had save=true. It stays null when there are none, and store then
	 * does nothing, not even storing the selected entity.
	 */
	private List<String> entityPanels = null;
	/**
	 * True only when this panel began the transaction, so only that panel commits or rolls back; a
	 * panel opened inside another one joins the outer transaction.
	 */
	private boolean rootTransaction = false;
	
	//Se ha seleccionado una entidad en un master
	private Entity selectedEntity;

    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			
    	// Without extras the panel falls back to id -1 and editable, which means add mode.
    	if ( getIntent()!=null && getIntent().getExtras()!=null ){
    		idEntity = getIntent().getExtras().getInt("entity");
    		readOnly = getIntent().getExtras().getBoolean("readOnly");
    	}else{
    		Log.e("EntityTabbedPanel", "Intent " + (getIntent()==null?"nulo":(getIntent().getExtras()==null?" extras ko":getIntent().getExtras().toString())));
    		idEntity = -1;
    		readOnly = false;
    	}
    	if (readOnly)
    		status = STATUS_VIEW;
    	else
    		if (idEntity == -1)
    			status = STATUS_ADD;
    		else
    			status = STATUS_UPDATE;
    	
    	setStatus(status);
    	// Runs before the tabs are configured because createIntent reads idEntity. Id 0 reads the
    	// first stored entity, id -1 creates a new one, and any other id loads that entity.
    	setSelectedEntity((idEntity==-1? newEntity() : getSelectedEntity(idEntity)));
    	// A view never opens a transaction, so there is nothing to commit or roll back for it.
    	rootTransaction = !(getWorkspace().isTransactionActive() || isView());
    	if (rootTransaction)
    		getWorkspace().beginTransaction();
        setContentView(R.layout.tabbedpanel);
        tabs = (TabHost)findViewById(R.id.my_tabhost);
        // The local activity manager lets tabs host activities as content; this must happen before
        // configureTabs adds them.
        tabs.setup(this.getLocalActivityManager());
        configureTabs(tabs);
        for (int n = 0; n < tabs.getTabWidget().getTabCount(); n++) {
            tabs.getTabWidget().getChildAt(n).setPadding(0, 2, 0, 0);
            TextView tv = (TextView)tabs.getTabWidget().getChildAt(n).findViewById(android.R.id.title); //Unless you've defined own layout
            if (highResolution()) //Es una buena resolucion
         	   tv.setTextSize(24);
        }
        Button buttonEnviar = (Button)findViewById(R.id.buttonEnviar);
        if (readOnly)
       	 	buttonEnviar.setVisibility(View.INVISIBLE);
        else
        	buttonEnviar.setOnClickListener(this);
        if (isAdd()) ((ImageView)findViewById(R.id.iconEntityPanel)).setImageResource(R.drawable.edit_add1);
        else
        	if (isUpdate())
           	 ((ImageView)findViewById(R.id.iconEntityPanel)).setImageResource(R.drawable.edit);
        	else
        		if (isView())
        			((ImageView)findViewById(R.id.iconEntityPanel)).setImageResource(R.drawable.viewmag);
        if (highResolution()) {
     	   TextView textTitle = (TextView)findViewById(R.id.tabbedTitle);
     	   textTitle.setTextSize(24);
        }
    }
    
    @Override
    public void onStart(){
    	super.onStart();
	    TextView textTitle = (TextView)findViewById(R.id.tabbedTitle);
	    textTitle.setText(getTabbedTitle());
        if (highResolution())
     	   textTitle.setTextSize(24);
        else
        	if (getTabbedTitle().indexOf("\n") != -1)
        		textTitle.setTextSize(14);
    }
     
    /**
     * The tab tag is the entity name, the same key store uses to fetch the tab's activity. Intents
     * with a "master" extra are detail lists and get the plural label. Intents from
     * createDetailIntent carry no "save" extra, so they are never stored.
     */
    protected void addTab(TabHost tabs, String mappingName, Intent intent)  {
    	EntityMapping map = getWorkspace().getMapping(mappingName);
    	TabSpec ts = tabs.newTabSpec(map.getEntityName());
    	ts.setIndicator(intent.getStringExtra("master") != null ? map.getPlural() : map.getName()).setContent(intent);
    	if (intent.getExtras().getBoolean("save")){
    		if (entityPanels==null) entityPanels = new ArrayList<String>(); 
    		entityPanels.add(map.getEntityName());
    	}
    	tabs.addTab(ts);
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    		case R.id.buttonEnviar:
    			// A false preStore cancels the send with nothing stored or committed.
    			if (!preStore()) break;
        		try{ 
                    store();
        			// A nested panel does not commit, so its changes wait for the outer panel's
        			// commit. On PersistenceException the message is shown and the panel stays
        			// open without rolling back.
        			if (rootTransaction) getWorkspace().commit();
        			postStore();
        		} catch (PersistenceException e) {
        			mostrarMensaje(e.getMessage());
        		} 
    		break;
    		default: //No deberia llegar a este punto
    			break;
    	}
    }
	
    @Override
	public void onBackPressed(){
    	// Changes are discarded before leaving. In view mode subclasses can change the back
    	// behaviour by overriding preBackPressed.
    	rollback(); //Se ha cerrado el activity con vuelta atras
		if (isView())
			preBackPressed();
		else{
			super.onBackPressed();
		}
	}
    
    protected void preBackPressed(){
    	super.onBackPressed();
    }
    
    @Override
    public void onDestroy(){
    	// rollback checks rootTransaction and isTransactionActive, so running it again after
    	// onBackPressed only rolls back when the transaction is still active.
    	rollback(); //Se ha cerrado el activity (posiblemente porque su madre ha matado la instancia)
    	super.onDestroy();
    }
    
    /*
     * Tarea a realizar antes de almacenar la entidad.
     * Por defecto, se almacena.
     * En las clases hijo se debe sobreescribir para ajustar dicho comportamiento.
     */
    protected boolean preStore(){
    	return true;
    }
    
    //Tarea a realizar tras almacenar la entidad.
    //Por defecto, se cierra el panel actual.
    //En las clases hijo se debe sobreescribir para ajustar dicho comportamiento.
    protected void postStore(){
    	finish();
    }
    
    private class TabView extends TextView {
        public TabView(Context c, String label) {
            super(c);
            setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            setText(label);
            setGravity(Gravity.CENTER);
            if (highResolution())
            	setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
            else
            	setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
    }
    
    protected abstract EntityMapping getEntityMapping();
    protected abstract void configureTabs(TabHost tabs);
    protected abstract String getTabbedTitle();

    /**
     * With the default filter, an entity named X with id 5 gives "id_X=5" and the master extra
     * "X|5".
     */
    protected Intent createDetailIntent(Class<?> intentClass){
    	return createDetailIntent(intentClass,getDefaultSelection());
    }
    
    protected Intent createDetailIntent(Class<?> intentClass, String filter){
    	Intent i = new Intent(EntityTabbedPanel.this, intentClass); 
    	i.putExtra("ocultarCabecera", true);
    	// With a null filter no master extra is set, so addTab labels the tab with the singular
    	// name.
    	if (filter != null){
    		i.putExtra("filter",filter);
	    	i.putExtra("master", getEntityMapping().getEntityName()+"|"+getSelectedEntity().getId());
    	}
    	i.putExtra("readOnly", readOnly);
    	return i;
    }
    
    protected String getDefaultSelection(){
    	return "id_"+getEntityMapping().getEntityName()+"="+getSelectedEntity().getId();
    }
    
    protected Intent createIntent(Class<?> intentClass){
    	Intent i = new Intent(EntityTabbedPanel.this, intentClass); 
    	i.putExtra("ocultarCabecera", true);
    	i.putExtra("entity", idEntity);
    	i.putExtra("readOnly", readOnly);
    	// save=true makes addTab register the tab so that store includes it.
    	i.putExtra("save", Boolean.TRUE);
    	return i;
    }

    protected void setSelectedEntity(Entity selectedEntity){
		this.selectedEntity = selectedEntity;
	}
	
    protected Entity getSelectedEntity(){
		return selectedEntity;
	}
    
    //Almacena en workspace los datos de las entidades a salvar.
    protected void store() throws PersistenceException{
    	if (entityPanels != null) {
    		EntityPanel entityPanel;
    		// Each tab panel saves its own data before the main entity is stored. A tab whose
    		// activity does not exist yet returns null and is skipped.
    		for(String id : entityPanels){
    			entityPanel = (EntityPanel)getLocalActivityManager().getActivity(id);
    			if (entityPanel != null){
    				entityPanel.saveEntity();
    				entityPanel.store();
    			}
    		}
    		getWorkspace().store(getEntityMapping(), getSelectedEntity());
    	}
    }
    
    //Hace un rollback de los cambios sobre la entidad
    protected void rollback(){
		if (rootTransaction && getWorkspace().isTransactionActive()){
			getWorkspace().rollback();
		}
    }
    
    
    private Entity getSelectedEntity(int id){
     	Entity entity=null;
     	
    	if (id==0){
    		// Reads the first entity with no filter; get(0) throws if the list is empty.
    		entity = getWorkspace().getEntities(getEntityMapping().getEntityName(), null, null).get(0); //Se lee el registro 0
    	} else {
    		// Id -1 returns null, but onCreate calls newEntity instead for that id.
    		if (id!=-1)
    			entity = getWorkspace().getEntity(getEntityMapping().getEntityName(), id);
    	}
     	return entity;
    }
 	
    protected Entity newEntity(){
    	Entity entity;
    	entity = getWorkspace().newEntity(getEntityMapping().getEntityName());
    	idEntity = entity.getId();
    	// The new entity is registered in the workspace under its entity name, so the tab panels
    	// can work on it before it is stored.
    	getWorkspace().setEntity(getEntityMapping().getEntityName(),entity);
    	return entity;
    }
 	
    protected void setStatus(int status){
    	this.status = status;
    }

    protected boolean isView(){
 		return this.status == STATUS_VIEW;
 	}
 	 
    protected boolean isUpdate(){
 		return this.status == STATUS_UPDATE;
 	}
 	 
    protected boolean isAdd(){
 		return this.status == STATUS_ADD;
 	}
    
    protected Workspace getWorkspace(){
    	// The workspace is fetched from Main on every call, so nested panels share its transaction
    	// state.
    	return Main.getWorkspace();
    }
    
    protected void mostrarMensaje(String mensaje){
    	Main.mostrarMensaje(this, mensaje);
    }
    
    protected boolean highResolution(){
    	// The application context must be an AutoventaApplication, otherwise the cast fails.
    	return ((AutoventaApplication)getApplicationContext()).highResolution();
    }
    

}
