/*
 * Edit form for a payment (Cobro). configureFields builds the amount, payment-method and date
 * inputs, and newEntity prefills a new payment from the invoice named in the intent's "master"
 * extra and from an open settlement. loadValues copies the entity into the fields and saveEntity
 * copies them back. The spinner and saveEntity both depend on getFormasPago returning the same
 * list in the same order. store lets the superclass persist the payment and then recalculates the
 * linked invoice.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Cobro;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.misc.FormaPago;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CobroPanel extends EntityPanel {

	/**
	 * Payment-method descriptions in getFormasPago order. Null until getFormaPagoAdapter first
	 * builds it, and reused after that.
	 */
	private ArrayAdapter<CharSequence> formaPagoAdapter;

	/**
	 * Contruir los campos con el formato vertical
	 */
	@Override
	protected void configureFields() {
		LinearLayout _layout = (LinearLayout) findViewById(R.id.layoutEntityFields);

		_layout.setOrientation(LinearLayout.VERTICAL);
		_layout.addView(createField("importe"));
		_layout.addView(createSpinnerField("formapago",
				getFormaPagoAdapter()));
		_layout.addView(createField("fecha"));
	}

	@Override
	protected Entity newEntity() {
		Cobro _cobro = (Cobro) super.newEntity();
		Bundle _bundle = getIntent().getExtras();

		if (_bundle != null && _bundle.getString("master") != null) {
			String _master = _bundle.getString("master");

			// The id is the text after the last '|', so "factura|42" loads invoice 42. A
			// non-numeric tail makes Integer.valueOf throw, and an unknown id leaves the
			// superclass defaults in place.
			if (_master.startsWith("factura")) {
				int _index = _master.lastIndexOf('|');
				Integer _id = Integer.valueOf(_master.substring(_index + 1));
				Factura _factura = (Factura) getWorkspace().getEntity(
						"factura", _id);

				if (_factura != null) {
					_cobro.setFactura(_factura);
					_cobro.setFecha(_factura.getFecha());
					// The default amount is what the invoice still owes, so an unedited payment
					// covers the whole pending balance.
					_cobro.setImporte(_factura.getTotalPendiente());
				}
			}
		} 
		// Takes the first settlement with cerrada=0. If none is open, the payment keeps no
		// liquidacion, and CobroTablePanel then refuses to edit or remove it.
		List<Entity> _liquidaciones = getWorkspace().getEntities("liquidacion", "cerrada=0", null);
		
		if( !_liquidaciones.isEmpty() ){
			_cobro.setLiquidacion((Liquidacion)_liquidaciones.get(0));
		}
		
		return _cobro;
	}

	/**
	 * Manejador de salvar la entidad
	 */
	@Override
	public void saveEntity() {
		Cobro _cobro = (Cobro) getSelectedEntity();

		_cobro.setImporte(parseStringToDouble(((EditText) findField("importe"))
				.getText().toString()));
		// For an ArrayAdapter the selected item id is the row position. That position indexes a
		// freshly fetched getFormasPago list, which only works while that list matches the one the
		// adapter was built from.
		_cobro.setFormaPago((FormaPago) getFormasPago().get(((Long)((Spinner) findField("formapago"))
				.getSelectedItemId()).intValue()));
		_cobro.setFecha(parseStringToDate(((EditText) findField("fecha"))
				.getText().toString()));
	}

	/**
	 * Almacenar la entidad
	 */
	@Override
	public void store() throws PersistenceException {
		// The invoice is recalculated only after the superclass has persisted the payment, and
		// only when the payment has an invoice.
		super.store();
		Cobro _cobro = (Cobro) getSelectedEntity();
		if( _cobro.getFactura() != null ){
			_cobro.getFactura().recalculate();
		}
	}
	
	/**
	 * Obtener el mapeo de la entidad
	 */
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("cobro");
	}

	/**
	 * Asignar valores a los campos
	 */
	@Override
	protected void loadValues() {
		Cobro _cobro = (Cobro) getSelectedEntity();

		((EditText) findField("fecha")).setText(parseDateToString(_cobro
				.getFecha()));
		((EditText) findField("importe")).setText(_cobro.getImporte()
				.toString());

		// Matches by description text. ArrayAdapter.getPosition returns -1 for a description that
		// is not in the adapter.
		if (_cobro.getFormaPago() != null) {
			((Spinner) findField("formapago")).setSelection(
					getFormaPagoAdapter().getPosition(
							_cobro.getFormaPago().getDescripcion()), true);
		}
	}

	/**
	 * Obtener el adaptador de forma de pago
	 * 
	 * @return ArrayAdapter<CharSequence>
	 */
	protected ArrayAdapter<CharSequence> getFormaPagoAdapter() {
		// Built once. Later calls return the cached adapter even if the selected payment or its
		// invoice has changed since.
		if (formaPagoAdapter == null) {
			formaPagoAdapter = new ArrayAdapter<CharSequence>(this,
					android.R.layout.simple_spinner_item,
					new ArrayList<CharSequence>());
			formaPagoAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			Iterator<Entity> _it = getFormasPago().iterator();

			while (_it.hasNext()) {
				FormaPago _dato = (FormaPago) _it.next();
				formaPagoAdapter.add(_dato.getDescripcion());
			}
		}

		return formaPagoAdapter;
	}

	/**
	 * Obtener las formas de pago
	 * 
	 * @return List<Entity>
	 */
	protected List<Entity> getFormasPago() {
		Cobro _cobro = (Cobro)getSelectedEntity();
		List<Entity> _formasPago;
		
		// Uses the company's own list only when every link down to formasCobroVendedor exists and
		// the string is non-empty. '|' is replaced by ',' to form the IN list, so A|B becomes (
		// A,B).
		if( _cobro != null && _cobro.getFactura() != null && _cobro.getFactura().getEmpresa() != null && 
				_cobro.getFactura().getEmpresa().getFormasCobroVendedor() != null &&
				_cobro.getFactura().getEmpresa().getFormasCobroVendedor().length() > 0 ){
			StringBuffer _sql = new StringBuffer();
			
			_sql.append("select id");
			_sql.append(" from formapago where codigo in ");
			_sql.append(" ( "+_cobro.getFactura().getEmpresa().getFormasCobroVendedor().replace('|', ',')+")");
			_sql.append(" order by descripcion");
			
			Log.i("CobroPanel","SQL : "+_sql);
			
			// This call gets a complete select statement. The fallback uses the three-argument
			// form with a where clause and a sort column, and both branches sort by descripcion.
			_formasPago = getWorkspace().getEntities("formapago", _sql.toString() );
			
		}else{
			_formasPago = getWorkspace().getEntities("formapago", "codigo = 'EV' or codigo = 'TV'", "descripcion");
		}
		
		return _formasPago;
	}

}
