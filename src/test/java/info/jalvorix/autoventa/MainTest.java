/*
 * Robolectric tests of the main menu. pulsar clicks an entry, answers the administrator password
 * dialog when given a password, and returns the Intent of whatever screen started. The tests check
 * that every entry opens a screen, and that screens with a list show rows. They also check that a
 * wrong password opens Configuracion flagged as limited and keeps three administration lists
 * closed. Finally, they check that edit panels opened with entity -1 build fields inside a
 * Workspace transaction that leaving ends.
 */
package info.jalvorix.autoventa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import info.jalvorix.autoventa.persist.PersistenceException;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.guia.Cliente;
import info.jalvorix.autoventa.persist.stock.Articulo;
import info.jalvorix.autoventa.ui.EntityPanel;
import info.jalvorix.autoventa.ui.agenda.LiquidacionPanel;
import info.jalvorix.autoventa.ui.aplicacion.AplicacionPanel;
import info.jalvorix.autoventa.ui.aplicacion.AplicacionTablePanel;
import info.jalvorix.autoventa.ui.aplicacion.EmpresaPanel;
import info.jalvorix.autoventa.ui.aplicacion.EmpresaTablePanel;
import info.jalvorix.autoventa.ui.guia.ClientePanel;
import info.jalvorix.autoventa.ui.guia.VendedorPanel;
import info.jalvorix.autoventa.ui.guia.VendedorTablePanel;
import info.jalvorix.autoventa.ui.stock.ArticuloPanel;
import info.jalvorix.autoventa.ui.util.Configuracion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** Clicks a menu entry, answers its password dialog when given a password, returns what started. */
	private Intent pulsar(Main main, int position, String password) {
		ListView menu = (ListView) main.findViewById(R.id.listMenu);
		// The position doubles as the row id; no item view is passed.
		menu.performItemClick(null, position, position);
		// Idling the main looper runs whatever the click queued before the dialog is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		if (password != null) {
			// The latest dialog is taken as the password prompt, and its view is cast straight to
			// EditText, so the prompt's view must be the field itself.
			AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialogo).getView()).setText(password);
			// The second idle lets the screen start, or the error dialog appear, before the
			// started Intent is read.
			dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Gives null when nothing started, which the wrong-password test relies on; reading it
		// also consumes it, so each call sees only its own click.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void eachMenuEntryOpensItsScreenWithItsRows() throws PersistenceException {
		// Rows are stored through the shared Workspace before Main starts, so the list screens
		// have something to show.
		Workspace workspace = Main.getWorkspace();
		Cliente cliente = (Cliente) workspace.newEntity("cliente");
		cliente.setCodigo("C1");
		workspace.store("cliente", cliente);
		Articulo articulo = (Articulo) workspace.newEntity("articulo");
		articulo.setCodigo("A1");
		workspace.store("articulo", articulo);

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The menu shows exactly one item per entry of Main.OPCIONES.
		assertEquals(Main.OPCIONES.length, ((ListView) main.findViewById(R.id.listMenu)).getCount());
		for (int i = 0; i < Main.OPCIONES.length; i++) {
			// Entries 4 to 7 are answered with "admin"; the others open without a dialog.
			Intent intent = pulsar(main, i, i >= 4 && i <= 7 ? "admin" : null);
			@SuppressWarnings("unchecked")
			Class<Activity> clase = (Class<Activity>) shadowOf(intent).getIntentClass();
			Activity pantalla = Robolectric.buildActivity(clase, intent).setup().get();
			ListView filas = (ListView) pantalla.findViewById(R.id.listview);
			// Screens without R.id.listview skip the row check.
			if (filas != null) {
				assertTrue(Main.OPCIONES[i], filas.getCount() > 0);
			}
		}
		// Entry 1 is expected to open in read-only mode.
		assertTrue(pulsar(main, 1, null).getBooleanExtra("readOnly", false));
	}

	@Test
	public void configuracionIsFullOnlyWithTheAdministratorPassword() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		String[] passwords = { "mal", "admin" };
		for (String password : passwords) {
			// Entry 4 opens Configuracion with either password; "mal" sets the limited extra and
			// "admin" leaves it false.
			Intent intent = pulsar(main, 4, password);
			assertEquals(Configuracion.class.getName(), intent.getComponent().getClassName());
			assertEquals(password.equals("mal"), intent.getBooleanExtra("limited", false));
			// Each started Configuracion is also built, so its setup runs with both values of the
			// extra.
			Robolectric.buildActivity(Configuracion.class, intent).setup();
		}
		// No password dialog is left showing once "admin" has been accepted.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void aplicacionesEmpresasVendedoresOpenOnlyWithTheAdministratorPassword() throws PersistenceException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Class<?>[] listas = { AplicacionTablePanel.class, EmpresaTablePanel.class, VendedorTablePanel.class };
		for (int i = 0; i < listas.length; i++) {
			// Entries 5, 6 and 7 match the three list classes in order; a wrong password starts
			// nothing and shows the error text instead.
			assertNull(pulsar(main, 5 + i, "mal"));
			assertEquals("Contraseña de administrador incorrecta",
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			assertEquals(listas[i].getName(), pulsar(main, 5 + i, "admin").getComponent().getClassName());
		}
		// with no aplicacion there is no password to ask: Aplicaciones opens to create one
		Workspace workspace = Main.getWorkspace();
		// Main.getAplicacion supplies the row to delete; pulsar then passes null, so no dialog is
		// answered.
		workspace.delete(workspace.getMapping("aplicacion"), Main.getAplicacion());
		assertEquals(AplicacionTablePanel.class.getName(), pulsar(main, 5, null).getComponent().getClassName());
	}

	@Test
	public void editScreensOpenInAddMode() {
		Class<?>[] paneles = { ClientePanel.class, ArticuloPanel.class, LiquidacionPanel.class,
				AplicacionPanel.class, EmpresaPanel.class, VendedorPanel.class };
		for (Class<?> panel : paneles) {
			// entity -1 is the extra that opens each panel with a new entity.
			Intent intent = new Intent().putExtra("entity", -1);
			@SuppressWarnings("unchecked")
			EntityPanel pantalla = Robolectric.buildActivity((Class<EntityPanel>) panel, intent).setup().get();
			// Add mode is checked by the panel having built at least one field.
			LinearLayout campos = (LinearLayout) pantalla.findViewById(R.id.layoutEntityFields);
			assertTrue(panel.getSimpleName(), campos.getChildCount() > 0);
			// Opening an editor leaves a Workspace transaction active; onBackPressed must end it
			// before the next panel is built.
			assertTrue(Main.getWorkspace().isTransactionActive());
			pantalla.onBackPressed();
			assertFalse(Main.getWorkspace().isTransactionActive());
		}
	}
}
