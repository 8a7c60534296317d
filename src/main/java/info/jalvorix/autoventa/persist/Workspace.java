/*
 * Ties the entity mappings to the database and caches one instance per entity name and id. The
 * constructor registers the mappings in load order and gives them to the PersistenceManager, and
 * loadXMLResources seeds a database in which no id has been handed out yet. newEntity takes ids
 * from a single counter shared by every table. getEntity loads rows on demand and resolves
 * references through itself, while store and delete write to the database and keep the cache in
 * step. Lists returned by getEntities write changes back, most public methods are synchronized on
 * the workspace, and rollback drops the whole cache.
 */
package info.jalvorix.autoventa.persist;

import info.jalvorix.autoventa.db.PersistenceManager;
import info.jalvorix.autoventa.persist.agenda.CobroMapping;
import info.jalvorix.autoventa.persist.agenda.FacturaMapping;
import info.jalvorix.autoventa.persist.agenda.LineaFacturaMapping;
import info.jalvorix.autoventa.persist.agenda.LineaObsequioMapping;
import info.jalvorix.autoventa.persist.agenda.LineaPedidoMapping;
import info.jalvorix.autoventa.persist.agenda.LineaReparacionMapping;
import info.jalvorix.autoventa.persist.agenda.LiquidacionMapping;
import info.jalvorix.autoventa.persist.agenda.ObsequioMapping;
import info.jalvorix.autoventa.persist.agenda.PedidoMapping;
import info.jalvorix.autoventa.persist.agenda.ReparacionMapping;
import info.jalvorix.autoventa.persist.aplicacion.AplicacionMapping;
import info.jalvorix.autoventa.persist.aplicacion.EmpresaMapping;
import info.jalvorix.autoventa.persist.guia.ClienteMapping;
import info.jalvorix.autoventa.persist.guia.MaquinaMapping;
import info.jalvorix.autoventa.persist.guia.UltimaVentaMapping;
import info.jalvorix.autoventa.persist.guia.VendedorMapping;
import info.jalvorix.autoventa.persist.misc.FormaPagoMapping;
import info.jalvorix.autoventa.persist.misc.MarcaMapping;
import info.jalvorix.autoventa.persist.misc.PlantillaMapping;
import info.jalvorix.autoventa.persist.misc.RutaMapping;
import info.jalvorix.autoventa.persist.misc.TipoMaquinaMapping;
import info.jalvorix.autoventa.persist.stock.ArticuloMapping;
import info.jalvorix.autoventa.persist.stock.LoteMapping;
import info.jalvorix.autoventa.persist.stock.TarifaArticuloMapping;
import info.jalvorix.autoventa.persist.stock.TarifaMapping;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

/**
 * The entities of one database: one instance per entity name and id, read and written through the
 * PersistenceManager.
 */
public class Workspace {

	/**
	 * Keyed by entityName in a LinkedHashMap, so values() keeps the load order that
	 * loadXMLResources walks.
	 */
	private Map<String, EntityMapping> mappings = new LinkedHashMap<String, EntityMapping>();
	/**
	 * Maps each entity name to its ids and instances; getEntity returns the same instance for an
	 * id until delete, deleteTable or rollback drops it.
	 */
	private Map<String, Map<Integer, Entity>> entities = new HashMap<String, Map<Integer, Entity>>();
	private PersistenceManager persistenceManager;

	public Workspace(Context context) {
		// In load order: each mapping comes after those its references point to.
		EntityMapping[] all = new EntityMapping[] { new AplicacionMapping(), new EmpresaMapping(),
				new VendedorMapping(), new FormaPagoMapping(), new RutaMapping(), new ArticuloMapping(),
				new TarifaArticuloMapping(), new LoteMapping(), new MarcaMapping(), new TipoMaquinaMapping(),
				new ClienteMapping(), new MaquinaMapping(), new LiquidacionMapping(), new FacturaMapping(),
				new LineaFacturaMapping(), new CobroMapping(), new PedidoMapping(), new LineaPedidoMapping(),
				new ObsequioMapping(), new LineaObsequioMapping(), new ReparacionMapping(),
				new LineaReparacionMapping(), new UltimaVentaMapping(), new TarifaMapping(),
				new PlantillaMapping() };
		for (EntityMapping mapping : all) {
			mappings.put(mapping.getEntityName(), mapping);
		}
		// The PersistenceManager receives the same mapping map that this workspace searches.
		persistenceManager = new PersistenceManager(context, mappings);
	}

