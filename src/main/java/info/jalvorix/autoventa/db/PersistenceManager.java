/*
 * Keeps the app's SQLite database: it builds every table from the supplied entity mappings on
 * first install and migrates older databases step by step in onUpgrade. It also offers thin
 * wrappers for transactions, insert, update, delete and id queries. getEntityValues reads one row
 * by id and converts each column to the Java type its mapped Property declares, returning the
 * values keyed by property name. The mappings map, keyed by entity name, is shared by table
 * creation, migration and reading, and must hold every name the upgrade steps look up. The
 * contadoroid table holds a counter row created next to the other tables.
 */
package info.jalvorix.autoventa.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import info.jalvorix.autoventa.persist.Entity;
import info.jalvorix.autoventa.persist.EntityMapping;
import info.jalvorix.autoventa.persist.Property;
import info.jalvorix.autoventa.persist.misc.PlantillaMapping;
import info.jalvorix.autoventa.persist.stock.TarifaArticuloMapping;
import info.jalvorix.autoventa.util.text.StringFormater;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PersistenceManager extends SQLiteOpenHelper {
	
	/**
	 * Schema milestones in ascending order. onUpgrade runs every block whose constant is greater
	 * than the stored version, so a new step needs a larger number here and a matching block at
	 * the end of onUpgrade.
	 */
	public static final int DATABASE_VERSION_HIGH = 10;
	public static final int DATABASE_VERSION_LONG_SERVIDOR = 20;
	public static final int DATABASE_VERSION_FECHA_ALTA = 50;
	public static final int DATABASE_VERSION_DEUDA = 60;
	public static final int DATABASE_VERSION_CONTROL_LOTE = 70;
	public static final int DATABASE_VERSION_PLANTILLA = 80;
	public static final int DATABASE_VERSION_EMAIL = 91;
	public static final int DATABASE_VERSION_SIN_MAIL = 102;
	public static final int DATABASE_VERSION_TOTALES_PERS= 110;
	public static final int DATABASE_VERSION_RALLAS= 120;
	public static final int DATABASE_VERSION_TARIFAS = 130;
	public static final int DATABASE_VERSION_TARIFAS_2 = 132;
	public static final int DATABASE_VERSION_TARIFAS_CLIENTE = 140;
	public static final int DATABASE_VERSION_PEDIDOS = 150;
	public static final int DATABASE_VERSION_NUMERO_PEDIDO = 160;
	public static final int DATABASE_VERSION_TOTAL_DEUDA = 161;
	public static final int DATABASE_VERSION_LOTES = 162;
	public static final int DATABASE_VERSION_ORDEN_LOTES = 163;
	public static final int DATABASE_VERSION_CADUCIDAD_LOTES = 164;
	public static final int DATABASE_VERSION_MAQUINAS = 165;
	public static final int DATABASE_VERSION_OBSEQUIOS = 166;
	public static final int DATABASE_VERSION_NUMERO_OBSEQUIO = 167;
	public static final int DATABASE_VERSION_ECOLOGICO = 168;
	public static final int DATABASE_VERSION_NUMERO_MAQUINA = 169;
	public static final int DATABASE_VERSION_FORMAS_COBRO_V = 170;
	public static final int DATABASE_VERSION_PRECIO_FIJO = 171;
	public static final int DATABASE_VERSION_FAMILIA_AGRUPAR = 172;
	public static final int DATABASE_VERSION_TARIFA_ARTICULO = 173;
	public static final int DATABASE_VERSION_REPARAR = 174;
	public static final int DATABASE_VERSION_MULTI_CLIENTE = 175;
	public static final int DATABASE_VERSION_REPARACIONES = 176;
	public static final int DATABASE_VERSION_REPARACIONES_M = 179;
	public static final int DATABASE_VERSION_OBSERVACIONES_FRA = 190;
	public static final int DATABASE_VERSION_MAQUINA_PEDIDO = 192;
	public static final int DATABASE_VERSION_ARTICULO_MAQUINA = 195;
	public static final int DATABASE_VERSION_PEDIDO_FACTURA = 200;
	public static final int DATABASE_VERSION_LECTURA_MAQUINA = 210;
	public static final int DATABASE_VERSION_EFECTIVO_BANCO = 220;
	public static final int DATABASE_VERSION_SALDO_CAJA = 230;
	public static final int DATABASE_VERSION_ENVIO_FACTURA = 231;
	public static final int DATABASE_VERSION_ENVIO_FACTURA_2 = 232;
	public static final int DATABASE_VERSION_ULTIMA_FACTURA = 233;
	public static final int DATABASE_VERSION_LOTE_PEDIDO = 234;
	public static final int DATABASE_VERSION_FACT_PEDIDO = 235;
	public static final int DATABASE_VERSION_FACTOR_BLUETOOTH = 236;
	
	// Database Version
	public static final int DATABASE_VERSION = DATABASE_VERSION_FACTOR_BLUETOOTH;
	// Database Name
    public static final String DATABASE_NAME = "autoventa";
	/**
	 * Primary key column of every table. Its length plus one (3) is also how many characters
	 * getEntityValues strips from an "id_" foreign-key column name.
	 */
	public static final String COLUMN_ID = "id";
	
	/**
	 * Shared parsers behind parseStringToDate and parseStringToDateTime. They use the device's
	 * default time zone and locale, and parse reads only as much of the text as the pattern needs.
	 */
	protected static final SimpleDateFormat STRING_TO_DATE = new SimpleDateFormat("yyyy-MM-dd");
	protected static final SimpleDateFormat STRING_TO_DATE_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	/**
	 * Entity name to mapping, keyed by names such as "aplicacion" or "lote" that onUpgrade looks
	 * up. A missing key yields null, and createTable then throws on it.
	 */
	private Map<String,EntityMapping> mappings;

	/**
	 * SQLiteOpenHelper opens lazily: onCreate or onUpgrade runs on the first getWritableDatabase
	 * or getReadableDatabase call, after it compares the stored version with DATABASE_VERSION.
	 */
	public PersistenceManager(Context context, Map<String, EntityMapping> mappings) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mappings = mappings;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A fresh install builds the current schema directly from the mappings and never passes
		// through onUpgrade, so each mapping's create statement must already hold every column the
		// upgrade steps add.
		createTableContadorOid(db);
	    
		Iterator<EntityMapping> iterator=mappings.values().iterator();
		while (iterator.hasNext()) {
			EntityMapping entityMapping = iterator.next();
			createTable(db, entityMapping);
	    }
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("PM","Actualización de " + oldVersion + " a " + newVersion);
		// Skipped for databases stored at version 2 as well as those at 10 or above. Existing rows
		// get 0 for the three new flags.
		if (oldVersion < DATABASE_VERSION_HIGH && oldVersion != 2) {
			Log.i("PM","Actualización HIGH");
			db.execSQL("ALTER TABLE aplicacion add column highresolution boolean;");
			db.execSQL("ALTER TABLE aplicacion add column imprimircabecera boolean;");
			db.execSQL("ALTER TABLE aplicacion add column modificararticulos boolean;");
			db.execSQL("update aplicacion set highresolution = 0, imprimircabecera = 0, modificararticulos = 0;");
		}
		// Rebuilds aplicacion: the table is renamed aside, a fresh one is created from the current
		// mapping, and only the listed columns are copied across. Any other column takes whatever
		// the new table's definition gives it.
		if (oldVersion < DATABASE_VERSION_LONG_SERVIDOR) {
			Log.i("PM","Actualización LONG_SERVIDOR");
			StringBuffer buff = new StringBuffer();
			buff.append(COLUMN_ID + ",");
			buff.append("codigo,");
			buff.append("rutaservidor,");
			buff.append("rutaservidorlocal,");
			buff.append("usuarioservidor,");
			buff.append("passwordservidor,");
			buff.append("passwordadministrador,");
			buff.append("impresora,");
			buff.append("tipoimpresora,");
			buff.append("highresolution,");
			buff.append("imprimircabecera,");
			buff.append("modificararticulos");
			
			String columns = buff.toString();
			// The rename must come first so the freshly created table can take the name
			// aplicacion.
			db.execSQL("ALTER TABLE aplicacion RENAME TO tmp_aplicacion;");
			createTable(db, mappings.get("aplicacion"));
			db.execSQL("INSERT INTO aplicacion (" + columns + ") SELECT " + columns+ " FROM tmp_aplicacion;");
		}
		if (oldVersion < DATABASE_VERSION_FECHA_ALTA) {
			db.execSQL("ALTER TABLE cliente add column fechaalta timestamp;");
		}
		if (oldVersion < DATABASE_VERSION_DEUDA) {
			db.execSQL("ALTER TABLE cliente add column totaldeuda float;");
		}
		if (oldVersion < DATABASE_VERSION_CONTROL_LOTE) {
			db.execSQL("ALTER TABLE articulo add column controllote boolean;");
		}
		if (oldVersion < DATABASE_VERSION_PLANTILLA) {
			// Plantilla here and the tarifa-articulo table further down are created from new
			// mapping instances rather than from the mappings map.
			createTable(db, new PlantillaMapping());
		}
		if (oldVersion < DATABASE_VERSION_EMAIL) {
			db.execSQL("ALTER TABLE vendedor add column email varchar(30);");
		}
		if (oldVersion < DATABASE_VERSION_SIN_MAIL) {
			db.execSQL("ALTER TABLE aplicacion add column endesarrollo boolean;");
			db.execSQL("update aplicacion set endesarrollo = 0;");
		}
		if (oldVersion < DATABASE_VERSION_TOTALES_PERS) {
			db.execSQL("ALTER TABLE factura add column total float;");
			db.execSQL("ALTER TABLE factura add column totalpendiente float;");
		}
		if (oldVersion < DATABASE_VERSION_RALLAS) {
			db.execSQL("ALTER TABLE aplicacion add column imprimirrallas boolean;");
			// The new column copies each row's imprimircabecera value rather than a constant.
			db.execSQL("update aplicacion set imprimirrallas = imprimircabecera;");
		}		
		if (oldVersion < DATABASE_VERSION_TARIFAS) {
			db.execSQL("ALTER TABLE articulo add column fechatarifa timestamp;");
			db.execSQL("ALTER TABLE ultimaventa add column preciotarifa float;");
			db.execSQL("update ultimaventa set preciotarifa = 0;");
		}		
		if (oldVersion < DATABASE_VERSION_TARIFAS_2) {
			db.execSQL("ALTER TABLE lineafactura add column preciotarifa float;");
			db.execSQL("update lineafactura set preciotarifa = 0;");
		}		
		if (oldVersion < DATABASE_VERSION_TARIFAS_CLIENTE) {
			createTable(db, mappings.get("tarifa"));
		}		
		if (oldVersion < DATABASE_VERSION_PEDIDOS) {
			createTable(db, mappings.get("pedido"));
			createTable(db, mappings.get("lineapedido"));
			db.execSQL("ALTER TABLE vendedor add column numeropedido int4;");
		}		
		// Runs for any database below 160, including one that only received the column at step
		// 150, so numeropedido ends at -1 either way.
		if (oldVersion < DATABASE_VERSION_NUMERO_PEDIDO) {
			db.execSQL("update vendedor set numeropedido = -1;");
		}
		if (oldVersion < DATABASE_VERSION_TOTAL_DEUDA) {
			db.execSQL("ALTER TABLE vendedor add column totalpendiente float;");
		}		
		if (oldVersion < DATABASE_VERSION_LOTES) {
			createTable(db, mappings.get("lote"));
		}		
		// Drops and recreates lote, losing its rows. Example: from version 150, lote is created at
		// step 162, then dropped and recreated at 163 and again at 164, so every drop finds an
		// existing table.
		if (oldVersion < DATABASE_VERSION_ORDEN_LOTES) {
			db.execSQL("drop TABLE lote;");
			createTable(db, mappings.get("lote"));
		}		
		if (oldVersion < DATABASE_VERSION_CADUCIDAD_LOTES) {
			db.execSQL("drop TABLE lote;");
			createTable(db, mappings.get("lote"));
		}		
		if (oldVersion < DATABASE_VERSION_MAQUINAS) {
			createTable(db, mappings.get("maquina"));
			createTable(db, mappings.get("tipomaquina"));
			createTable(db, mappings.get("marca"));
		}
		if (oldVersion < DATABASE_VERSION_OBSEQUIOS) {
			createTable(db, mappings.get("obsequio"));
			createTable(db, mappings.get("lineaobsequio"));
		}
		if (oldVersion < DATABASE_VERSION_NUMERO_OBSEQUIO) {
			db.execSQL("ALTER TABLE vendedor add column numeroobsequio int4;");
			db.execSQL("update vendedor set numeroobsequio = -1;");
		}		
		if (oldVersion < DATABASE_VERSION_ECOLOGICO) {
			db.execSQL("ALTER TABLE empresa add column textoecologico varchar(60);");
			db.execSQL("ALTER TABLE empresa add column codigoccpae varchar(15);");
			db.execSQL("ALTER TABLE empresa add column codigooperadorccpae varchar(15);");
			db.execSQL("ALTER TABLE articulo add column ecologico boolean;");
			db.execSQL("ALTER TABLE articulo add column productoue boolean;");
			db.execSQL("update articulo set ecologico = 0, productoue = 0;");
		}
		if (oldVersion < DATABASE_VERSION_FORMAS_COBRO_V) {
			db.execSQL("ALTER TABLE empresa add column formascobrovendedor varchar(50);");
			db.execSQL("update empresa set formascobrovendedor = '';");
		}
		if (oldVersion < DATABASE_VERSION_PRECIO_FIJO) {
			db.execSQL("ALTER TABLE articulo add column preciofijoventa boolean;");
			db.execSQL("update articulo set preciofijoventa = 0;");
		}
		if (oldVersion < DATABASE_VERSION_FAMILIA_AGRUPAR) {
			db.execSQL("ALTER TABLE articulo add column agruparcantidades boolean;");
			db.execSQL("ALTER TABLE articulo add column familia varchar(15);");
			db.execSQL("update articulo set agruparcantidades = 0, familia = '';");
		}
		if (oldVersion < DATABASE_VERSION_TARIFA_ARTICULO) {
			createTable(db, new TarifaArticuloMapping());
		}
		if (oldVersion < DATABASE_VERSION_MULTI_CLIENTE) {
			db.execSQL("ALTER TABLE empresa add column multiCliente boolean;");
			db.execSQL("update empresa set multiCliente = 0;");
		}
		if (oldVersion < DATABASE_VERSION_REPARACIONES) {
			createTable(db, mappings.get("reparacion"));
			createTable(db, mappings.get("lineareparacion"));
			db.execSQL("ALTER TABLE vendedor add column numeroreparacion int4;");
			db.execSQL("update vendedor set numeroreparacion = -1;");
		}
		// The same drop-and-recreate for both repair tables. From version 175 they are first
		// created at step 176 and then replaced here, so their rows are always discarded.
		if (oldVersion < DATABASE_VERSION_REPARACIONES_M) {
			db.execSQL("DROP TABLE reparacion;");
			db.execSQL("DROP TABLE lineareparacion;");
			createTable(db, mappings.get("reparacion"));
			createTable(db, mappings.get("lineareparacion"));
		}
		if (oldVersion < DATABASE_VERSION_OBSERVACIONES_FRA) {
			db.execSQL("ALTER TABLE factura add column observaciones varchar(50);");
			db.execSQL("update factura set observaciones = '';");
		}
		if (oldVersion < DATABASE_VERSION_MAQUINA_PEDIDO) {
			db.execSQL("ALTER TABLE pedido add column id_maquina int4;");
			db.execSQL("update pedido set id_maquina = -1;");
		}
		if (oldVersion < DATABASE_VERSION_ARTICULO_MAQUINA) {
			db.execSQL("ALTER TABLE maquina add column id_articulo int4;");
			db.execSQL("update maquina set id_articulo = -1;");
		}
		if (oldVersion < DATABASE_VERSION_PEDIDO_FACTURA) {
			db.execSQL("ALTER TABLE factura add column id_pedido int4;");
			db.execSQL("ALTER TABLE factura add column lecturainicial int4;");
			db.execSQL("ALTER TABLE factura add column lecturafinal int4;");
			db.execSQL("update factura set id_pedido = -1, lecturainicial = 0, lecturafinal = 0;");
		}
		if (oldVersion < DATABASE_VERSION_LECTURA_MAQUINA) {
			db.execSQL("ALTER TABLE maquina add column ultimalectura int4;");
			db.execSQL("update maquina set ultimalectura = 0;");
		}
		if (oldVersion < DATABASE_VERSION_EFECTIVO_BANCO) {
			db.execSQL("ALTER TABLE liquidacion add column ingresobanco float;");
			db.execSQL("update liquidacion set ingresobanco = 0;");
		}
		if (oldVersion < DATABASE_VERSION_SALDO_CAJA) {
			db.execSQL("ALTER TABLE vendedor add column saldocaja float;");
		}
		if (oldVersion < DATABASE_VERSION_ENVIO_FACTURA) {
			db.execSQL("ALTER TABLE cliente add column enviarfacturas boolean;");
			db.execSQL("update cliente set enviarfacturas = 0;");
			// Moves the existing address into a new varchar(50) column. The old column is renamed
			// aside, a new one with the original name is added, and the values are copied;
			// _correoelectronico stays in the table.
			db.execSQL("ALTER TABLE cliente rename column correoelectronico to _correoelectronico;");
			db.execSQL("ALTER TABLE cliente add column correoelectronico varchar(50);");
			db.execSQL("update cliente set correoelectronico = _correoelectronico;");
		}
		if (oldVersion < DATABASE_VERSION_ENVIO_FACTURA_2) {
			db.execSQL("ALTER TABLE cliente add column enviarfactura boolean;");
			db.execSQL("update cliente set enviarfactura = 0;");
		}
		if (oldVersion < DATABASE_VERSION_ULTIMA_FACTURA) {
			db.execSQL("ALTER TABLE vendedor add column ultimafecha timestamp;");
			// Every vendedor row gets the device's current date at upgrade time, formatted as
			// yyyy-MM-dd to match STRING_TO_DATE.
			db.execSQL("update vendedor set ultimafecha = '" + StringFormater.format(new Date(System.currentTimeMillis()), "yyyy-MM-dd") + "';");
		}
		if (oldVersion < DATABASE_VERSION_LOTE_PEDIDO) {
			db.execSQL("ALTER TABLE lineapedido add column lote varchar(50);");
			db.execSQL("update lineapedido set lote = '';");
		}
		if (oldVersion < DATABASE_VERSION_FACT_PEDIDO) {
			db.execSQL("ALTER TABLE pedido add column id_factura int4;");
			db.execSQL("update pedido set id_factura = -1;");
		}
		if (oldVersion < DATABASE_VERSION_FACTOR_BLUETOOTH) {
			// Existing rows get a factor of 1.
			db.execSQL("ALTER TABLE aplicacion add column factorbluetooth float;");
			db.execSQL("update aplicacion set factorbluetooth = 1;");
		}
	}

	/**
	 * Creates the counter table with one row, id 0 and contador 0, which getId reads.
	 */
	private void createTableContadorOid(SQLiteDatabase db) {
		Log.i("PM","Creando tabla contadoroid");
		db.execSQL("create table contadoroid (id int4" + ", contador int4 );");
    	db.execSQL("insert into contadoroid (id" + ", contador ) values " + "(0" + ", 0" + ");");
	}

	/**
	 * Runs the mapping's own CREATE statement. A null mapping throws NullPointerException at the
	 * log call, before any SQL runs.
	 */
	private void createTable(SQLiteDatabase db, EntityMapping map) {
		Log.i("PM","Creando tabla " + map.getEntityName());
		db.execSQL(map.getCreateTable());
	}

	/**
	 * All these wrappers act on the writable database. Callers pair them as beginTransaction, the
	 * work, commitTransaction, then endTransaction; endTransaction commits only if
	 * commitTransaction was called since begin, and otherwise rolls back.
	 */
	public boolean isTransactionActive() {
		return getWritableDatabase().inTransaction();
	}

	public void beginTransaction() {
		getWritableDatabase().beginTransaction();
	}

	public void commitTransaction() {
		getWritableDatabase().setTransactionSuccessful();
	}

	public void endTransaction() {
		getWritableDatabase().endTransaction();
	}

	/**
	 * Returns the contador value of the first contadoroid row, or 0 if the table is empty. It only
	 * reads and never changes the counter.
	 */
	public Integer getId() {
		Cursor queryCursor = query("contadoroid",new String[]{"contador"},null, null, null, null, null);
		int oid = 0;
		if (queryCursor.moveToNext()) {
			
			oid = queryCursor.getInt(0);//oid columna
		}
		queryCursor.deactivate();
		queryCursor.close();
		return new Integer(oid);
	}

	/**
	 * Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does. update
	 * and delete below return the number of rows affected.
	 */
	public long insert(String entityName, String nullColumnHack, ContentValues values) {
		return getWritableDatabase().insert(entityName, nullColumnHack, values);
	}

	public long update(String entityName, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(entityName, values, whereClause, whereArgs);
	}

	public int delete(String entityName, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(entityName, whereClause, whereArgs);
	}

	/**
	 * Shared read path for getId, getOidsEntities and getEntityValues.
	 */
	private Cursor query(String entityName, String[] columns, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
		return getReadableDatabase().query(entityName, columns, whereClause, whereArgs, groupBy, having, orderBy);
	}

	/**
	 * Collects column 0, the id, of every matching row in cursor order. No match gives an empty
	 * list, never null.
	 */
	public List<Integer> getOidsEntities(EntityMapping map, String whereClause, String[] whereArgs, String groupBy, String having, String orderBy) {
		List<Integer> oids = new ArrayList<Integer>();
		Cursor queryCursor = query(map.getEntityName(), new String[]{"id"},whereClause, whereArgs, groupBy, having, orderBy);
		while (queryCursor.moveToNext()) {

			oids.add(new Integer(queryCursor.getInt(0)));
			
		}
		queryCursor.deactivate();
		queryCursor.close();
		return oids;
	}
	
	/**
	 * The raw query must select the id as its first column, since only column 0 is read, and it is
	 * read as an int.
	 */
	public List<Integer> getOidsEntities(String query, String[] whereArgs) {
		List<Integer> oids = new ArrayList<Integer>();
		Cursor queryCursor = getReadableDatabase().rawQuery(query, whereArgs);
		while (queryCursor.moveToNext()) {
			oids.add(new Integer(queryCursor.getInt(0)));
		}
		queryCursor.deactivate();
		queryCursor.close();
		return oids;
	}

	/**
	 * Returns null when no row has this id, and otherwise a TreeMap keyed by property name. The id
	 * is concatenated into the where clause, so a null id becomes "id=null", which matches no row.
	 */
	public Map<String, Object> getEntityValues(EntityMapping entityMapping, Integer id) {
		Cursor queryCursor = query(entityMapping.getEntityName(), null, "id=" + id, null, null, null, null);

		Map<String, Object> map = null;
		
		try {
			if (queryCursor.moveToNext()) {
				map = new TreeMap<String, Object>();
				int i=0;
				while (i < queryCursor.getColumnNames().length) {
					String columnName = queryCursor.getColumnName(i).toString();
					// Foreign-key columns are named id_ followed by the property: "id_pedido"
					// minus its first 3 characters becomes "pedido" for the property lookup. The
					// plain "id" column has no underscore and is kept as it is.
					if (columnName.startsWith("id_")) {
						columnName = columnName.substring(COLUMN_ID.length() + 1);
					}
					Property property = entityMapping.getProperty(columnName);
					if (property!=null) {
						Class<?> propertyDataType = property.getDataType();
						// The first matching branch wins. isAssignableFrom tests whether the
						// property type is that class or a supertype of it, so an Object-typed
						// property is read as a String. A property whose type matches no branch is
						// left out of the map without a log.
						if (propertyDataType.isAssignableFrom(String.class)) {
							map.put(columnName, queryCursor.getString(i));
						} else if (propertyDataType.isAssignableFrom(Double.class)) {
							map.put(columnName, queryCursor.getDouble(i));
						} else if (propertyDataType.isAssignableFrom(Integer.class)) {
							map.put(columnName, queryCursor.getInt(i));
						} else if (propertyDataType.isAssignableFrom(Date.class)) {
							String cFecha  = queryCursor.getString(i);
							Log.i("PersistenceManager","Fecha "+cFecha);
							// Date columns are stored as "yyyy-MM-dd" (10 characters) or "yyyy-MM-dd
							// HH:mm" (16 characters). The time part is only parsed when the stored
							// text is longer than 10 characters and the property size also allows more
							// than 10.
							// A NULL column, as in rows written before the column was added, reads as
							// null like an empty one.
							if (cFecha == null) {
								map.put(columnName, null);
							} else if (cFecha.length() > 10 && property.getSize() > 10 ) {
								map.put(columnName, parseStringToDateTime(cFecha));	
							} else {
								map.put(columnName, parseStringToDate(cFecha));	
							}
						} else if (propertyDataType.isAssignableFrom(Boolean.class)) {
							// Booleans are stored as integers; only 1 maps to true, and any other
							// value maps to false.
							map.put(columnName, new Boolean(queryCursor.getInt(i)==1?true:false));
						} else if (propertyDataType.isAssignableFrom(StringBuffer.class)) {
							// A StringBuffer property receives the raw byte array from the blob,
							// not a StringBuffer.
							map.put(columnName, queryCursor.getBlob(i));
						} else if (Entity.class.isAssignableFrom(propertyDataType)) {
							// Entity references keep the full column name, such as "id_pedido",
							// holding the foreign key as an int. Every other branch uses the
							// stripped name.
							map.put(queryCursor.getColumnName(i).toString(), queryCursor.getInt(i));
						}
					} else {
						// Columns without a mapped property are logged and skipped, so the map
						// holds only mapped properties.
						Log.e("PersistenceManager","No se encuentra propiedad "+columnName);
					}
					i++;
				}
			}
		} finally {
			// The finally block closes the cursor even when a conversion throws.
			queryCursor.deactivate();
			queryCursor.close();
		}
		return map;
	}

	/**
	 * Returns null and logs when the text doesn't start with a yyyy-MM-dd date. Any text after the
	 * date is ignored, so a 16-character "yyyy-MM-dd HH:mm" value whose property size is 10 or
	 * less parses to midnight of that day.
	 */
	protected Date parseStringToDate(String date) {
		Date dResult = null;
		try {
			dResult = STRING_TO_DATE.parse(date);
		} catch (ParseException e) {
			Log.e("Parse Date","Error al parsear la fecha "+date);
		}
		
		return dResult;
	}

	/**
	 * Needs both the date and the HH:mm part. A date-only string fails here and yields null, which
	 * is why getEntityValues calls this only for text longer than 10 characters.
	 */
	protected Date parseStringToDateTime(String date) {
		Date dResult = null;
		try {
			dResult = STRING_TO_DATE_TIME.parse(date);
		} catch (ParseException e) {
			Log.e("Parse Date","Error al parsear la fecha "+date);
		}
		return dResult;
	}

}
