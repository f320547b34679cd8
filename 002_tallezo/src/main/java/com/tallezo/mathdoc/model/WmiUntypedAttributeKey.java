package com.tallezo.mathdoc.model;

/**
 * Values are stored untyped. The typed getters convert through the stored value's toString, and
 * the typed setters box before calling setValue.
 */
public abstract class WmiUntypedAttributeKey extends com.tallezo.mathdoc.model.graphics.AbstractInheritedAttributeKey implements WmiAttributeKey {

	private String name;
	private Object defaultValue;

	/**
	 * Creates a new untyped attribute key with the specified name and default value.
	 * @param name
	 * @param defaultValue
	 */
	public WmiUntypedAttributeKey(String name, Object defaultValue) {
		super();
		this.name = name;
		this.defaultValue = defaultValue;
	}

	/**
	 * Creates a new untyped attribute key with the specified name, default value, and
	 * inherited attribute key index.
	 * @param name
	 * @param defaultValue
	 * @param index
	 */
	public WmiUntypedAttributeKey(String name, Object defaultValue, int index) {
		super(index);
		this.name = name;
		this.defaultValue = defaultValue;
	}

	/**
	 * Any text other than "true", in any case, reads as false. A null value throws from toString
	 * here and in the other getters.
	 */
	public boolean getBooleanValue(WmiAttributeSet attributes) {
		return Boolean.valueOf(getValue(attributes).toString()).booleanValue();
	}

	/**
	 * Parsing the stored text throws NumberFormatException for values that are not integers, such
	 * as "2.5".
	 */
	public int getIntValue(WmiAttributeSet attributes) {
		return Integer.parseInt(getValue(attributes).toString());
	}

	/**
	 * Integer values read back as floats, because "3" parses to 3.0.
	 */
	public float getFloatValue(WmiAttributeSet attributes) {
		return Float.parseFloat(getValue(attributes).toString());
	}

	public String getStringValue(WmiAttributeSet attributes) {
		return getValue(attributes).toString();
	}

	public abstract Object getValue(WmiAttributeSet attributes);

	public void setBooleanValue(WmiAttributeSet attributes, boolean value) {
		setValue(attributes, new Boolean(value));
	}

	public void setIntValue(WmiAttributeSet attributes, int value) {
		setValue(attributes, new Integer(value));
	}

	public void setFloatValue(WmiAttributeSet attributes, float value) {
		setValue(attributes, new Float(value));
	}

	public void setStringValue(WmiAttributeSet attributes, String value) {
		setValue(attributes, value);
	}

	public abstract void setValue(WmiAttributeSet attributes, Object value);

	public String getAttributeName() {
		return this.name;
	}

	public int getAttributeType() {
		return WmiAttributeKey.UNSPECIFIED_TYPE;
	}

	public String toString() {
		return getAttributeName();
	}

}
