/*
 * Describes how one entity type maps to a table: its names, class, default order, XML seed
 * resource and reader, plus an ordered list of properties that starts with the id. Workspace walks
 * that list to create the table, store and load rows, and find rows by public keys. toMap and
 * toText turn an entity back into the texts that AbstractEntity.set reads. The fields are
 * protected and the constructor adds only the id, so everything else is left to subclasses.
 */
package info.jalvorix.autoventa.persist;

import info.jalvorix.autoventa.Main;
import info.jalvorix.autoventa.xml.EntityXmlReader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityMapping {

	protected String name;
	protected String plural;
	/**
	 * entityName is the table name and the key Workspace registers the mapping under; name appears
	 * in error messages.
	 */
	protected String entityName;
	/**
	 * Passed as the SQL order by Workspace whenever a caller gives none.
	 */
	protected String defaultOrder;
	protected Class<?> entityClass;
	/**
	 * The raw resource whose rows entityXmlReader yields when Workspace seeds a new database.
	 */
	protected int idXMLResource;
	protected EntityXmlReader entityXmlReader;
	/**
	 * Joins the public keys when another entity's text refers to this one ("serie|numero").
	 */
	protected String keySeparator = "|";

	/**
	 * Its order is the column order of create table, the order in which set calls setters, and the
	 * key order of toMap.
	 */
	private List<Property> properties = new ArrayList<Property>();

	protected EntityMapping() {
		super();
		// The id comes first: an Integer of size 8 that is neither a public key nor required.
		add(new Property("id", "Id", Integer.class, 8, false, false));
	}

	/**
	 * No check for duplicates; getProperty returns the first of two equal names.
	 */
	public void add(Property property) {
		properties.add(property);
	}

	/**
	 * Ignores case; null when absent.
	 */
	public Property getProperty(String propertyName) {
		for (Property property : properties) {
			if (property.getName().equalsIgnoreCase(propertyName)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * The live list, so a change made through it shows in every later walk.
	 */
	public List<Property> getProperties() {
		return properties;
	}

	public String getName() {
		return name;
	}

	public String getPlural() {
		return plural;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getDefaultOrder() {
		return defaultOrder;
	}

	public Class<?> getEntityClass() {
		return entityClass;
	}

	public int getIdXMLResource() {
		return idXMLResource;
	}

	public EntityXmlReader getEntityXmlReader() {
		return entityXmlReader;
	}

	/**
	 * Only persistent properties get a column: an id, a String codigo of size 10 and a reference
	 * cliente give "create table articulo (id int4, codigo varchar(10), id_cliente int4);".
	 */
	public String getCreateTable() {
		StringBuffer buff = new StringBuffer("create table " + entityName + " (");
		String separator = "";
		for (Property property : properties) {
			if (property.isPersistent()) {
				buff.append(separator + property.getColumnName() + " " + getColumnType(property));
				separator = ", ";
			}
		}
		return buff.append(");").toString();
	}

	/**
	 * A reference stores the id of the entity it points to, hence int4 whatever its class; any
	 * unlisted type, such as the StringBuffer that Workspace writes as bytes, becomes blob.
	 */
	private String getColumnType(Property property) {
		Class<?> type = property.getDataType();
		if (property.isReference() || type.equals(Integer.class)) {
			return "int4";
		} else if (type.equals(String.class)) {
			return "varchar(" + property.getSize() + ")";
		} else if (type.equals(Double.class)) {
			return "float";
		} else if (type.equals(Boolean.class)) {
			return "boolean";
		} else if (type.equals(Date.class)) {
			return "timestamp";
		}
		return "blob";
	}

	/**
	 * Each property's value as the text that its setX(String) reads back; null values are left
	 * out. A reference is given by the public keys of the entity it points to.
	 */
	public Map<String, Object> toMap(Entity entity) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		try {
			for (Property property : properties) {
				// The id is included too, unlike in set.
				String text = toText(property, ((AbstractEntity) entity).get(property));
				if (text != null) {
					map.put(property.getName(), text);
				}
			}
		} catch (PersistenceException e) {
			// A missing or failing getter surfaces unchecked here, because toMap declares no
			// checked exception.
			throw new IllegalStateException(e);
		}
		return map;
	}

	String toText(Property property, Object value) throws PersistenceException {
		if (value == null) {
			return null;
		} else if (value instanceof Date) {
			// The property size picks the pattern: size 16 gives "yyyy-MM-dd HH:mm", size 10 gives
			// only the date.
			return new SimpleDateFormat(property.getSize() > 10 ? AbstractEntity.DATE_TIME_FORMAT : AbstractEntity.DATE_FORMAT).format((Date) value);
		} else if (value instanceof Entity) {
			// The referenced entity's own mapping gives its keys and separator; a key that is
			// itself a reference recurses, and an entity with no public keys gives "".
			EntityMapping mapping = Main.getWorkspace().getMapping(value.getClass());
			StringBuffer buff = new StringBuffer();
			for (Property key : mapping.getPublicKeys()) {
				buff.append((buff.length() > 0 ? mapping.keySeparator : "") + mapping.toText(key, ((AbstractEntity) value).get(key)));
			}
			return buff.toString();
		}
		return value.toString();
	}

	/**
	 * A new list on each call, in declaration order, which findEntity relies on to bind keys by
	 * position.
	 */
	public List<Property> getPublicKeys() {
		List<Property> keys = new ArrayList<Property>();
		for (Property property : properties) {
			if (property.isPublicKey()) {
				keys.add(property);
			}
		}
		return keys;
	}
}