	/**
	 * Stores the rows of each mapping's raw XML resource when no id was handed out yet, that is,
	 * in a database just created. The entities reach this workspace through Main, so it must be
	 * the one Main returns.
	 */
	public void loadXMLResources(Context context) {
		if (persistenceManager.getId().intValue() != 0) {
			return;
		}
		// Every seed row goes into one transaction, so a failure in any resource rolls back the
		// rows of every mapping and empties the cache; the exception is only logged.
		beginTransaction();
		try {
			for (EntityMapping mapping : mappings.values()) {
				for (Map<String, Object> map : mapping.getEntityXmlReader()
						.read(context.getResources().openRawResource(mapping.getIdXMLResource()))) {
					// Each seed row takes a fresh id from the counter before set(map) runs, and
					// set resolves references by public key against the rows stored before it.
					Entity entity = newEntity(mapping.getEntityName());
					entity.set(map);
					store(mapping, entity);
				}
			}
			commit();
		} catch (Exception e) {
			Log.e("Workspace", "Error al cargar los datos iniciales", e);
			rollback();
		}
	}

	public EntityMapping getMapping(String entityName) {
		return mappings.get(entityName);
	}

	/**
	 * A linear search by exact class, so an instance of an unmapped subclass gives null.
	 */
	public EntityMapping getMapping(Class<?> entityClass) {
		for (EntityMapping mapping : mappings.values()) {
			if (mapping.getEntityClass().equals(entityClass)) {
				return mapping;
			}
		}
		return null;
	}

	/**
	 * Creates the inner map on first use of a name, so callers never see null.
	 */
	private Map<Integer, Entity> getCache(String entityName) {
		Map<Integer, Entity> cache = entities.get(entityName);
		if (cache == null) {
			cache = new HashMap<Integer, Entity>();
			entities.put(entityName, cache);
		}
		return cache;
	}

