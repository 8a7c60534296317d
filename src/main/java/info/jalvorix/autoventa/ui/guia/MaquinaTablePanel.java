/*
 * Lists machines ordered by code, with the delete button hidden, and opens MaquinaPanel both to
 * edit and to view a row. MaquinaRow builds each row: initialize creates its text views once and
 * setEntity fills them for the machine shown. When the list is a client's detail, known from a
 * "master" extra starting with "cliente", the client line is left out of each row.
 */
package info.jalvorix.autoventa.ui.guia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Maquina;
import info.jalvorix.autoventa.ui.EntityTablePanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Map;

public class MaquinaTablePanel extends EntityTablePanel {

	public static final String NO_LOTE = "-";
	/**
	 * Request code that marks the add-multiple screen's result in onActivityResult.
	 */
	private final static int ADD_MULTIPLE = 25; // constante de las máquina multiples

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // ocultamos el botón de borrar
		ocultarBoton((Button) findViewById(R.id.btnDelete));
	}

	@Override
	public void onClick(View v) {
		// The add-multiple button opens another instance of this same list for a result; every
		// other click goes to the base class.
		if (v.getId() == R.id.btnAddMultiple) {
			final Intent intent = new Intent();
			intent.setClass(this, MaquinaTablePanel.class);
			this.startActivityForResult(intent, ADD_MULTIPLE);
		} else {
			super.onClick(v);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Only an OK result from that screen calls newEntityIntent; any other result does nothing
		// here.
		case ADD_MULTIPLE:
			if (resultCode == RESULT_OK)  {
				newEntityIntent();
			}
			break;
		}
	}

	@Override
	protected BaseAdapter configureAdapter() {
		return new MaquinaAdapter(this);
	}

	@Override
	protected Class<?> getEditEntityActivityClass() {
		return MaquinaPanel.class;
	}

	@Override
	protected Class<?> getViewEntityActivityClass() {
		return MaquinaPanel.class;
	}

	@Override
	protected Map<String, ?> getExtras() {
		return null;
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("maquina");
	}

	@Override
	protected String getDefaultOrder() {
		return "codigo";
	}

	/**
	 * Reads the same "master" extra that MaquinaPanel.newEntity uses to preset the client.
	 */
	protected boolean isClienteDetail() {
		final Bundle extras = getIntent().getExtras();
		return (extras != null && extras.getString("master") != null 
					&& extras.getString("master").startsWith("cliente"));
	}

	protected class MaquinaAdapter extends EntitiesAdapter {

		public MaquinaAdapter(Context context) {
			super(context);
		}

		@Override
		protected EntityRow createEntityRow(Context context, Entity entity, int position) {
			return new MaquinaRow(context, entity, position);
		}
	}

	protected class MaquinaRow extends EntityRow {

		private TextView txtCodigo;
		private TextView txtCliente;
		private TextView txtTipoMaquina;
		private TextView txtMarca;
		private TextView txtModelo;
		private TextView txtUltimaLectura;

		public MaquinaRow(Context context, Entity entity, int position) {
			super(context, entity, position);
		}

		@Override
		protected void initialize(Entity entity, int position) {
			final Maquina maquina = (Maquina) entity;
			final Cliente cliente = maquina.getCliente();
			
			// Layout: code and type on the first line, the client on its own line when shown, then
			// brand, model and reading in bold.
			txtCodigo = createTextView("codigo");
			txtCodigo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			txtTipoMaquina = createTextView("tipoMaquina");
			// txtCliente is created only under this test, and setEntity repeats the test before
			// writing to it, since the field is null otherwise.
			if (cliente != null && !isClienteDetail()) {
				newLine();
				txtCliente = createTextView("cliente");
			}			
			newLine();
			txtMarca = createTextView("marca");
			txtMarca.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			txtModelo = createTextView("modelo");
			txtModelo.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			txtUltimaLectura = createTextView("ultimaLectura");
			txtUltimaLectura.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		}

		@Override
		public void setEntity(Entity entity) {
			super.setEntity(entity);
			final Maquina maquina = (Maquina) entity;
			final Cliente cliente = maquina.getCliente();

			// An empty code shows a placeholder instead of a blank cell.
			txtCodigo.setText(maquina.getCodigo().length() > 0 ? maquina
					.getCodigo() : "<<< NUEVA >>>");
			txtTipoMaquina.setText(maquina.getTipoMaquina() != null ? maquina.getTipoMaquina().getDescripcion() : "");
			if (cliente != null && !isClienteDetail()) {
				txtCliente.setText(cliente.getCodigo() + " " + cliente.getRazonSocial());
			}
			txtMarca.setText(maquina.getMarca() != null ? maquina.getMarca().getDescripcion() : "");
			txtModelo.setText(maquina.getModelo());
			// The reading is grouped in thousands through StringFormater and carries a "Lectura :
			// " prefix.
			txtUltimaLectura.setText("Lectura : " +
					StringFormater.format(maquina.getUltimaLectura(), "###,###,###"));
		}
	}
}
