/*
 * Provides the base screen for viewing, adding or editing one persistent entity: a subclass
 * supplies the entity mapping, builds its input views through the create field helpers and moves
 * values between those views and the entity in loadValues and saveEntity. onCreate reads the
 * intent extras, picks the mode, selects or creates the entity, builds and fills the fields,
 * restores any saved state, and then opens a workspace transaction if none is active and the panel
 * is editable. The send button writes the field values into the entity, stores it and commits only
 * a transaction this panel opened. Leaving through back rolls that transaction back. Every input
 * view sits in one map keyed by lower-cased property id, and state saving, restoring, enabling and
 * focus handling all walk that map.
 */
package info.jalvorix.autoventa.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import info.jalvorix.autoventa.AutoventaApplication;
import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.Workspace;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Subclasses implement getEntityMapping, configureFields, loadValues and saveEntity. findField,
 * state saving and setupComponents see only views registered through addField, which every create
 * field helper calls.
 */
public abstract class EntityPanel extends Activity implements OnClickListener
{
    /**
     * Minimum width per unit of property size: a property of size 8 gets an edit box at least 80
     * pixels wide, or 120 with UNITS_FIELD_HIGH on a high-resolution screen.
     */
    protected static final int        UNITS_FIELD            = 10;

    protected static final int        UNITS_FIELD_HIGH       = 15;

    /**
     * Suffix for the key of the description TextView that createPickListField registers beside
     * each autocomplete field, so property "code" also owns the key "code_description".
     */
    protected static final String     ID_PLUS_DESCRIPTION    = "_description";

    /**
     * dd/MM/yyyy pattern used by parseStringToDate and parseDateToString, as one static instance
     * shared by all panels.
     */
    protected static final SimpleDateFormat FORMAT_DATE          = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Day, month, year plus 24-hour time; used only for output by parseDateTimeToString.
     */
    protected static final SimpleDateFormat FORMAT_DATE_TIME     = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * View mode disables every field and hides the send button. It is chosen whenever the readOnly
     * extra is true.
     */
    protected static final int        STATUS_VIEW            = 0;

    /**
     * Chosen when the entity extra is -1, which makes onCreate create a new entity.
     */
    protected static final int        STATUS_ADD             = 1;

    /**
     * Chosen for any other entity id when the panel is not read-only.
     */
    protected static final int        STATUS_UPDATE          = 2;                                                    // entity
                                                                                                                      // public
                                                                                                                      // key
                                                                                                                      // not
                                                                                                                      // editable

    private int                       status;

    /**
     * Entity whose values the fields show and into which saveEntity writes; set in onCreate.
     */
    private Entity                    selectedEntity;

    /**
     * True only when onCreate began the workspace transaction itself, so commit and rollback here
     * never end a transaction opened by an outer panel.
     */
    private boolean                   rootTransaction        = false;

    /**
     * Id from the intent: -1 for a new entity, 0 for the first entity of the mapping, otherwise an
     * existing id. onCreate replaces it with the selected entity's real id.
     */
    private int                       idEntity;

    /**
     * A TreeMap, so iteration runs in key order; that order decides which field receives initial
     * focus in setupComponents.
     */
    private Map<String, View>         fields;

    /**
     * From the readOnly extra; when true the panel opens in view mode whatever idEntity holds.
     */
    private boolean                   readOnly;

