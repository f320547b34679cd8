package com.tallezo.client;

public class KernelInterfacePropertiesChangeEvent
{
    // event codes concerning changes in the KernelInterface.
    public static final int NONEVENT   = 0;
    public static final int CONNECTED  = 1;
    public static final int PROPERTY_CHANGED = 2;
    public static final int DISCONNECTED = 3;

    protected int eventCode;
    // who originated this event:
    protected KernelInterfaceProperties source;
    // what I changed.
    protected String changedKey = null;
    protected Object changedValue = null;
    protected Object previousValue = null;
    protected int numberChanges = 0;

    /**
     * The constructor for this event. The number of changes is taken from
     * the number of properties of the source.
     */
    public KernelInterfacePropertiesChangeEvent( int eventCode,
	    KernelInterfaceProperties source )
    {
	this.eventCode = eventCode;
	this.source = source;

	// source must not be null: the count is read from it here, and both constructors pass through
	// this line.
	numberChanges = source.getNumberProperties();
	
    }
    
    /**
     * The constructor for an event associated with changing a single property value.
     */
    public KernelInterfacePropertiesChangeEvent( int eventCode,
	    KernelInterfaceProperties source,
	    String key, Object value,
	    Object previousValue )
    {
	this(eventCode, source);
	this.changedKey = key;
	this.changedValue = value;
	this.previousValue = previousValue;
	// This is set after the chained constructor so it overrides the property count stored there.
	numberChanges = 1;
    }
    
    public int getNumberChanges()
    {
	return numberChanges;
    }

    public String getChangedKey()
    {
        return changedKey;
    }
    
    public Object getChangedValue()
    {
	return changedValue;
    }
    
    public String getPreviousValue()
    {
	// A null previous value is returned as "", so callers cannot tell it apart from a value whose
	// string form is empty.
	return previousValue == null ? "" : previousValue.toString();
    }

    public KernelInterfaceProperties getSource()
    {
	return source;
    }

    public int getEventCode()
    {
	return eventCode;
    }
}
