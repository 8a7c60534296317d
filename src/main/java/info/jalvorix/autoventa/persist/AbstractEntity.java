/*
 * Base class for entities that the workspace fills and reads by reflection. set(Map) turns each
 * mapped property's text into a call of its setX(String). get(Property) and invoke let
 * EntityMapping and Workspace call getX() and typed setters. The static parse helpers turn text
 * into Double, Integer, Boolean or Date, returning fixed defaults instead of errors, for the
 * String setters of subclasses to use. The id is never parsed here: the workspace sets it, in
 * newEntity or when loading a row.
 */
package info.jalvorix.autoventa.persist;

import info.jalvorix.autoventa.Main;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractEntity implements Entity {

	/**
	 * Start values of entity fields and results of failed parses: 0, 0 and false; NULL_DOUBLE is
	 * the same instance as Entity.NULL_DOUBLE.
	 */
	public static final Double NULL_DOUBLE = Entity.NULL_DOUBLE;
	public static final Integer NULL_INTEGER = new Integer(0);
	public static final Boolean NULL_BOOLEAN = Boolean.FALSE;

	/**
	 * The 10 characters of DATE_FORMAT are the limit parseStringToDate uses to tell a date from a
	 * date with time.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd";
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm";

	private Integer id = null;

	protected AbstractEntity() {
		super();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Every entity reaches the single workspace that AutoventaApplication creates, through Main.
	 */
	public Workspace getWorkspace() {
		return Main.getWorkspace();
	}

	public boolean isUpdatable() {
		return true;
	}

	/**
	 * Calls setX(String) of each property in mapping order with the map's value as text. Keys are
	 * matched without case; absent and null values (JSONObject.NULL equals null) are passed over,
	 * and so is the id, which the workspace gives.
	 */
	public void set(Map<String, Object> map) throws PersistenceException {
		EntityMapping mapping = getWorkspace().getMapping(this.getClass());
		for (Property property : mapping.getProperties()) {
			if (property.getName().equals("id")) {
				continue;
			}
			Object value = null;
			// The loop does not stop at a match, so if two keys differ only in case, the one
			// iterated last wins.
			for (Iterator<String> keys = map.keySet().iterator(); keys.hasNext();) {
				String key = keys.next();
				if (key.equalsIgnoreCase(property.getName())) {
					value = map.get(key);
				}
			}
			if (value != null && !value.equals(null)) {
				// Only a setter taking String is looked up; a property without one is passed over
				// silently.
				Method setter = findSetter(property.getName(), String.class);
				if (setter != null) {
					invoke(setter, value.toString());
				}
			}
		}
	}

	/**
	 * getMethod finds only public methods, inherited ones included, and the parameter type must
	 * match exactly; null when there is none.
	 */
	Method findSetter(String propertyName, Class<?> type) {
		try {
			return getClass().getMethod("set" + capitalize(propertyName), type);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Unlike a missing setter, a missing public getX() is an error here.
	 */
	Object get(Property property) throws PersistenceException {
		try {
			return invoke(getClass().getMethod("get" + capitalize(property.getName())));
		} catch (NoSuchMethodException e) {
			throw new PersistenceException("No se encuentra " + property.getName(), e);
		}
	}

	/**
	 * Any failure, including an exception thrown by the accessor itself, becomes a
	 * PersistenceException that keeps the cause.
	 */
	Object invoke(Method method, Object... args) throws PersistenceException {
		try {
			return method.invoke(this, args);
		} catch (Exception e) {
			throw new PersistenceException("Error en " + method.getName() + ": " + e, e);
		}
	}

	/**
	 * Upper-cases only the first character, so "precioTarifa" gives "PrecioTarifa"; an empty name
	 * throws StringIndexOutOfBoundsException.
	 */
	static String capitalize(String name) {
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Never null: empty or bad text gives NULL_DOUBLE.
	 */
	public static Double parseStringToDouble(String value) {
		try {
			// A null value fails at trim and ends in the catch too, giving NULL_DOUBLE.
			return Double.valueOf(value.trim());
		} catch (Exception e) {
			return NULL_DOUBLE;
		}
	}

	/**
	 * "3" parses directly; "3.7" fails as an Integer, is read as a Double and truncated to 3;
	 * "abc" gives 0 by the same route; null fails at trim and gives NULL_INTEGER.
	 */
	public static Integer parseStringToInteger(String value) {
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return new Integer(parseStringToDouble(value).intValue());
		} catch (Exception e) {
			return NULL_INTEGER;
		}
	}

	public static Boolean parseStringToBoolean(String value) {
		// Only "true" in any case or "1", after trimming, give true; null and any other text give
		// false.
		return Boolean.valueOf(value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equals("1")));
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; empty or bad text gives null.
	 */
	public static Date parseStringToDate(String value) {
		if (value == null) {
			return null;
		}
		// An empty string takes the date pattern and fails to parse, so it gives null.
		String format = value.trim().length() > DATE_FORMAT.length() ? DATE_TIME_FORMAT : DATE_FORMAT;
		try {
			return new SimpleDateFormat(format).parse(value.trim());
		} catch (ParseException e) {
			return null;
		}
	}
}
