/*
 * Builds the configuration tabs: the application tab always, and the company and seller tabs only
 * when the launching intent's "limited" extra is false, which is also passed on to the application
 * tab.
 */
package info.jalvorix.autoventa.ui.util;

import android.content.Intent;
import android.widget.TabHost;

import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.ui.EntityTabbedPanel;
import info.jalvorix.autoventa.ui.aplicacion.AplicacionPanel;
import info.jalvorix.autoventa.ui.aplicacion.EmpresaPanel;
import info.jalvorix.autoventa.ui.guia.VendedorPanel;

public class Configuracion extends EntityTabbedPanel {

	@Override
	protected void configureTabs(TabHost tabs) {
		Intent iApli = createIntent(AplicacionPanel.class);
		// The intent must carry extras or getExtras() is null; a missing "limited" key reads as
		// false and shows all three tabs.
		iApli.putExtra("limited", getIntent().getExtras().getBoolean("limited"));
		addTab(tabs, "aplicacion", iApli);
		if (!getIntent().getExtras().getBoolean("limited")) {
			addTab(tabs, "empresa", createIntent(EmpresaPanel.class));
			addTab(tabs, "vendedor", createIntent(VendedorPanel.class));
		}
	}

	@Override
	protected String getTabbedTitle() {
		return "Configuración";
	}

	@Override
	protected EntityMapping getEntityMapping() {
		return getWorkspace().getMapping("aplicacion");
	}
}
