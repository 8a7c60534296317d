/*
 * List screen of payments, in which both editing and viewing open CobroPanel. A payment can be
 * added only when the screen is the detail of an existing, still-pending invoice. Payments can be
 * edited or removed only while they belong to a settlement. Each row shows date, payment method
 * and amount, plus an invoice summary unless the list is an invoice detail. Row text is white when
 * the payment and its invoice share the same settlement, and blue otherwise.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.EntityUtils;
import info.jalvorix.autoventa.persist.agenda.Cobro;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

public class CobroTablePanel extends EntityTablePanel {

	@Override
	protected BaseAdapter configureAdapter() {
		return new CobroAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return CobroPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return CobroPanel.class;
	}

	@Override
	protected boolean addEntity() {
		Bundle _bundle = getIntent().getExtras();
		Factura _factura = null;

		// isFacturaDetail has already checked that the extras and "master" are present. The
		// invoice id is the text after the last '|'.
		if (isFacturaDetail()) {
			String _master = _bundle.getString("master");
			int _index = _master.lastIndexOf('|');
			Integer _id = Integer.valueOf(_master.substring(_index + 1));
			_factura = (Factura) getWorkspace().getEntity("factura", _id);

			if (_factura == null) {
				mostrarMensaje("No encuentro la entidad "
						+ _bundle.getString("master"));
			}
		}

		// Outside an invoice detail _factura stays null, so adding is refused. An id with no
		// invoice shows a message and is refused as well.
		return _factura != null && _factura.isPendiente();
	}

	@Override
	protected boolean updateEntity(Entity entity) {
		// Editing is allowed only for a payment that has a settlement.
		return ((Cobro)entity).getLiquidacion() != null;
	}

	@Override
	protected boolean removeEntity(Entity entity) {
		// Removal follows the same settlement rule as editing.
		return ((Cobro)entity).getLiquidacion() != null;
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("cobro");
	}

	/**
	 * Reads the extras on each call. addEntity and every row's initialize and setEntity call it.
	 */
	protected boolean isFacturaDetail() {
		Bundle _bundle = getIntent().getExtras();

		return (_bundle != null && _bundle.getString("master") != null && _bundle
				.getString("master").startsWith("factura"));
	}

	/**
	 * Differs from the base adapter only in creating CobroRow rows.
	 */
	protected class CobroAdapter extends EntitiesAdapter {

		public CobroAdapter(Context context) {
			super(context);
		}

		protected EntityRow createEntityRow(Context context, Entity entity,
				int position) {
			return new CobroRow(context, entity, position);
		}
	}

	protected class CobroRow extends EntityRow {

		/**
		 * txtFactura stays null in invoice-detail mode, or when creating its view throws.
		 */
		private TextView txtFactura, txtFormaPago, txtFecha, txtImporte;

		public CobroRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}

		@Override
		protected void initialize(Entity entity, int position) {
			Cobro _cobro = (Cobro) entity;
			Factura _factura = _cobro.getFactura();

			// txtFactura exists only under this condition. setEntity writes to it under the same
			// condition, so the two checks must stay in step. It holds for a cobro without invoice
			// too, since the row may be recycled for one with an invoice.
			if (!isFacturaDetail()) {
				try{
					txtFactura = createTextView("factura");
				}catch(Exception ex){
					Log.e("CobroTablePanel","Error factura no existe",ex);
				}
			}
			
			
			newLine();
			txtFecha = createTextView("fecha");
			txtFormaPago = createTextView("formapago");

			txtImporte = createTextView("importe");
		}

		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);

			Cobro _cobro = (Cobro) entity;
			Factura _factura = _cobro.getFactura();
			int _color;
			
			// Compares the invoice's settlement (null when there is no invoice) with the
			// payment's. White means they match, blue means the payment sits under a different
			// settlement.
			if( EntityUtils.equals(_factura != null ? _factura.getLiquidacion() : null, _cobro.getLiquidacion()) ){
				_color = Color.WHITE;
			}else{
				_color = Color.BLUE;
			}

			if (_factura != null && !isFacturaDetail()) {
				Cliente _cliente = _factura.getCliente();

				// Builds serie/numero, a tab, the invoice date as dd/MM/yyyy, a tab, then the
				// client code and name. The client part is empty when there is no client.
				txtFactura.setText(new StringBuilder().append(
						_factura.getSerie()).append("/").append(
						_factura.getNumero()).append("\t").append(
						StringFormater.format(_factura.getFecha(),
								"dd/MM/yyyy")).append("\t").append(
						_cliente != null ? _cliente.getCodigo() + " " + _cliente.getRazonSocial() : "").toString());
				txtFactura.setTextColor(_color);
				
			} else if (!isFacturaDetail()) {
				txtFactura.setText("");
			}

			txtFecha.setText(StringFormater.format(_cobro.getFecha(),
					"dd/MM/yyyy"));
			txtFecha.setTextColor(_color);
			

			txtFormaPago
					.setText((_cobro != null && _cobro.getFormaPago() != null) ? _cobro
							.getFormaPago().getDescripcion()
							: "");
			txtFormaPago.setTextColor(_color);

			// Amount uses a grouped pattern with at most two decimals.
			txtImporte.setText(StringFormater.format(_cobro.getImporte(),
					"##,###,###.##"));
			txtImporte.setTextColor(_color);
		}
	}

}
