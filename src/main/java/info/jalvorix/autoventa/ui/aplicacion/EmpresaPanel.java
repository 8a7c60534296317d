/*
 * Edits a company entity through a form of text fields plus a spinner that links the company to an
 * application record. configureFields adds the widgets, loadValues copies the entity into them and
 * saveEntity copies them back, each addressing the widgets by the same field names. The spinner
 * lists application codes from getAplicaciones. Saving maps the chosen position back into a fresh
 * result of that same query, so both calls must return the applications in the same order.
 */
package info.jalvorix.autoventa.ui.aplicacion;

import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EmpresaPanel extends EntityPanel {

	/**
	 * Built once by getAplicacionAdapter and reused for the rest of this panel's life.
	 */
	private ArrayAdapter<CharSequence> apliacionesAdapter;

	/**
     * Asigna las caracteristicas de los campos que van a aparecer en los textos.
     * En esta implementacion estaran ordenados tal cual se agregan.
     */
	@Override
    protected void configureFields () {
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.layoutEntityFields);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(this.createField("codigo"));
		layout.addView(this.createField("razonsocial"));
		layout.addView(this.createField("nombrecomercial"));
		layout.addView(this.createField("cif"));
		layout.addView(this.createField("via"));
		layout.addView(this.createField("codigopostal"));
		layout.addView(this.createField("poblacion"));
		layout.addView(this.createField("provincia"));
		layout.addView(this.createField("telefono"));
		layout.addView(this.createField("fax"));
		layout.addView(this.createField("observacionesfactura"));
		layout.addView(this.createSpinnerField("aplicacion", this.getAplicacionAdapter()));
	}
    
    /**
     * Guardar los valores
     */
    @Override
	public void saveEntity() {
		Empresa empresa = (Empresa) this.getSelectedEntity();
		// Writes the entity id and the found codigo widget to the log at info level before the
		// values are copied.
		Log.i("empresa", empresa.getId().toString());
		Log.i("field", "" + this.findField("codigo"));
		empresa.setCodigo(((EditText) this.findField("codigo")).getText().toString());
		empresa.setRazonSocial(((EditText) this.findField("razonsocial")).getText().toString());
		empresa.setNombreComercial(((EditText) this.findField("nombrecomercial")).getText().toString());
		empresa.setCif(((EditText) this.findField("cif")).getText().toString());
		empresa.setVia(((EditText) this.findField("via")).getText().toString());
		empresa.setCodigoPostal(((EditText) this.findField("codigopostal")).getText().toString());
		empresa.setPoblacion(((EditText) this.findField("poblacion")).getText().toString());
		empresa.setProvincia(((EditText) this.findField("provincia")).getText().toString());
		empresa.setTelefono(((EditText) this.findField("telefono")).getText().toString());
		empresa.setFax(((EditText) this.findField("fax")).getText().toString());
		empresa.setObservacionesFactura(((EditText) this.findField("observacionesfactura")).getText().toString());
		// The spinner's item id is its position, so it indexes the application list. With
		// applications ordered A, B, choosing B gives id 1 and stores the second entity.
		empresa.setAplicacion((Aplicacion) this.getAplicaciones().get(
				new Long(((Spinner) this.findField("aplicacion")).getSelectedItemId()).intValue()));
	}
    
	/**
	 * Uses the 'empresa' mapping, the same key that EmpresaTablePanel uses.
	 */
	@Override
	protected EntityMapping getEntityMapping() {
		return this.getWorkspace().getMapping("empresa");
	}

	protected void loadValues() {
		Empresa empresa = (Empresa) this.getSelectedEntity();

		((EditText) this.findField("codigo")).setText(empresa.getCodigo());
		((EditText) this.findField("razonsocial")).setText(empresa.getRazonSocial());
		((EditText) this.findField("nombrecomercial")).setText(empresa.getNombreComercial());
		((EditText) this.findField("cif")).setText(empresa.getCif());
		((EditText) this.findField("via")).setText(empresa.getVia());
		((EditText) this.findField("codigopostal")).setText(empresa.getCodigoPostal());
		((EditText) this.findField("poblacion")).setText(empresa.getPoblacion());
		((EditText) this.findField("provincia")).setText(empresa.getProvincia());
		((EditText) this.findField("telefono")).setText(empresa.getTelefono());
		((EditText) this.findField("fax")).setText(empresa.getFax());
		((EditText) this.findField("observacionesfactura")).setText(empresa.getObservacionesFactura());
		// A company without an application skips the selection and leaves the first listed code
		// shown, so a save then assigns that first application.
		if (empresa.getAplicacion() != null) {
			((Spinner) this.findField("aplicacion")).setSelection(
					this.getAplicacionAdapter().getPosition(
					empresa.getAplicacion().getCodigo()), true);
		}
	}

    /**
     * Obtener el adaptador de aplicaciones
     */
    protected ArrayAdapter<CharSequence> getAplicacionAdapter() {
    	// Filled once with the codes of the applications returned by getAplicaciones; later
    	// changes to the applications do not show up while this panel lives.
    	if (this.apliacionesAdapter == null) {
    		this.apliacionesAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item
    				, new ArrayList<CharSequence>());	
        	this.apliacionesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	Iterator<Entity> iterator = this.getAplicaciones().iterator();
        	while (iterator.hasNext()) {
        		Aplicacion aplicacion = (Aplicacion) iterator.next();
        		this.apliacionesAdapter.add(aplicacion.getCodigo());
        	}
    	}
    	return apliacionesAdapter;
    }

	protected List<Entity> getAplicaciones() {
		// Runs a new workspace query on each call, passing 'codigo' as the last argument.
		// saveEntity relies on this list matching the order in which the adapter was filled.
		return this.getWorkspace().getEntities("aplicacion", null, "codigo");
	}


}
