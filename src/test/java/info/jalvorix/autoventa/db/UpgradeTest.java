/*
 * Builds a database as the previous schema version left it: a column is dropped and a date is
 * cleared in the current schema, and the stored version is lowered. A new Workspace then opens the
 * database, and the test checks what the upgrade restores: factorbluetooth set to 1 on the
 * aplicacion row, the client's data kept, the current version stored, and one row in each listed
 * table.
 */
package info.jalvorix.autoventa.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.persist.Workspace;
import info.jalvorix.autoventa.persist.aplicacion.Aplicacion;
import info.jalvorix.autoventa.persist.guia.Cliente;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A database written at version 235 opens at 236 through PersistenceManager.onUpgrade.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

	@Test
	public void version235DatabaseIsUpgradedKeepingItsRows() throws Exception {
		// One client is stored through the shared Workspace so its survival through the upgrade
		// can be checked.
		Workspace workspace = Main.getWorkspace();
		Cliente cliente = (Cliente) workspace.newEntity("cliente");
		cliente.setCodigo("C1");
		cliente.setRazonSocial("BAR PEPE");
		workspace.store("cliente", cliente);

		// The installed database as version 235 wrote it: the 236 schema without factorbluetooth.
		Application app = RuntimeEnvironment.getApplication();
		String path = app.getDatabasePath(PersistenceManager.DATABASE_NAME).getPath();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		// The file is edited directly with SQLiteDatabase, bypassing the Workspace and its cache.
		db.execSQL("alter table aplicacion drop column factorbluetooth");
		db.execSQL("update cliente set fechaalta = null");
		// Lowering the stored version is what makes the next open go through the upgrade path.
		db.setVersion(PersistenceManager.DATABASE_VERSION_FACT_PEDIDO);
		db.close();

		// As the application starts: a new Workspace opens it.
		Workspace upgraded = new Workspace(app);
		// loadXMLResources is called as at start-up before reading entities.
		upgraded.loadXMLResources(app);
		Aplicacion aplicacion = (Aplicacion) upgraded.getEntities("aplicacion", null, null).get(0);
		assertEquals("console", aplicacion.getImpresora());
		// The restored column reads back as 1 for the existing row.
		assertEquals(Integer.valueOf(1), aplicacion.getFactorBluetooth());
		Cliente leido = (Cliente) upgraded.findEntity("cliente", new String[] { "C1" });
		assertEquals("BAR PEPE", leido.getRazonSocial());
		// The cleared fechaalta stays null, so the upgrade does not fill it in.
		assertNull(leido.getFechaAlta());

		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		// The file now records DATABASE_VERSION.
		assertEquals(PersistenceManager.DATABASE_VERSION, db.getVersion());
		assertEquals(1, count(db, "aplicacion where factorbluetooth = 1"));
		// Each of these tables still holds exactly one row.
		for (String table : new String[] { "empresa", "vendedor", "liquidacion", "cliente" }) {
			assertEquals(table, 1, count(db, table));
		}
		db.close();
	}

	private int count(SQLiteDatabase db, String table) {
		// The table argument may carry a where clause, as the factorbluetooth check does, because
		// it is concatenated into the SQL.
		Cursor c = db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}
}
