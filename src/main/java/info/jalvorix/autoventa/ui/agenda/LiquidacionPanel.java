/*
 * Builds, fills and saves the main form of a Liquidacion inside the EntityPanel framework.
 * configureFields lays out the totals, the bank deposit, header fields and one read-only row per
 * payment form from getTotalCobradoPorFormaPago, each registered under "_" plus its key.
 * loadValues then looks those fields up by the same keys. saveEntity copies back only serie,
 * numero, fecha, cerrada and ingresoBanco, so the totals are display only. store checks the bank
 * deposit against the cash available before handing over to super.store.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Factura;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.ui.EntityPanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.Iterator;
import java.util.Map;

public class LiquidacionPanel extends EntityPanel {

    /**
     * Lays out the fields in a fixed vertical order, grouped by separators, and then appends the
     * dynamic payment-form rows after the cerrada checkbox.
     */
    @SuppressWarnings("unchecked")
	protected void configureFields() {
        LinearLayout layout = (LinearLayout) this.findViewById(R.id.layoutEntityFields);
        layout.setOrientation(LinearLayout.VERTICAL);
        
        layout.addView(createField("totalfacturacion", LinearLayout.HORIZONTAL));
        layout.addView(createSeparator());
        
        layout.addView(createField("ingresoBanco", LinearLayout.HORIZONTAL));
        layout.addView(createSeparator());
        
        layout.addView(createField("totalEfectivo", LinearLayout.HORIZONTAL));
        layout.addView(createField("totalTalon", LinearLayout.HORIZONTAL));
        layout.addView(createField("totalTarjeta", LinearLayout.HORIZONTAL));
        
        layout.addView(createSeparator());
        
        layout.addView(createField("totalCobrado", LinearLayout.HORIZONTAL));
        layout.addView(createSeparator());
        
        layout.addView(createField("serie"));
        layout.addView(createField("numero"));
        layout.addView(createField("fecha"));
        
        layout.addView(this.createBooleanField("cerrada"));
        
        // Each payment form gets a field id of "_" plus its key, which keeps it apart from the
        // fixed property names above; loadValues relies on this same prefix to find the field.
        Liquidacion liquidacion = (Liquidacion) getSelectedEntity();
        Map<String, Double> totales = liquidacion.getTotalCobradoPorFormaPago();
        for(Iterator<String> iFormaCobro = totales.keySet().iterator();iFormaCobro.hasNext();){
    		String formaCobro = iFormaCobro.next();
    		layout.addView(createFormasCobro("_" + formaCobro, formaCobro));
        }
    }
	
	/**
	 * Writes back only the editable values; the totals shown in the form are never copied into the
	 * entity.
	 */
	public void saveEntity() {
		Liquidacion liquidacion = (Liquidacion) getSelectedEntity();
        liquidacion.setSerie(((EditText)this.findField("serie")).getText().toString());
        liquidacion.setNumero(parseStringToInteger(((EditText)this.findField("numero")).getText().toString()));
        liquidacion.setFecha(parseStringToDate(((EditText)this.findField("fecha")).getText().toString()));

        liquidacion.setCerrada(new Boolean(((CheckBox)this.findField("cerrada")).isChecked()));
        // ingresoBanco is the only amount taken from the form; store validates it before
        // persisting.
        liquidacion.setIngresoBanco(parseStringToDouble(((EditText)this.findField("ingresoBanco")).getText().toString()));
    }

    /**
     * Fills every field created in configureFields; ingresoBanco is written with toString rather
     * than the grouping pattern used for the read-only totals, since it is the one editable
     * amount.
     */
    protected void loadValues() {
        Liquidacion liquidacion = (Liquidacion ) getSelectedEntity();
        ((EditText)this.findField("serie")).setText(liquidacion.getSerie());
        ((EditText)this.findField("numero")).setText(liquidacion.getNumero().toString());
        ((EditText)this.findField("fecha")).setText(parseDateToString(liquidacion.getFecha()));

        ((CheckBox)this.findField("cerrada")).setChecked(liquidacion.getCerrada());
        ((EditText)this.findField("ingresoBanco")).setText(liquidacion.getIngresoBanco().toString());
        ((EditText)this.findField("totalfacturacion")).setText(StringFormater.format(liquidacion.getTotalFacturacion(), "##,###,###.##"));
        ((EditText)this.findField("totalCobrado")).setText(StringFormater.format(liquidacion.getTotalCobrado(), "##,###,###.##"));
        ((EditText)this.findField("totalEfectivo")).setText(StringFormater.format(liquidacion.getTotalEfectivo(),"##,###,###.##"));
        ((EditText)this.findField("totalTalon")).setText(StringFormater.format(liquidacion.getTotalTalon(),"##,###,###.##"));
        ((EditText)this.findField("totalTarjeta")).setText(StringFormater.format(liquidacion.getTotalTarjeta(),"##,###,###.##"));

        // Walks the same map keys used in configureFields, so each "_" plus key lookup finds the
        // EditText made by createFormasCobro.
        Map<String, Double> totales = liquidacion.getTotalCobradoPorFormaPago();
        for(Iterator<String> iFormaCobro = totales.keySet().iterator();iFormaCobro.hasNext();){
            String formaCobro = iFormaCobro.next();
            ((EditText)this.findField("_" + formaCobro)).setText(StringFormater.format(totales.get(formaCobro),"##,###,###.##"));
        }
    }

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("liquidacion");
	}
	
	/**
	 * Builds one label-over-value row; the label is lowercased before StringFormater.capitalize,
	 * and the value box is disabled and registered with addField so findField can reach it by
	 * idProperty.
	 */
	protected LinearLayout createFormasCobro(String idProperty, String label){
		LinearLayout linearLayout = new LinearLayout(this);
    	linearLayout.setOrientation(LinearLayout.VERTICAL);
    	TextView twLabel = new TextView(this);
    	twLabel.setText(StringFormater.capitalize(label.toLowerCase()));
		linearLayout.addView(twLabel,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		EditText editText = new EditText(this);        
		editText.setMinWidth(20);
		editText.setEnabled(false);
    	linearLayout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	this.addField(idProperty,editText);
		return linearLayout;
	}
	
    /**
     * Rejects a deposit larger than cash collected plus the vendedor's cash balance, for example
     * totalEfectivo 300, saldoCaja 50 and ingresoBanco 400 gives 400 > 350 and throws, and also
     * rejects a negative deposit.
     */
    public void store() throws PersistenceException {
    	Liquidacion liquidacion = (Liquidacion ) getSelectedEntity();
		if (liquidacion.getIngresoBanco() > 
				liquidacion.getTotalEfectivo() + liquidacion.getVendedor().getSaldoCaja())
			throw new PersistenceException("Importe a ingresar superior al saldo.");
		if (liquidacion.getIngresoBanco() < 0)
			throw new PersistenceException("No puede realizar un ingreso en negativo.");
		// fecha is overwritten with each factura's date in iteration order, so it ends as the last
		// factura's date; with no facturas it stays unchanged.
		for (Iterator<Entity> iFactura = liquidacion.getFacturas().iterator();iFactura.hasNext();){
			Factura factura = (Factura) iFactura.next();
			liquidacion.setFecha(factura.getFecha());
		}
    	super.store();
    }

}