    /**
     * From the ocultarCabecera extra: true selects the simpler layout without title and send
     * button, keeps the panel open after saving, and sends back to the parent activity.
     */
    private boolean                   ocultarCabecera;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // getExtras is used without a null check, so the intent must carry extras. A missing
        // entity extra reads as 0, which selects the first stored entity.
        idEntity = getIntent().getExtras().getInt("entity");
        fields = new TreeMap<String, View>();
        readOnly = getIntent().getExtras().getBoolean("readOnly");
        ocultarCabecera = getIntent().getExtras().getBoolean("ocultarCabecera");
        // The title and send button are wired only for the full layout; setupComponents likewise
        // touches the icon and button only when the header is shown.
        if (ocultarCabecera) {
            setContentView(R.layout.simpleentitypanel);
        } else {
            setContentView(R.layout.entitypanel);
            TextView textTitle = (TextView) findViewById(R.id.txtEntityPanelTitle);
            textTitle.setText(getEntityMapping().getName());
            Button buttonEnviar = (Button) findViewById(R.id.buttonEnviar);
            buttonEnviar.setOnClickListener(this);
        }
        TextView textSubTitle = (TextView) findViewById(R.id.titleSimpleEntityPanel);
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().getString("subtitle") != null) {
            String subTitle = getIntent().getExtras().getString("subtitle");
            textSubTitle.setText(subTitle);
            // 14 sp by default, raised to 22 sp on high-resolution screens.
            textSubTitle.setTextSize(14);
            if (highResolution()) {
                textSubTitle.setTextSize(22);
            }
        } else {
            // INVISIBLE rather than GONE, so the empty subtitle still takes up its space.
            textSubTitle.setVisibility(View.INVISIBLE);
        }
        if (readOnly) {
            status = STATUS_VIEW;
        } else {
            status = idEntity == -1 ? STATUS_ADD : STATUS_UPDATE;
        }
        setStatus(status);
        // -1 creates and registers a fresh entity through newEntity; any other id is looked up,
        // with 0 meaning the first entity in the workspace list.
        setSelectedEntity(idEntity == -1 ? newEntity() : getSelectedEntity(idEntity));
        // Rereads the id from the entity, so an intent id of 0 becomes the actual stored id.
        idEntity = getSelectedEntity().getId();
        // Order matters: fields must exist before loadValues fills them, and restoreValues runs
        // after loadValues so saved user input overwrites the values loaded from the entity.
        configureFields();
        loadValues();
        restoreValues(savedInstanceState);
        setupComponents();
        // A view-only panel never opens a transaction; an editable one opens one only when no
        // outer panel already has one active.
        this.rootTransaction = !getWorkspace().isTransactionActive() && !this.isView();
        if (rootTransaction) {
            getWorkspace().beginTransaction();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Each field's value is saved under "field_" plus its key, and the mode under
        // estado_modelo; restoreValues reads the same keys back.
        super.onSaveInstanceState(outState);
        outState.putInt("estado_modelo", status);
        Class<?> claseEditText = EditText.class;
        Iterator<String> iteratorFields = fields.keySet().iterator();
        while (iteratorFields.hasNext()) {
            String id = iteratorFields.next();
            View view = findField(id);
            // AutoCompleteTextView extends EditText, so autocomplete fields are saved as text by
            // this first branch. Plain TextView entries, such as pick-list descriptions, match no
            // branch and are not saved.
            if (claseEditText.isAssignableFrom(view.getClass())) {
                outState.putString("field_" + id, ((EditText) view).getText().toString());
            } else if (CheckBox.class.isAssignableFrom(view.getClass())) {
                outState.putBoolean("field_" + id, ((CheckBox) view).isChecked());
            } else if (Spinner.class.isAssignableFrom(view.getClass())) {
                outState.putInt("field_" + id, ((Spinner) view).getSelectedItemPosition());
            } else if (AutoCompleteTextView.class.isAssignableFrom(view.getClass())) {
                outState.putString("field_" + id, ((AutoCompleteTextView) view).getText()
                        .toString());
            }
        }
    }

    private void restoreValues(Bundle savedInstanceState)
    {
        // Runs only when the activity is recreated. The six-character "field_" prefix is stripped
        // to find the view, so "field_code" restores into the view registered as "code".
        if (savedInstanceState != null) {
            Iterator<String> iteratorKeys = savedInstanceState.keySet().iterator();
            while (iteratorKeys.hasNext()) {
                String id = iteratorKeys.next();
                if (id.equals("estado_modelo")) {
                    // Overrides the mode computed from the extras in onCreate.
                    status = savedInstanceState.getInt("estado_modelo");
                } else if (id.startsWith("field_")) {
                    View view = findField(id.substring(6));
                    // Saved keys with no matching view are skipped.
                    if (view != null) {
                        Log.i("rv", "Id " + id);
                        if (EditText.class.isAssignableFrom(view.getClass())) {
                            ((EditText) view).setText(savedInstanceState.get(id).toString());
                        } else if (CheckBox.class.isAssignableFrom(view.getClass())) {
                            ((CheckBox) view).setChecked((Boolean) savedInstanceState.get(id));
                        } else if (Spinner.class.isAssignableFrom(view.getClass())) {
                            ((Spinner) view).setSelection(Integer.valueOf(
                                    savedInstanceState.get(id).toString()).intValue());
                        } else if (AutoCompleteTextView.class.isAssignableFrom(view.getClass())) {
                            ((AutoCompleteTextView) view).setText(savedInstanceState.get(id)
                                    .toString());
                        }
                    }
                }
            }
            // The restored input is copied into the entity, then the fields are reloaded from it
            // and their enabled states and focus are set again.
            saveEntity();
            loadValues();
            setupComponents();
        }
    }

    public void onClick(View view)
    {
        switch (view.getId()) {
            case R.id.buttonEnviar:
            	// In view mode the button only closes the panel.
            	if (!this.isView()) {
	                try {
	                    // Field values must be in the entity before store persists it. A
	                    // PersistenceException from store or commit keeps the panel open and shows
	                    // its message.
	                    saveEntity();
	                    store();
	                    // Only the panel that opened the transaction commits it; a nested panel
	                    // leaves that to the outer one.
	                    if (rootTransaction) {
	                        getWorkspace().commit();
	                    }
	                    // With the header hidden, the panel stays open after a successful save.
	                    if (!getIntent().getExtras().getBoolean("ocultarCabecera")) {
	                        finish();
	                    }
	                } catch (PersistenceException exc) {
	                    mostrarMensaje(exc.getMessage());
	                }
            	} else {
            		finish();
            	}
                break;
        }
    }

    public void store() throws PersistenceException
    {
        // Persists the selected entity with this panel's mapping; onClick handles the
        // PersistenceException.
        getWorkspace().store(getEntityMapping(), getSelectedEntity());
    }

    protected void rollback()
    {
        // Does nothing when an outer panel owns the transaction or when the workspace reports none
        // active.
        if (rootTransaction && getWorkspace().isTransactionActive()) {
            getWorkspace().rollback();
        }
    }

    public void onBackPressed()
    {
        // Back first closes the overlay. An embedded panel with a hidden header passes back to its
        // parent activity. Otherwise this panel's own transaction is rolled back before the
        // activity closes.
        if (isDivVisible()) {
        	setDivVisible(false);
        } else if (getParent() != null &&  getIntent().getExtras() != null
        		&& getIntent().getExtras().getBoolean("ocultarCabecera")) {
        	getParent().onBackPressed();
        } else {
            rollback();
        	super.onBackPressed();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A back key can reach both this and onBackPressed, so rollback checks rootTransaction and
        // isTransactionActive before acting. It rolls back only where onBackPressed closes the
        // panel, not where back only hides the div or goes to the parent.
        if (keyCode == KeyEvent.KEYCODE_BACK && !isDivVisible()
                && !(getParent() != null && ocultarCabecera)) {
            rollback();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onDestroy()
    {
        super.onDestroy();
    }

    protected Entity getSelectedEntity()
    {
        return selectedEntity;
    }

    protected void setSelectedEntity(Entity selectedEntity)
    {
        this.selectedEntity = selectedEntity;
    }

    protected void setStatus(int status)
    {
        this.status = status;
    }

    protected boolean isView()
    {
        return status == STATUS_VIEW;
    }

    protected boolean isUpdate()
    {
        return status == STATUS_UPDATE;
    }

    protected boolean isAdd()
    {
        return status == STATUS_ADD;
    }

    protected Entity newEntity()
    {
        // Creates the entity through the workspace, records its id and registers it as the current
        // entity under the mapping's entity name.
        Entity entity = getWorkspace().newEntity(getEntityMapping().getEntityName());
        idEntity = entity.getId();
        getWorkspace().setEntity(getEntityMapping().getEntityName(), entity);
        Bundle params = getIntent().getExtras();
        if (params != null) {
            params.getString("master");
        }
        return entity;
    }

    private Entity getSelectedEntity(int idEntity)
    {
        Entity entity = null;
        // Id 0 takes the first element of the workspace list fetched with no filter arguments; -1
        // yields null.
        if (idEntity == 0) {
            entity = getWorkspace().getEntities(getEntityMapping().getEntityName(), null, null)
                    .get(0);
        } else {
            if (idEntity != -1) {
                entity = getWorkspace().getEntity(getEntityMapping().getEntityName(), idEntity);
            }
        }
        return entity;
    }

    protected abstract EntityMapping getEntityMapping();

    protected Workspace getWorkspace()
    {
        // Every panel uses the workspace returned by the static Main.getWorkspace, so a
        // transaction begun by one panel is seen as active by panels opened from it.
        return Main.getWorkspace();
    }

    protected LinearLayout createBasicField(String fieldName)
    {
        return createBasicField(fieldName, LinearLayout.VERTICAL);
    }

    protected LinearLayout createBasicField(String fieldName, int orientation)
    {
        // A vertical layout places the label above the input. A horizontal one gives the label
        // zero width and weight 25, so an input added with the same weight, as createField does,
        // shares the row half and half.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(orientation);
        TextView textView = new TextView(this);
        textView.setText(fieldName);
        if (highResolution()) {
            // 15 dip labels on high-resolution screens, default size otherwise.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        }
        if (orientation == LinearLayout.VERTICAL) {
            layout.addView(textView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            layout.addView(textView, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 25f));
        }
        return layout;
    }
    
    protected View createSeparator() {
        // A full-width grey bar 5 pixels high.
        View v = new View(this);
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 5));
        v.setBackgroundColor(Color.parseColor("#B3B3B3"));
        return v;
    }

    protected LinearLayout createField(String propertyId)
    {
        return createField(propertyId, LinearLayout.VERTICAL);
    }

    protected LinearLayout createField(String propertyId, int orientation)
    {
    	return createField(propertyId, orientation, false);
    }

    protected LinearLayout createField(String propertyId, int orientation, boolean saveOn)
    {
        // Builds a labelled EditText set up from the property's data type and size, tagged and
        // registered under the property id.
        Property property = getEntityMapping().getProperty(propertyId);
        LinearLayout layout = createBasicField(property.getFieldName(), orientation);
        EditText editText = new EditText(this);
        // Width and length both follow getSize: size 10 gives at least 100 pixels (150 on high
        // resolution), and the LengthFilter below caps input at 10 characters.
        editText.setMinWidth(property.getSize() * UNITS_FIELD);
        if (highResolution()) {
            editText.setHeight(40);
            editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            editText.setMinWidth(property.getSize() * UNITS_FIELD_HIGH);
        }
        editText.setSelectAllOnFocus(true);
        // String and StringBuffer get plain text; Integer gets signed numbers and Double signed
        // decimals, both right-aligned. Any other type keeps the default input type.
        if (property.getDataType().equals(String.class)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (property.getDataType().equals(StringBuffer.class)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (property.getDataType().equals(Integer.class)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            editText.setGravity(Gravity.RIGHT);
        } else if (property.getDataType().equals(Double.class)) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setGravity(Gravity.RIGHT);
        } else if (property.getDataType().equals(java.util.Date.class)) {
            // A Date property longer than the 10 characters of dd/MM/yyyy gets TYPE_NULL, so no
            // soft keyboard opens for it; shorter ones get the date keyboard.
            if (property.getSize() > 10) {
                editText.setInputType(InputType.TYPE_NULL);
            } else {
                editText.setInputType(InputType.TYPE_CLASS_DATETIME
                        | InputType.TYPE_DATETIME_VARIATION_DATE);
            }
        }
        // With saveOn, every focus change, gaining as well as losing, copies all views into the
        // entity.
        if (saveOn) {
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus)
            {
                saveEntity();
            }
        });
        }
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(property.getSize());
        editText.setFilters(FilterArray);
        // The tag keeps the property id's original case; setupComponents looks the property up by
        // this tag.
        editText.setTag(propertyId);
        if (orientation == LinearLayout.VERTICAL) {
            layout.addView(editText, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        } else {
            layout.addView(editText, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 25f));
        }
        addField(propertyId, editText);
        return layout;
    }

    protected LinearLayout createBooleanField(String propertyId)
    {
        Property property = getEntityMapping().getProperty(propertyId);
        LinearLayout layout = createBasicField(property.getFieldName());
        // The checkbox always sits below its label, whatever orientation other fields use.
        CheckBox checkbox = new CheckBox(this);
        if (highResolution()) {
            checkbox.setHeight(40);
        }
        layout.addView(checkbox, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        checkbox.setTag(propertyId);
        addField(propertyId, checkbox);
        return layout;
    }

    protected LinearLayout createSpinnerField(String propertyId, ArrayAdapter<?> adapter)
    {
        Property property = getEntityMapping().getProperty(propertyId);
        LinearLayout layout = createBasicField(property.getFieldName());
        Spinner spinner = new Spinner(this);
        // The caller's adapter supplies the items; saved state keeps only the selected position.
        spinner.setAdapter(adapter);
        layout.addView(spinner, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        spinner.setTag(propertyId);
        addField(propertyId, spinner);
        return layout;
    }

    protected LinearLayout createPickListField(String propertyId, SimpleAdapter adapter)
    {
        // Default threshold 5: suggestions appear only after five characters are typed.
        return createPickListField(propertyId, adapter, 5);
    }
    
    // Introducir campo con autocompletado
    protected LinearLayout createPickListField(String propertyId, SimpleAdapter adapter,
            int threshold)
    {
        // Adapter rows must be HashMap<String, String> with keys rowid and col_1: picking a row
        // puts rowid in the field and col_1 in the description label beside it.
        Property property = getEntityMapping().getProperty(propertyId);
        LinearLayout layout = createBasicField(property.getFieldName());
        LinearLayout domLayout = new LinearLayout(this);
        domLayout.setOrientation(LinearLayout.HORIZONTAL);
        final TextView txtDescripcion = new TextView(this);
        txtDescripcion.setPadding(5, 0, 0, 0);
        final AutoCompleteTextView autoCompleteTextView = new AutoCompleteTextView(this);
        autoCompleteTextView.setMaxLines(1);
        autoCompleteTextView.setSingleLine();
        autoCompleteTextView.setThreshold(threshold);
        autoCompleteTextView.setAdapter(adapter);
        autoCompleteTextView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The dropdown spans the display width minus 10 pixels.
        autoCompleteTextView.setDropDownWidth(getWindowManager().getDefaultDisplay().getWidth() - 10);
        autoCompleteTextView.setMinWidth(property.getSize() * UNITS_FIELD);
        autoCompleteTextView.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                @SuppressWarnings("unchecked")
                HashMap<String, String> hashMap = (HashMap<String, String>) parent
                        .getItemAtPosition(position);
                autoCompleteTextView.setText(hashMap.get("rowid"));
                txtDescripcion.setText(hashMap.get("col_1"));
            }
        });
        // The full save, reload and setup cycle lets the rest of the panel show the value entered
        // here as soon as focus moves.
        autoCompleteTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Runs on every focus change, gaining as well as losing. setupComponents leaves
                // focus where it is, since a field holds or is giving it up.
                saveEntity();
                loadValues();
                setupComponents();
            }
        });
        // Unlike createField, the tag is lower-cased, so setupComponents passes the lower-cased id
        // to getProperty.
        autoCompleteTextView.setTag(propertyId.toLowerCase());
        domLayout.addView(autoCompleteTextView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        domLayout.addView(txtDescripcion, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(domLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Registers two entries: the input, and its description TextView under the id plus
        // _description. The description has no tag, so setupComponents disables it only in view
        // mode.
        addField(propertyId, autoCompleteTextView);
        addField(propertyId + ID_PLUS_DESCRIPTION, txtDescripcion);
        return layout;
    }

    protected View findField(String propertyId)
    {
        // Lookup ignores case because addField also lower-cases the key. A second addField with
        // the same id in any case replaces the first view.
        return fields.get(propertyId.toLowerCase());
    }

    protected void addField(String propertyId, View view)
    {
        fields.put(propertyId.toLowerCase(), view);
    }

    /**
     * Copies entity values into the registered views; runs after configureFields and again after a
     * restore or a pick-list focus change.
     */
    protected abstract void loadValues();

    /**
     * Copies view values into the selected entity; runs before store, after a restore and on the
     * focus changes that call it.
     */
    public abstract void saveEntity();

    /**
     * Builds the panel's views; runs in onCreate before any value is loaded.
     */
    protected abstract void configureFields();

    protected void setupComponents()
    {
        if (!ocultarCabecera) {
	        if (isAdd()) {
	            ImageView icon = (ImageView) findViewById(R.id.iconEntityPanel);
	            icon.setImageResource(R.drawable.edit_add1);
	        } else if (isUpdate()) {
	            ImageView icon = (ImageView) findViewById(R.id.iconEntityPanel);
	            icon.setImageResource(R.drawable.edit);
	        } else if (isView()) {
	            ImageView icon = (ImageView) findViewById(R.id.iconEntityPanel);
	            icon.setImageResource(R.drawable.viewmag);
	        }
	        if (isView()) {
	            Button buttonEnviar = (Button) findViewById(R.id.buttonEnviar);
	            buttonEnviar.setVisibility(View.INVISIBLE);
	        }
        }
        Iterator<View> iterator = fields.values().iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            // View mode disables every field. Otherwise non-persistent properties are disabled,
            // update mode disables public-key properties and enables the rest, and add mode leaves
            // persistent fields as they are.
            if (isView()) {
                view.setEnabled(false);
            } else if (view.getTag() != null) {
                Property property = getEntityMapping().getProperty(view.getTag().toString());
                if (property != null) {
                    if (!property.isPersistent()) {
                        view.setEnabled(false);
                    } else if (isUpdate()) {
                        view.setEnabled(!property.isPublicKey());
                    }
                }
            }
        }
        // Hook for subclasses to adjust enabled states after the general rules and before focus is
        // assigned.
        setupFieldStatus();
        boolean focus = !getWindow().getDecorView().hasFocus();
        iterator = fields.values().iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            // While nothing has focus, it goes to the first enabled field in key order. Disabled
            // fields also lose focusability, so navigation skips them.
            if (focus && view.isEnabled()) {
                view.requestFocus();
                focus = false;
            }
            view.setFocusable(view.isEnabled());
        }
    }

    protected void setupFieldStatus()
    {
    }

    protected void mostrarMensaje(String mensaje)
    {
        // Delegates to Main's message display, with this activity as context.
        Main.mostrarMensaje(this, mensaje);
    }

    protected Date parseStringToDate(String cfecha)
    {
        // Returns null and shows a message when the text does not start with a dd/MM/yyyy date.
        // Parsing is lenient by default, so an out-of-range day rolls over into the next month
        // rather than failing.
        Date fecha = null;
        try {
            fecha = FORMAT_DATE.parse(cfecha);
        } catch (ParseException exc) {
            mostrarMensaje("Error al parsear la fecha " + exc.getLocalizedMessage());
        }
        return fecha;
    }

    protected Integer parseStringToInteger(String numero)
    {
        // Returns 0, not null, for text that is not an integer, so an empty field reads as 0. A
        // null string also gives 0, since Integer.valueOf throws NumberFormatException for it.
        Integer result = 0;
        try {
            result = Integer.valueOf(numero);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }
    
    protected Double parseStringToDouble(String numero)
    {
        // Falls back to 0.0 for unparsable text such as an empty field. Double.valueOf also
        // accepts exponent forms, so "1e3" gives 1000.0.
        Double result = 0.0d;
        try {
            result = Double.valueOf(numero);
        } catch (NumberFormatException nfe) {
        }
        return result;
    }

    protected String parseDateToString(Date fecha)
    {
        // Formats as dd/MM/yyyy, dropping any time of day.
        return FORMAT_DATE.format(fecha);
    }
    
    protected String parseDateTimeToString(Date fecha)
    {
        return FORMAT_DATE_TIME.format(fecha);
    }

    protected boolean highResolution()
    {
        // The application object must be an AutoventaApplication, or the cast fails.
        return ((AutoventaApplication) getApplicationContext()).highResolution();
    }

    protected boolean isDivVisible()
    {
        // Visible means the overlay is showing and the form is hidden behind it.
        return (findViewById(R.id.layoutDiv).getVisibility() == View.VISIBLE);
    }

    protected void setDivVisible(boolean visible)
    {
        // Showing the overlay first hides the keyboard, then sets the subtitle, scroll area and
        // fields to GONE so they take no space. Hiding reverses the swap.
        if (visible) {
        	hideKeyboard();
        	findViewById(R.id.titleSimpleEntityPanel).setVisibility(View.GONE);
        	findViewById(R.id.scroll).setVisibility(View.GONE);
            findViewById(R.id.layoutEntityFields).setVisibility(View.GONE);
            findViewById(R.id.layoutDiv).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.titleSimpleEntityPanel).setVisibility(View.VISIBLE);
        	findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutEntityFields).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutDiv).setVisibility(View.GONE);
        }
    }

    protected LinearLayout getLayoutDiv()
    {
        // Container for the overlay that setDivVisible shows and hides.
        return (LinearLayout) findViewById(R.id.layoutDiv);
    }
    
    protected void hideKeyboard() {
    	// Does nothing when no view has focus; otherwise it closes the soft keyboard using the
    	// focused view's window token.
    	if (getCurrentFocus() != null) {
        	InputMethodManager imm = (InputMethodManager)getSystemService(
        		      Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    	}
    }
}
