/*
 * Describes one mapped property: its name, its Java type, which picks both the column type and the
 * setter to call, a size used for varchar length and date format, and flags for public key,
 * required and persistent.
 */
package info.jalvorix.autoventa.persist;

public class Property {

	private String name;
	private String fieldName;
	private Class<?> dataType;
	private int size;
	private boolean publicKey;
	private boolean required;
	/**
	 * A property that is not persistent gets no column and is skipped by store and load, yet toMap
	 * still includes it.
	 */
	private boolean persistent;

	public Property(String name, String fieldName, Class<?> dataType, int size, boolean publicKey, boolean required) {
		// The short form always makes the property persistent.
		this(name, fieldName, dataType, size, publicKey, required, true);
	}

	public Property(String name, String fieldName, Class<?> dataType, int size, boolean publicKey, boolean required, boolean persistent) {
		this.name = name;
		this.fieldName = fieldName;
		this.dataType = dataType;
		this.size = size;
		this.publicKey = publicKey;
		this.required = required;
		this.persistent = persistent;
	}

	public String getName() {
		return name;
	}

	public String getFieldName() {
		return fieldName;
	}

	public Class<?> getDataType() {
		return dataType;
	}

	public int getSize() {
		return size;
	}

	public boolean isPublicKey() {
		return publicKey;
	}

	public void setPublicKey(boolean publicKey) {
		this.publicKey = publicKey;
	}

	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * The column: the lower-cased name, "id_" before it for a reference to another entity.
	 */
	public String getColumnName() {
		// A reference named "cliente" gives "id_cliente"; a String named "Descripcion" gives
		// "descripcion".
		return (isReference() ? "id_" : "") + name.toLowerCase();
	}

	public boolean isReference() {
		// True for any type that implements Entity, the interface included.
		return Entity.class.isAssignableFrom(dataType);
	}
}
