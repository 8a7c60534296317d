package info.jalvorix.autoventa.persist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceTest {

	@Test
	public void freshDatabaseHoldsTheSeedRows() {
		Workspace workspace = Main.getWorkspace();
		Aplicacion aplicacion = (Aplicacion) workspace.getEntities("aplicacion", null, null).get(0);
		assertEquals("console", aplicacion.getImpresora());
		assertEquals(1, workspace.getEntities("vendedor", null, null).size());
		assertEquals(1, workspace.getEntities("liquidacion", null, null).size());
		assertNull(workspace.getEntity("cliente", 99));
	}
}
