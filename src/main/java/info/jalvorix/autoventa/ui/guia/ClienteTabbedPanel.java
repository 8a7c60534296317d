/*
 * Builds the tab host for one cliente: optional document tabs chosen from the vendedor's counters,
 * then fixed tabs, with the cliente's edit form always last. The vendedor is looked up through the
 * workspace on each check. The tab title is built from the selected cliente's codigo and names.
 * Detail tabs opened here have their readOnly extra stripped.
 */
package info.jalvorix.autoventa.ui.guia;

import android.content.Intent;
import android.widget.TabHost;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.guia.Vendedor;
import info.jalvorix.autoventa.ui.EntityTabbedPanel;
import info.jalvorix.autoventa.ui.agenda.FacturaTablePanel;
import info.jalvorix.autoventa.ui.agenda.ObsequioTablePanel;
import info.jalvorix.autoventa.ui.agenda.PedidoTablePanel;
import info.jalvorix.autoventa.ui.agenda.ReparacionTablePanel;

public class ClienteTabbedPanel extends EntityTabbedPanel {

	@Override
	protected void configureTabs(TabHost tabHost) {
		// A counter of -1 hides the tab; for example numeroFactura -1 leaves out factura, while 0
		// adds it. Each condition makes its own getVendedor lookup.
		if (getVendedor().getNumeroFactura().intValue() > -1) {
			addTab(tabHost, "factura", createDetailIntent(FacturaTablePanel.class));
		}
		if (getVendedor().getNumeroPedido().intValue() > -1) {
			addTab(tabHost, "pedido", createDetailIntent(PedidoTablePanel.class));
		}
		if (getVendedor().getNumeroObsequio().intValue() > -1) {
			addTab(tabHost, "obsequio", createDetailIntent(ObsequioTablePanel.class));
		}
		if (getVendedor().getNumeroReparacion().intValue() > -1) {
			addTab(tabHost, "reparacion", createDetailIntent(ReparacionTablePanel.class));
		}
		addTab(tabHost, "ultimaventa", createDetailIntent(UltimaVentaTablePanel.class));
		addTab(tabHost, "maquina", createDetailIntent(MaquinaTablePanel.class));
		// The edit form uses createIntent rather than createDetailIntent, so it does not pass
		// through the readOnly removal below.
		addTab(tabHost, "cliente", createIntent(ClientePanel.class));
	}

	protected boolean updateEntity(Entity entity) {
		return true;
	}
	@Override
	protected String getTabbedTitle() {
		Cliente cliente = (Cliente) getSelectedEntity();
		// String.valueOf and append both render a null as the text "null", giving for example "C12
		// name\nnull" when nombre comercial is missing.
		return new StringBuilder(String.valueOf(cliente.getCodigo())).append(" ").
				append(cliente.getRazonSocial()).
				append("\n").append(cliente.getNombreComercial()).toString();
	}
	
	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("cliente");
	}
	
	@Override
	protected Intent createDetailIntent(Class<?> intentClass, String filter) {
		Intent intent = super.createDetailIntent(intentClass, filter);
		// Whatever readOnly value the base class put on the intent is dropped, so detail panels
		// from this tab host never receive it.
		intent.removeExtra("readOnly");
		return intent;
	}
	
	protected Vendedor getVendedor() {
		return (Vendedor) getWorkspace().findEntity("vendedor", null);
	}

}
