package com.tallezo.mathdoc.model;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 *  Attribute set for the plot model that effectively wraps the data store, the Dag.
 *
 */
public class WmiPlotAttributeSet extends WmiAbstractMappedAttributeSet {

	/**
	 * Integer TYPE values use these same numbers: WmiTypeMapper maps 2 to TYPE_2D and 3 to
	 * TYPE_3D.
	 */
	protected static final int TYPE_2D_int = 2;
	protected static final int TYPE_3D_int = 3;
	
    // default dimension of the plot graphics interval in screen units
    public static final int DEFAULT_HEIGHT = 400;
    public static final int DEFAULT_WIDTH  = 400;


	public static final String TYPE_2D = "two-dimensional";
	public static final String TYPE_3D = "three-dimensional";
	public static final String FORMULA = "formula";
	public static final String HEIGHT = "height";
	public static final String PLOT = "plot";
	public static final String TYPE = "type";
	public static final String WIDTH = "width";
	
	public static final String SCALE = "plot-scale";
	public static final String XTRANS = "plot-xtrans";
	public static final String YTRANS = "plot-ytrans";
    
    /**
     * Enumeration order and getAttributeCount both come from this array, so it must list exactly
     * the keys registered in initAttributeMapper.
     */
    private static final String[] KEYS = {HEIGHT, WIDTH, TYPE, PLOT, FORMULA, SCALE, XTRANS, YTRANS};

    
    /**
     * The static map that correlates attribute keys to the objects
     * that know how to add, store and retrieve the attributes from
     * this set.
     */
    private static HashMap attributeMapper = null;
    
	/**
	 * Defaults of a new set, and so the starting values of every copy before addAttributes runs.
	 */
	protected int height = DEFAULT_HEIGHT;
	protected Dag plot = null;
	protected Dag formula = null;
	protected double scale = 1.0;
	protected String type = TYPE_2D;
	protected int width = DEFAULT_WIDTH;
	protected double xTrans = 0.0;
	protected double yTrans = 0.0;


    /**
     * Enumerates over the keys known by this attribute set, read
     * directly from the static key list.
     */
    public static class WmiPlotAttributeEnumeration implements Enumeration {

    	/**
    	 * Each enumeration keeps its own cursor over the shared KEYS array, so several can run at
    	 * once.
    	 */
    	private int index = 0;

        /**
         * {@inheritDoc}
         */
        public boolean hasMoreElements() {
        	return index < KEYS.length;
        }

        /**
         * {@inheritDoc}
         */
        public Object nextElement() throws NoSuchElementException {
            if (!hasMoreElements()) {
                throw new NoSuchElementException();
            }
            // Yields HEIGHT, WIDTH, TYPE, PLOT, FORMULA, SCALE, XTRANS, YTRANS in that order, then
            // throws.
            return KEYS[index++];
        }
    }

    /**
     * Helper method to initialize the global static map that associates
     * attributes with attribute handlers.
     */
    public static synchronized void initAttributeMapper() {
        // Replaces any existing map. The mapper classes have no fields, so one instance of each
        // serves every attribute set.
        attributeMapper = new HashMap();
        // Add the mappings
        attributeMapper.put(HEIGHT, new WmiHeightMapper());
        attributeMapper.put(WIDTH, new WmiWidthMapper());
        attributeMapper.put(TYPE, new WmiTypeMapper());
        attributeMapper.put(PLOT, new WmiDataMapper());
        attributeMapper.put(FORMULA, new WmiFormulaMapper());
        attributeMapper.put(SCALE, new WmiScaleMapper());
        attributeMapper.put(XTRANS, new WmiXTranslationMapper());
        attributeMapper.put(YTRANS, new WmiYTranslationMapper());
    }

    /**
     * Set the data for the plot model. A non-empty Dag of type 18 is
     * replaced by its child at index 1.
     *
     * @param dag the plot data
     */
    private void setDag(Dag dag) {
    	// Only a type 18 Dag with at least one child is unwrapped, and it is the child at index 1,
    	// not 0. Any other Dag is stored as given. The dag must not be null, because getType is
    	// called on it.
    	if(dag.getType() == MapleNumbers.FUNCTION_CASE && dag.getLength() > 0){
    		dag = dag.getChild(1);
    	}
        this.plot = dag;
    }

    /**
     * {@inheritDoc}
     */
    protected HashMap getAttributeMapperMap() {
        // The shared map is built on first use.
        synchronized (WmiPlotAttributeSet.class) {
            if (attributeMapper == null) {
                initAttributeMapper();
            }
            return attributeMapper;
        }
    }

    public WmiAttributeSet copyAttributes(){
		// The copy starts from the defaults and then takes every attribute of this set through the
		// mappers.
		WmiPlotAttributeSet attributes = new WmiPlotAttributeSet();
		attributes.addAttributes(this);
		return attributes;
	}


