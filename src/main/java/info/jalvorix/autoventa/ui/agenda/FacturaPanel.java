/*
 * Edit form for an invoice (Factura). newEntity prefills a new invoice from a client passed as
 * "master", the default vendor and the open settlement. It also moves the date forward when the
 * terminal clock is behind the vendor's last date. loadValues fills the fields, and saveEntity
 * reads them back, resolving client, vendor and order from their typed codes. When the order has a
 * machine, saving takes the initial reading from the machine and rewrites the quantity on the
 * invoice line for the machine's article. store advances the vendor's counter on add, refreshes
 * the client's debt, recalculates the invoice and then lets the superclass persist it.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.os.Bundle;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.agenda.Pedido;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.ui.EntityPanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FacturaPanel extends EntityPanel {

	/**
	 * Pick-list adapters built lazily once and cached for the life of the panel.
	 */
	private SimpleAdapter clientesAdapter;
	private SimpleAdapter vendedoresAdapter;
	private SimpleAdapter pedidosAdapter;
	

	@Override
	protected void configureFields() {
		LinearLayout _lecturaInicial   = createField("lecturaInicial", LinearLayout.VERTICAL, true);
		LinearLayout _lecturaFinal     = createField("lecturaFinal", LinearLayout.VERTICAL, true);

		LinearLayout _layout = (LinearLayout) findViewById(R.id.layoutEntityFields);

		_layout.setOrientation(LinearLayout.VERTICAL);
		_layout.addView(createField("serie"));
		_layout.addView(createField("numero"));
		_layout.addView(createField("fecha"));
		_layout.addView(createPickListField("cliente", getClientesAdapter()));		
		_layout.addView(createPickListField("vendedor", getVendedoresAdapter()));
		// The order list comes from getPedidos, which reads the selected invoice's client id. A
		// selected invoice with a client must therefore exist before fields are configured.
		_layout.addView(createPickListField("pedido", getPedidosAdapter(), 1));
		_layout.addView(_lecturaInicial);
		_layout.addView(_lecturaFinal);
		_layout.addView(createField("observaciones"));
		_layout.addView(createField("total"));
	}

	@Override
	protected Entity newEntity() {
		Factura _factura = (Factura) super.newEntity();

		Bundle _bundle = getIntent().getExtras();
		if (_bundle != null && _bundle.getString("master") != null) {
			String _master = _bundle.getString("master");

			if (_master.startsWith("cliente")) {
				// The client id is the text after the last '|', as in "cliente|7". An unknown id
				// leaves client, vendor, number and series unset.
				int _index = _master.lastIndexOf('|');
				Integer _id = Integer.valueOf(_master.substring(_index + 1));
				Cliente _cliente = (Cliente) getWorkspace().getEntity(
						"cliente", _id);

				if (_cliente != null) {
					// The vendor supplies both the next invoice number and the series.
					Vendedor _vendedor = getDefaultVendedor();
					_factura.setCliente(_cliente);
					_factura.setVendedor(_vendedor);
					_factura.setNumero(_vendedor.getProximoNumeroFactura());
					_factura.setSerie(_vendedor.getSerie());
				}
			}

		}

		//
		// Añadir la liquidación
		//
		List<Entity> _liquidaciones = getWorkspace().getEntities("liquidacion", "cerrada=0", null);
		if( !_liquidaciones.isEmpty() ){
			_factura.setLiquidacion((Liquidacion)_liquidaciones.get(0));
		}
		
		//
		// Verificar si la fecha se retrasó.
		//
		Date _fecha = _factura.getVendedor().getUltimaFecha();
		
		// Reads the vendor set above or by the superclass defaults, and needs a non-null invoice
		// date. If that date is earlier than the vendor's last date, the invoice takes the
		// vendor's date and a toast warns about the terminal clock.
		if( _fecha != null && _factura.getFecha().before(_fecha) ){
			_factura.setFecha(_fecha);
			Toast.makeText(getApplicationContext(), "Tiene la fecha errónea en el terminal", Toast.LENGTH_LONG).show();
		}
		
		return _factura;
	}

	@Override
	public void saveEntity() {
		Factura _factura = (Factura) getSelectedEntity();

		// The typed order text and the previous order are captured before any setter runs, so the
		// branch below can tell whether the order changed.
		String _cadenaPedido = ((AutoCompleteTextView) findField("pedido"))
				.getText().toString();
		Pedido _pedido = _factura.getPedido();
		
		_factura.setSerie(((EditText) findField("serie")).getText().toString());
		_factura.setNumero(parseStringToInteger(((EditText) findField("numero"))
				.getText().toString()));
		_factura.setFecha(parseStringToDate(((EditText) findField("fecha"))
				.getText().toString()));

		// Client and vendor are set through the String overloads, from the codes typed in the pick
		// lists.
		_factura.setCliente(((AutoCompleteTextView) findField("cliente"))
				.getText().toString());
		_factura.setVendedor(((AutoCompleteTextView) findField("vendedor"))
				.getText().toString());
		Integer _lecturaInicial = parseStringToInteger(((EditText) findField("lecturaInicial"))
				.getText().toString());

		// && binds tighter than ||. The branch runs when text is typed and there was no order, or
		// when the old order's serie/numero differs from the text. Example: no previous order,
		// "A/7" typed, machine last reading 1200, so lecturaInicial becomes 1200 and the typed
		// value is ignored.
		if( _cadenaPedido.length() > 0 && _pedido == null || 
			(_pedido != null && !_pedido.getSerieNumero().equals(_cadenaPedido)) ){
			_factura.setPedido(_cadenaPedido);
			_pedido = _factura.getPedido();
			
			if( _pedido != null && _pedido.getMaquina() != null ){
				_lecturaInicial = _pedido.getMaquina().getUltimaLectura();
			}else{
				_factura.setPedido(_cadenaPedido);
			}
		}else{
			_factura.setPedido(_cadenaPedido);
		}
		
		_factura.setLecturaInicial(_lecturaInicial);
			
		_factura.setLecturaFinal(parseStringToInteger((((EditText) findField("lecturaFinal")))
				.getText().toString()));
		_factura.setObservaciones((((EditText) findField("observaciones")))
				.getText().toString());

		// Must run after both readings are set, because it computes final minus initial reading.
		actualizarLecturaMaquina();
	}
	
	
	/**
	 * Actualizar la cantidad de la línea de factura correspondiente 
	 * al articulo de la máquina del pedido
	 */
	private void actualizarLecturaMaquina(){
		Factura _factura = (Factura) getSelectedEntity();
		Pedido _pedido   = _factura.getPedido();

		// Needs an order with a machine that has an article. Otherwise no line is touched.
		if( _pedido != null && _pedido.getMaquina() != null && _pedido.getMaquina().getArticulo() != null ){
			Iterator<Entity> _it = _factura.getLineaFacturas().iterator();
			LineaFactura _linea;
			
			while( _it.hasNext() ){
				_linea = (LineaFactura)_it.next();
				
				if( EntityUtils.equals(_linea.getArticulo(), _pedido.getMaquina().getArticulo()) ){
					// A line priced above 5.0 gets quantity 1. Otherwise quantity is the reading
					// difference, for example 1250 - 1200 = 50.
					Double _cantidad = _linea.getPrecio()>5.0d?1d:Double.valueOf(_factura.getLecturaFinal()-_factura.getLecturaInicial());
					_linea.setCantidad(_cantidad);
					
					// The line is stored in its own transaction. A failure rolls it back, is logged and is
					// not rethrown, so saving the rest of the form continues.
					getWorkspace().beginTransaction();
					try{
						getWorkspace().store("lineafactura", _linea);
						getWorkspace().commit();
						_factura.recalculate();
					}catch(PersistenceException pe){
						getWorkspace().rollback();
						Log.e("FacturaPanel","Cambiar cantidad",pe);
					}
					
					// Only the first line whose article matches is updated.
					break;
				}
			}
			
		}
	}

	@Override
	protected void setupFieldStatus() {
		super.setupFieldStatus();
		Factura _factura = (Factura)getSelectedEntity();
		
		// These five fields are always read-only. Observations stay editable only while the
		// invoice has a settlement.
		findField("serie").setEnabled(false);
		findField("numero").setEnabled(false);
		findField("fecha").setEnabled(false);
		findField("cliente").setEnabled(false);
		findField("vendedor").setEnabled(false);
		
		findField("observaciones").setEnabled(_factura.getLiquidacion() != null);
	}

	@Override
	public void store() throws PersistenceException {
		Factura _factura = (Factura) getSelectedEntity();

		// Actualizar el número de la factura del vendedor
		if (isAdd()) {
			// On add, the vendor's invoice number is set to this invoice's number and stored
			// before the invoice itself.
			Vendedor _vendedor = _factura.getVendedor();

			_vendedor.setNumeroFactura(_factura.getNumero());
			getWorkspace().store("vendedor", _vendedor);
		}

		// The client's debt is recalculated first. Only a new invoice, one not stored yet, then
		// adds its pending total on top, before the client is stored. As a tab this panel is never
		// in add status, even for a new invoice.
		if (_factura.getCliente() != null) {
			_factura.getCliente().recalcularDeuda();
			
			if( !_factura.getCliente().getFacturas().contains(_factura) ){
				_factura.getCliente().addTotalDeuda(_factura.getTotalPendiente());
			}
			
			getWorkspace().store("cliente", _factura.getCliente());
		}

		Pedido _pedido = _factura.getPedido();
		if (_pedido != null && _pedido.getMaquina() != null) {
			Maquina _maquina = _pedido.getMaquina();
			if (_maquina.getArticulo() != null) {
				_maquina.getArticulo();
			}

		}

		// recalculate runs immediately before super.store, the last step here.
		_factura.recalculate();
		super.store();
	}

	@Override
	protected void loadValues() {
		// numero, both readings and total are turned to text with toString, so they must be
		// non-null.
		Factura _factura = (Factura) getSelectedEntity();

		((EditText) findField("serie")).setText(_factura.getSerie());
		((EditText) findField("numero")).setText(_factura.getNumero()
				.toString());
		((EditText) findField("fecha")).setText(parseDateTimeToString(_factura
				.getFecha()));

		// Each pick list shows the code in its text field and the name in its _description view.
		// Both are cleared when the link is absent, so text from a previous invoice does not
		// remain.
		if (_factura.getCliente() != null) {
			((AutoCompleteTextView) findField("cliente")).setText(_factura
					.getCliente().getCodigo());
			((TextView) findField("cliente_description")).setText(_factura
					.getCliente().getRazonSocial());
		} else {
			((AutoCompleteTextView) findField("cliente"))
					.setText("");
			((TextView) findField("cliente_description"))
					.setText("");
		}

		if (_factura.getVendedor() != null) {
			((AutoCompleteTextView) findField("vendedor")).setText(_factura
					.getVendedor().getCodigo());
			((TextView) findField("vendedor_description"))
					.setText(_factura.getVendedor().getNombre());
		} else {
			((AutoCompleteTextView) findField("vendedor"))
					.setText("");
			((TextView) findField("vendedor_description"))
					.setText("");
		}

		if (_factura.getPedido() != null) {
			((AutoCompleteTextView) findField("pedido")).setText(_factura
					.getPedido().getSerieNumero());
			((TextView) findField("pedido_description"))
					.setText(StringFormater.format(_factura.getPedido().getFecha(),"dd/MM/yyyy"));
		} else {
			((AutoCompleteTextView) findField("pedido"))
					.setText("");
			((TextView) findField("pedido_description")).setText("");
		}

		((EditText) findField("lecturaInicial")).setText(_factura
				.getLecturaInicial().toString());
		((EditText) findField("lecturaFinal"))
				.setText(_factura.getLecturaFinal().toString());
		((EditText) findField("observaciones"))
				.setText(_factura.getObservaciones());
		((EditText) findField("total")).setText(_factura.getTotal().toString());

	}

	/**
	 * One map per client, sorted by code: rowid holds the code, and col_1 to col_3 hold trade
	 * name, legal name and street, mapped to grid_item1 to grid_item4.
	 */
	protected SimpleAdapter getClientesAdapter() {
		if (clientesAdapter == null) {
			int _index = 1;
			String[] _from = new String[] { "rowid", "col_1", "col_2", "col_3" };
			int[] _to = new int[] { R.id.grid_item1, R.id.grid_item2,
					R.id.grid_item3, R.id.grid_item4 };

			List<HashMap<String, String>> _list = new ArrayList<HashMap<String, String>>();

			Iterator<Entity> _it = getClientes().iterator();
			Cliente _cliente;
			while (_it.hasNext()) {
				_index++;
				_cliente = (Cliente) _it.next();

				HashMap<String, String> _map = new HashMap<String, String>();
				_map.put("rowid", _cliente.getCodigo());
				_map.put("col_1", _cliente.getNombreComercial());
				_map.put("col_2", _cliente.getRazonSocial());
				_map.put("col_3", _cliente.getVia());
				_list.add(_map);

			}

			clientesAdapter = new SimpleAdapter(this, _list,
					R.layout.picklist_cliente_row, _from, _to);
		}

		return clientesAdapter;
	}

	/**
	 * Vendors sorted by name, with the code and name columns filled and the last two left empty.
	 */
	protected SimpleAdapter getVendedoresAdapter() {
		if (vendedoresAdapter == null) {
			int _index = 1;
			String[] _from = new String[] { "rowid", "col_1", "col_2", "col_3" };
			int[] _to = new int[] { R.id.grid_item1, R.id.grid_item2,
					R.id.grid_item3, R.id.grid_item4 };

			List<HashMap<String, String>> _list = new ArrayList<HashMap<String, String>>();

			Iterator<Entity> _it = getVendedores().iterator();
			Vendedor _vendedor;
			while (_it.hasNext()) {
				_index++;
				_vendedor = (Vendedor) _it.next();

				HashMap<String, String> _map = new HashMap<String, String>();
				_map.put("rowid", _vendedor.getCodigo());
				_map.put("col_1", _vendedor.getNombre());
				_map.put("col_2", "");
				_map.put("col_3", "");
				
				_list.add(_map);

			}

			vendedoresAdapter = new SimpleAdapter(this, _list,
					R.layout.picklist_vendedor_row, _from, _to);
		}

		return vendedoresAdapter;
	}

	
	/**
	 * One row per order of the invoice's client, sorted by date: serie/numero, date, and machine
	 * code or "Sin máquina".
	 */
	protected SimpleAdapter getPedidosAdapter() {
		if (pedidosAdapter == null) {
			int _index = 1;
			String[] _from = new String[] { "rowid", "col_1", "col_2", "col_3" };
			int[] _to = new int[] { R.id.grid_item1, R.id.grid_item2,
					R.id.grid_item3, R.id.grid_item4 };

			List<HashMap<String, String>> _list = new ArrayList<HashMap<String, String>>();

			Iterator<Entity> _it = getPedidos().iterator();
			Pedido _pedido;
			
			while (_it.hasNext()) {
				_index++;

				_pedido = (Pedido)_it.next();

				HashMap<String, String> _map = new HashMap<String, String>();
				
				_map.put("rowid", _pedido.getSerieNumero());
				_map.put("col_1", StringFormater.format(_pedido.getFecha(),"dd/MM/yyyy"));
				
				Maquina _maquina = _pedido.getMaquina();
				
				_map.put("col_2", _maquina != null?_maquina.getCodigo():"Sin máquina");
				_map.put("col_3", "");
				
				_list.add(_map);
				
			}

			pedidosAdapter = new SimpleAdapter(this, _list,
					R.layout.picklist_pedido_row, _from, _to);
		}

		return pedidosAdapter;
	}

	protected List<Entity> getClientes() {
		return getWorkspace().getEntities("cliente", null, "codigo");
	}

	protected List<Entity> getVendedores() {
		return getWorkspace().getEntities("vendedor", null, "nombre");
	}

	/**
	 * Filters on the selected invoice's client id, so it requires a selected invoice with a
	 * client.
	 */
	protected List<Entity> getPedidos() {
		return getWorkspace().getEntities("pedido", "id_cliente = "+
												     ((Factura)getSelectedEntity()).getCliente().getId(), "fecha" );	}

	
	protected Vendedor getDefaultVendedor() {
		// A null filter leaves it to findEntity which vendedor is returned.
		return (Vendedor) getWorkspace().findEntity("vendedor", null);
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("factura");
	}

}
