package com.tallezo.mathdoc.components;

/**
 * A simple interface for the WmiFloatValueControl target interface.
 * 
 * This interface is implemented by objects that wish to be notified by the
 * WmiFloatValueControl of a value change. The single method simply allows
 * for the control and the value to be specified on entry.
 */
public interface WmiFloatValueTarget
{

	/**
	 * Notify the target being notified about the value change.
	 * 
	 * @param ctrlId
	 *            An identifier that indicates the control being notified.
	 * @param newValue
	 *            The new value set by the control.
	 */
	public void valueChangeNotify(int ctrlId, double newValue);
}