    // === Begin Attribute Accessor Methods ===
    // NB This is a bit awkward, but there's lots of little objects, to allow for attribute accessing outside of the model.

    /**
     * This method determines the number of attributes known by this
     * attribute set.
     *
     * @return The number of attribute keys known by this attribute
     *         set.
     */
    public int getAttributeCount() {
    	return KEYS.length;
    }

    /**
     * This method returns the list of keys determined in the
     * specific attribute set.
     *
     * @return The enumeration of keys known by this attribute set.
     */
    public Enumeration getAttributeNames() {
    	return new WmiPlotAttributeEnumeration();
    }


    // === Begin accessors models for this attribute set ===

	protected static class WmiDataMapper extends WmiAbstractMappedAttributeSet.WmiDagAttributeMapper{
		public Dag fetch(WmiAttributeSet attributes){
			return ((WmiPlotAttributeSet) attributes).plot;
		}
		public void store(WmiAttributeSet attributes, Dag expression){
			((WmiPlotAttributeSet) attributes).setDag(expression);
		}
	}
	
	protected static class WmiFormulaMapper extends WmiAbstractMappedAttributeSet.WmiDagAttributeMapper{
			/**
			 * A null formula is stored directly, which clears it, instead of going through the
			 * superclass conversion.
			 */
			public void addAttribute(WmiAttributeSet attributes,
                Object value) {
	            if (value == null) {
	                store(attributes, null);
	            } else {
	                super.addAttribute(attributes, value);
	            }
			}
			public Dag fetch(WmiAttributeSet attributes){
				return ((WmiPlotAttributeSet) attributes).formula;
			}
			public void store(WmiAttributeSet attributes, Dag expression){
				((WmiPlotAttributeSet) attributes).formula = expression;
			}
	}

	protected static class WmiHeightMapper extends WmiAbstractMappedAttributeSet.WmiIntAttributeMapper{
		public int fetch(WmiAttributeSet attributes){
			return ((WmiPlotAttributeSet) attributes).height;
		}
		public void store(WmiAttributeSet attributes, int height){
			((WmiPlotAttributeSet) attributes).height = height;
		}
	}

	protected static class WmiScaleMapper extends WmiAbstractMappedAttributeSet.WmiDoubleAttributeMapper{
		public double fetch(WmiAttributeSet attributes){
			return ((WmiPlotAttributeSet) attributes).scale;
		}
		public void store(WmiAttributeSet attributes, double scale){
			((WmiPlotAttributeSet) attributes).scale = scale;
		}
	}

	protected static class WmiTypeMapper implements WmiAbstractMappedAttributeSet.WmiAttributeMapper{
		public void addAttribute(WmiAttributeSet attributes, Object value){
			// Accepts either type string, or an Integer of 2 or 3. Any other Integer leaves the
			// type unchanged. Anything else, null included, throws.
			if(TYPE_2D.equals(value) || TYPE_3D.equals(value)){
				((WmiPlotAttributeSet) attributes).type = (String) value;
			}else if(value instanceof Integer){
				switch(((Integer) value).intValue()){
					case 2 : ((WmiPlotAttributeSet) attributes).type = TYPE_2D;
						break;
					case 3 : ((WmiPlotAttributeSet) attributes).type = TYPE_3D;
						break;
				}
			} else {
				throw new IllegalArgumentException();
			}
		}
		public Object getAttribute(WmiAttributeSet attributes){
			return ((WmiPlotAttributeSet) attributes).type; 
		}
	}

	protected static class WmiWidthMapper extends WmiAbstractMappedAttributeSet.WmiIntAttributeMapper{
		public int fetch(WmiAttributeSet attributes){
			return ((WmiPlotAttributeSet) attributes).width;
		}
		public void store(WmiAttributeSet attributes, int width){
			((WmiPlotAttributeSet) attributes).width = width;
		}
	}

	protected static class WmiXTranslationMapper extends WmiAbstractMappedAttributeSet.WmiDoubleAttributeMapper{
		public double fetch(WmiAttributeSet attributes){
			return ((WmiPlotAttributeSet) attributes).xTrans;
		}
		public void store(WmiAttributeSet attributes, double scale){
			((WmiPlotAttributeSet) attributes).xTrans = scale;
		}
	}

	protected static class WmiYTranslationMapper extends WmiAbstractMappedAttributeSet.WmiDoubleAttributeMapper{
		public double fetch(WmiAttributeSet attributes){
			return ((WmiPlotAttributeSet) attributes).yTrans;
		}
		public void store(WmiAttributeSet attributes, double scale){
			((WmiPlotAttributeSet) attributes).yTrans = scale;
		}
	}
}
