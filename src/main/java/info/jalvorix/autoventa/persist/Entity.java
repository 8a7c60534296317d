package info.jalvorix.autoventa.persist;

import java.util.Map;

public interface Entity {

	/**
	 * The value of a Double that was never set.
	 */
	public static final Double NULL_DOUBLE = new Double(0);

	public Integer getId();

	/**
	 * Fills the properties from a map of texts (server or XML data), in mapping order.
	 */
	public void set(Map<String, Object> map) throws PersistenceException;
}
