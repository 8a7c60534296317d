/*
 * Shows a gift document (Obsequio) in two tabs, its line items and its header, and prepares new
 * gifts before the header tab edits them. When opened from a client record, newEntity reads the
 * client id from the "master" extra and fills in the client, the default seller, the seller's
 * serie and the seller's next gift number; any new gift is also tied to the first open liquidation
 * found. store advances the seller's gift counter on add, refreshes the title view and then saves
 * through the base class. The title built by getTabbedTitle is also sent as the "subtitle" extra
 * on detail intents made by the two-argument createDetailIntent.
 */
package info.jalvorix.autoventa.ui.agenda;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;

import info.jalvorix.autoventa.R;
import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.agenda.Liquidacion;
import info.jalvorix.autoventa.persist.agenda.Obsequio;
import info.jalvorix.autoventa.persist.aplicacion.Empresa;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.ui.EntityTabbedPanel;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.util.List;

public class ObsequioTabbedPanel extends EntityTabbedPanel {

    protected CharSequence[] items = {"Cliente", "Vendedor"};
    protected boolean[] selected = {true, true};
    
    /**
     * Tabs appear in the order they are added: line items first, then the header form.
     */
    protected void configureTabs(TabHost tabs) {
        addTab(tabs, "lineaobsequio", createDetailIntent(LineaObsequioTablePanel.class));
        addTab(tabs, "obsequio", createIntent(ObsequioPanel.class));
    }

    /**
     * Builds two lines: serie/number and the date as dd/MM/yy, then client code and business name
     * when a client is set. For example, serie A and numero 12 give "Obsequio : A/12 Fecha : "
     * followed by the date. A selected entity is required.
     */
    protected String getTabbedTitle() {
        Obsequio obsequio = (Obsequio)this.getSelectedEntity();
        StringBuffer title = new StringBuffer();
        title.append("Obsequio : ");
        title.append(obsequio.getSerie());
        title.append("/");
        title.append(obsequio.getNumero());
        title.append(" Fecha : ");
        title.append(StringFormater.format(obsequio.getFecha(), "dd/MM/yy"));
        title.append("\n");
        if (obsequio.getCliente() != null) {
            title.append(obsequio.getCliente().getCodigo());
            title.append(" ");
            title.append(obsequio.getCliente().getRazonSocial());
        }
        return title.toString();
    }
    
    protected Entity newEntity() {
        Obsequio entity = (Obsequio)super.newEntity();
        Bundle extras = this.getIntent().getExtras();
        if (extras != null && extras.getString("master") != null) {
            String master = extras.getString("master");
            // The master value is expected to end in "|<id>", so "cliente|42" loads client 42.
            // With no '|', lastIndexOf gives -1 and the whole string is parsed, so Integer.valueOf
            // throws NumberFormatException.
            if (master.startsWith("cliente")) {
                // the client id follows the last '|' of the master value
                int pos = master.lastIndexOf('|');
                Integer id = Integer.valueOf(master.substring(pos + 1));
                Cliente cliente = (Cliente)this.getWorkspace().getEntity("cliente", id);
                if (cliente != null) {
                    // The number comes from the seller's next gift number; store writes it back to
                    // the seller so the following gift gets the next one.
                    Vendedor vendedor = this.getDefaultVendedor();
                    entity.setCliente(cliente);
                    entity.setVendedor(vendedor);
                    entity.setNumero(vendedor.getProximoNumeroObsequio());
                    entity.setSerie(vendedor.getSerie());
                }
            }
        }
        // "cerrada=0" keeps only open liquidations, and the first one returned is used; with none
        // the gift stays without a liquidation.
        List<Entity> liquidaciones = this.getWorkspace().getEntities("liquidacion", "cerrada=0", null);
        if (!liquidaciones.isEmpty()) {
            entity.setLiquidacion((Liquidacion)liquidaciones.get(0));
        }
        return entity;
    }
    
    public void store() throws PersistenceException {
        Obsequio obsequio = (Obsequio)this.getSelectedEntity();
        Log.i("ObsequioTabbedPanel", "Empresa " + this.getEmpresa() + " obsequio " + obsequio);
        // The seller counter moves only when adding, so editing an existing gift never changes it.
        if (this.isAdd()) {
            Vendedor vendedor = obsequio.getVendedor();
            vendedor.setNumeroObsequio(obsequio.getNumero());
            this.getWorkspace().store("vendedor", vendedor);
        }
        // The title is refreshed before the base save so the header shows the current serie,
        // number and client.
        TextView textTitle = (TextView)this.findViewById(R.id.tabbedTitle);
        textTitle.setText(getTabbedTitle());
        super.store();
    }
    
    protected Intent createDetailIntent(Class<?> activityClass, String filter) {
        Intent intent = super.createDetailIntent(activityClass, filter);
        intent.putExtra("subtitle", getTabbedTitle());
        return intent;
    }
    
    protected EntityMapping getEntityMapping() {
        return this.getWorkspace().getMapping("obsequio");
    }
    
    protected Vendedor getDefaultVendedor() {
        return (Vendedor)this.getWorkspace().findEntity("vendedor", null);
    }

    private Empresa getEmpresa() {
        return (Empresa)this.getWorkspace().getEntities("empresa", null, null).get(0);
    }
}