	/**
	 * A new, unsaved entity with a fresh id from the contadoroid counter.
	 */
	public synchronized Entity newEntity(String entityName) {
		// Reads the counter, adds one and writes it back before building the instance: with the
		// counter at 41, the entity gets 42 and the counter becomes 42. The id is used up even if
		// the entity is never stored.
		Integer id = new Integer(persistenceManager.getId().intValue() + 1);
		ContentValues values = new ContentValues();
		values.put("contador", id);
		persistenceManager.update("contadoroid", values, "id=0", null);
		try {
			// The entity class needs a public no-argument constructor; any reflection failure
			// becomes an IllegalStateException.
			AbstractEntity entity = (AbstractEntity) getMapping(entityName).getEntityClass().newInstance();
			entity.setId(id);
			return entity;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Registers an unsaved entity, so that getEntity finds it.
	 */
	public synchronized void setEntity(String entityName, Entity entity) {
		// Replaces any instance already cached under the same id.
		getCache(entityName).put(entity.getId(), entity);
	}

	/**
	 * Null for an unknown id.
	 */
	public synchronized Entity getEntity(String entityName, Integer id) {
		// A null id never reaches the database.
		Entity entity = getCache(entityName).get(id);
		if (entity == null && id != null) {
			EntityMapping mapping = getMapping(entityName);
			// Null values mean the row does not exist, and the method returns null.
			Map<String, Object> values = persistenceManager.getEntityValues(mapping, id);
			if (values != null) {
				try {
					AbstractEntity loaded = (AbstractEntity) mapping.getEntityClass().newInstance();
					loaded.setId(id);
					// Registered before its references are resolved, which may lead back to it.
					setEntity(entityName, loaded);
					load(mapping, loaded, values);
					entity = loaded;
				} catch (Exception e) {
					// The half-loaded instance is taken out of the cache so that a later call
					// reads it again.
					getCache(entityName).remove(id);
					throw new IllegalStateException("Error al leer " + entityName + " " + id, e);
				}
			}
		}
		return entity;
	}

	/**
	 * Calls, for each persistent column present in the row, the setter that takes the property's
	 * own type rather than String; the id, absent columns and properties without such a setter are
	 * passed over.
	 */
	private void load(EntityMapping mapping, AbstractEntity entity, Map<String, Object> values) throws PersistenceException {
		for (Property property : mapping.getProperties()) {
			String column = property.getColumnName();
			if (!property.isPersistent() || property.getName().equals("id") || !values.containsKey(column)) {
				continue;
			}
			Object value = values.get(column);
			if (property.isReference()) {
				// A reference of -1, 0 or to no row reads as null.
				Integer id = (Integer) value;
				value = id == null || id.intValue() <= 0 ? null
						: getEntity(getMapping(property.getDataType()).getEntityName(), id);
			} else if (value instanceof byte[]) {
				// Blob columns come back as bytes and become a StringBuffer, decoded with the
				// platform charset, which is the reverse of what store does.
				value = new StringBuffer(new String((byte[]) value));
			}
			Method setter = entity.findSetter(property.getName(), property.getDataType());
			if (setter != null) {
				entity.invoke(setter, value);
			}
		}
	}

	/**
	 * where is raw SQL on the columns, null for every row; a null order is the mapping's.
	 */
	public synchronized List<Entity> getEntities(String entityName, String where, String order) {
		EntityMapping mapping = getMapping(entityName);
		// The where text gets no arguments, so any values have to be written into the SQL itself.
		return getEntities(entityName, persistenceManager.getOidsEntities(mapping, where, null, null, null,
				order == null ? mapping.getDefaultOrder() : order));
	}

	/**
	 * sql selects the ids in its first column; null gives every row.
	 */
	public synchronized List<Entity> getEntities(String entityName, String sql) {
		if (sql == null) {
			return getEntities(entityName, null, null);
		}
		return getEntities(entityName, persistenceManager.getOidsEntities(sql, null));
	}

	/**
	 * Each id goes through getEntity, so cached instances are reused; an id whose row has gone
	 * adds a null.
	 */
	private List<Entity> getEntities(String entityName, List<Integer> ids) {
		List<Entity> list = new ArrayList<Entity>();
		for (Integer id : ids) {
			list.add(getEntity(entityName, id));
		}
		return new EntityList(entityName, list);
	}

	/**
	 * The first entity whose public keys, in declaration order, equal keys; null keys give the
	 * first row.
	 */
	public synchronized Entity findEntity(String entityName, String[] keys) {
		EntityMapping mapping = getMapping(entityName);
		String where = null;
		if (keys != null) {
			StringBuffer buff = new StringBuffer();
			for (Property property : mapping.getPublicKeys()) {
				// Builds "a=? and b=?" from the public keys in declaration order, so keys[0] binds
				// to the first public key.
				buff.append((buff.length() > 0 ? " and " : "") + property.getColumnName() + "=?");
			}
			for (String key : keys) {
				// A null key gives no entity before any query runs.
				if (key == null) {
					return null;
				}
			}
			where = buff.toString();
		}
		List<Integer> ids = persistenceManager.getOidsEntities(mapping, where, keys, null, null, mapping.getDefaultOrder());
		// When several rows match, the first in the mapping's default order wins.
		return ids.isEmpty() ? null : getEntity(entityName, ids.get(0));
	}

	public synchronized void store(String entityName, Entity entity) throws PersistenceException {
		store(getMapping(entityName), entity);
	}

	/**
	 * Inserts the entity, or updates the row with its id. Dates are written as yyyy-MM-dd (with
	 * HH:mm when the property size is over 10), booleans as 1/0 and references as the id, or -1.
	 */
	public synchronized void store(EntityMapping mapping, Entity entity) throws PersistenceException {
		ContentValues values = new ContentValues();
		for (Property property : mapping.getProperties()) {
			if (!property.isPersistent() || property.getName().equals("id")) {
				continue;
			}
			Object value = ((AbstractEntity) entity).get(property);
			String column = property.getColumnName();
			if (property.isReference()) {
				// A null reference is written as -1, which load reads back as null.
				values.put(column, value == null ? -1 : ((Entity) value).getId());
			} else if (value == null) {
				// A null date is written empty, which reads back as null.
				values.put(column, property.getDataType().equals(Date.class) ? "" : null);
			} else if (value instanceof Date) {
				// The same text toMap gives: a property of size 16 keeps hours and minutes.
				values.put(column, mapping.toText(property, value));
			} else if (value instanceof Boolean) {
				values.put(column, ((Boolean) value).booleanValue() ? 1 : 0);
			} else if (value instanceof Double) {
				values.put(column, (Double) value);
			} else if (value instanceof Integer) {
				values.put(column, (Integer) value);
			} else if (value instanceof StringBuffer) {
				// A StringBuffer is written as bytes in the platform charset and read back by load
				// as a StringBuffer.
				values.put(column, value.toString().getBytes());
			} else {
				values.put(column, value.toString());
			}
		}
		// Whether a row with this id exists decides between insert and update; an entity fresh
		// from newEntity has none, so its first store inserts it with that id.
		String[] id = new String[] { entity.getId().toString() };
		if (persistenceManager.getOidsEntities(mapping, "id=?", id, null, null, null).isEmpty()) {
			values.put("id", entity.getId());
			// An insert result of -1 is taken as failure.
			if (persistenceManager.insert(mapping.getEntityName(), null, values) == -1) {
				throw new PersistenceException("No se ha podido guardar " + mapping.getName());
			}
		} else {
			persistenceManager.update(mapping.getEntityName(), values, "id=?", id);
		}
		// After the write, this object becomes the cached instance for its id, and later getEntity
		// calls return it.
		setEntity(mapping.getEntityName(), entity);
	}

	public synchronized void delete(EntityMapping mapping, Entity entity) throws PersistenceException {
		// The row and the cache entry go, but any entity still holding this object in a field
		// keeps it.
		persistenceManager.delete(mapping.getEntityName(), "id=?", new String[] { entity.getId().toString() });
		getCache(mapping.getEntityName()).remove(entity.getId());
	}

	public synchronized void deleteTable(String entityName) throws PersistenceException {
		// A null where deletes every row of the table; then its cache is emptied.
		persistenceManager.delete(entityName, null, null);
		getCache(entityName).clear();
	}

	public synchronized boolean isTransactionActive() {
		return persistenceManager.isTransactionActive();
	}

	public synchronized void beginTransaction() {
		persistenceManager.beginTransaction();
	}

	public synchronized void commit() throws PersistenceException {
		// The cache is kept, since the committed rows match it.
		persistenceManager.commitTransaction();
		persistenceManager.endTransaction();
	}

	/**
	 * Ends the transaction without success and drops the cached instances, which may hold what
	 * it undid.
	 */
	public synchronized void rollback() {
		persistenceManager.endTransaction();
		// Every entity name is cleared, not only those the transaction touched; objects callers
		// already hold stay in their hands, but getEntity will build new ones.
		entities.clear();
	}

	/**
	 * A list that writes through: add and set store, remove, removeAll and clear delete.
	 */
	private class EntityList extends ArrayList<Entity> {

		private static final long serialVersionUID = 1L;
		/**
		 * The entity name every write of this list goes to.
		 */
		private String entityName;

		EntityList(String entityName, List<Entity> list) {
			super(list);
			this.entityName = entityName;
		}

		private void store(Entity entity) {
			try {
				Workspace.this.store(entityName, entity);
			} catch (PersistenceException e) {
				throw new IllegalStateException(e);
			}
		}

		private void delete(Object entity) {
			try {
				Workspace.this.delete(getMapping(entityName), (Entity) entity);
			} catch (PersistenceException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean add(Entity entity) {
			// The store runs first, so when it fails an IllegalStateException is thrown and the
			// list is unchanged.
			store(entity);
			return super.add(entity);
		}

		@Override
		public void add(int index, Entity entity) {
			store(entity);
			super.add(index, entity);
		}

		@Override
		public Entity set(int index, Entity entity) {
			store(entity);
			return super.set(index, entity);
		}

		@Override
		public Entity remove(int index) {
			// get throws for a bad index before any row is deleted.
			delete(get(index));
			return super.remove(index);
		}

		@Override
		public boolean remove(Object entity) {
			// Only an entity in the list is deleted; for any other object nothing is written and
			// the result is false.
			if (contains(entity)) {
				delete(entity);
			}
			return super.remove(entity);
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			// Works on a copy so that passing this list itself is allowed; it returns true
			// whatever was removed.
			for (Object entity : new ArrayList<Object>(collection)) {
				remove(entity);
			}
			return true;
		}

		@Override
		public void clear() {
			// Deletes the row of every element, then empties the list in one step.
			for (Entity entity : this) {
				delete(entity);
			}
			super.clear();
		}
	}
}
