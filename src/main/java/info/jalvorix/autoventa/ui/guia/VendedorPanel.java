/*
 * Edits a salesperson through seven fields, the last a spinner of companies labelled by
 * razonSocial. loadValues and saveEntity move values between the Vendedor and the fields. The
 * company is matched by its position in getEmpresas, a query ordered by razonsocial like the one
 * that filled the adapter.
 */
package info.jalvorix.autoventa.ui.guia;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.ui.EntityPanel;

import java.util.ArrayList;
import java.util.List;

public class VendedorPanel extends EntityPanel {
	// Adaptadores para los spinners
	private ArrayAdapter<CharSequence> empresasAdapter;
	
	@Override
	protected void configureFields() {
		final LinearLayout layout = (LinearLayout) findViewById(R.id.layoutEntityFields);
		layout.setOrientation(LinearLayout.VERTICAL);

		layout.addView(createField("codigo"));
		layout.addView(createField("nombre"));
		layout.addView(createField("email"));
		layout.addView(createField("serie"));
		layout.addView(createField("numerofactura"));
		layout.addView(createField("ultimoCliente"));
		layout.addView(createSpinnerField("empresa", getEmpresaAdapter()));		
	}

	
	@Override
	public void saveEntity() {
		final Vendedor vendedor = (Vendedor) getSelectedEntity();

		// The code is copied back from its field like the other texts.
		vendedor.setCodigo(((EditText) findField("codigo")).getText().toString());
		vendedor.setNombre(((EditText) findField("nombre")).getText().toString());
		vendedor.setEmail(((EditText) findField("email")).getText().toString());
		vendedor.setSerie(((EditText) findField("serie")).getText().toString());
		// The invoice number goes through the base parse helper; the other text fields keep the
		// raw string.
		vendedor.setNumeroFactura(parseStringToInteger(((EditText) findField("numerofactura")).getText().toString()));
		vendedor.setUltimoCliente(((EditText) findField("ultimoCliente")).getText().toString());
		// The spinner's item id is the adapter position, used as an index into a fresh getEmpresas
		// result. It only picks the right company while both lists keep the same order and length.
		vendedor.setEmpresa((Empresa) getEmpresas().get(new Long(((Spinner)findField("empresa")).getSelectedItemId()).intValue()));
	}

	@Override
	protected void loadValues() {
		final Vendedor vendedor = (Vendedor) getSelectedEntity();

		((EditText) findField("codigo")).setText(vendedor.getCodigo());
		((EditText) findField("nombre")).setText(vendedor.getNombre());
		((EditText) findField("email")).setText(vendedor.getEmail());
		((EditText) findField("serie")).setText(vendedor.getSerie());
		((EditText) findField("numerofactura")).setText(vendedor.getNumeroFactura().toString());
		((EditText) findField("ultimoCliente")).setText(vendedor.getUltimoCliente());
		// The company is found by its place in getEmpresas(), the list the adapter was filled
		// from, so companies with the same razonSocial keep apart.
		if (vendedor.getEmpresa() != null) {
			((Spinner) findField("empresa")).setSelection(
					getEmpresas().indexOf(vendedor.getEmpresa()), true);
		}
	}

	protected ArrayAdapter<CharSequence> getEmpresaAdapter() {
		// Built once. Each company adds its razonSocial, so position n in the spinner is item n of
		// getEmpresas.
		if (empresasAdapter == null) {
			empresasAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, new ArrayList<CharSequence>());
			empresasAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (Entity entity : getEmpresas()) {
				final Empresa empresa = (Empresa) entity;
				empresasAdapter.add(empresa.getRazonSocial());
			}
		}
		return empresasAdapter;
	}

	/**
	 * Queried anew on each call, by saveEntity and loadValues as well as when the adapter is first
	 * built.
	 */
	protected List<Entity> getEmpresas() {
		return getWorkspace().getEntities("empresa", null, "razonsocial");
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("vendedor");
	}
}
