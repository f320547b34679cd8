/*
 * Keeps a math container whose style attributes are pushed down into the math models beneath it
 * whenever they are set or added, and defines the attribute set and keys those styles use. A call
 * to setAttributes, addAttribute or addAttributes first takes the difference between the incoming
 * set and the attributes this model still holds. WmiApplyStyleVisitor then walks this model's
 * subtree, merging that difference into each math model and routing token, nested style and array
 * composite models through their own setAttributes variants. Only afterwards does the model record
 * the attributes itself, so the propagation step must run first. The style set records every
 * explicitly added name and value in attributeMap, which the visitor uses as a style's own
 * overrides; its key map and cache are static and shared by all instances.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeComparator;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiFloatAttributeKey;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.util.WmiSearchVisitor;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Inline math model that applies its math style attributes to the models it contains.
 *
 */
public class WmiMathStyleModel extends WmiInlineMathModel implements WmiFontAttributeSource {

    /**
     * Applies attrs through setAttributesNoRecurse, so the given children keep their own
     * attributes; a write-access failure is only logged and construction still completes.
     */
    public WmiMathStyleModel(
            WmiMathDocumentModel doc,
            WmiModel[] childModels,
            WmiMathStyleAttributeSet attrs)
    throws WmiInvalidModelInitializationException {
        super(doc, childModels);
        try {
            setAttributesNoRecurse(attrs);
        }
        catch (WmiNoWriteAccessException nwa) {
            // shouldn't happen, we have just created this model, and it *shouldn't*
            // be live yet
            WmiErrorLog.log(nwa);
        }
    }

    /**
     * No attribute set is applied here and nothing is pushed to the children.
     */
    public WmiMathStyleModel(
            WmiMathDocumentModel doc,
            WmiModel[] childModels)
    throws WmiInvalidModelInitializationException {
        super(doc, childModels);
    }

    public WmiMathStyleModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.MATH_STYLE;
    }

    /**
     * Temporarily places the given model as the single child of this element.
     *
     * @param model the model to put inside this element
     */
    public void addTemporaryChild(WmiModel model) {
        // The model is wrapped in a one-element array so ensureCapacity can size children for it;
        // no style walk runs, so the temporary child's attributes are not touched.
        WmiModel[] models = new WmiModel[]{model};
        ensureCapacity(models.length, this);

        // With a null model slot 0 keeps whatever it held, yet length still becomes 1; any earlier
        // children past slot 0 stay in the array but fall outside length.
        if (model != null) {
            System.arraycopy(models, 0, children, 0, models.length);
        }

        length = 1;
    }

    /**
     * Set the attribute set on this model, this will also update the children contained
     * within this model with the given attributes.
     *
     * @param attrs
     * @throws WmiNoWriteAccessException
     */
    public void setAttributes(WmiAttributeSet attrs)
    throws WmiNoWriteAccessException {
        if (attrs instanceof WmiMathAttributeSet) {
            // This must come before super.setAttributes: the difference is taken against
            // this.attributes, which still hold the old values here, whereas after the replacement
            // the comparison would be against the new set itself.
            updateChildrenWithAttributes(attrs, false);
            // The copy constructor and addAttributes of the style set hand over the same
            // attributeMap object rather than a copy, which is why the map is replaced by a clone
            // on the next line.
            super.setAttributes(attrs);
            // we'll have to copy it otherwise when this model set the attributes the receiver may
            // be affected
            ((WmiMathStyleAttributeSet)this.attributes).attributeMap = (HashMap)((WmiMathStyleAttributeSet)attrs).attributeMap.clone();
        }
        else {
            // The failure is logged, not thrown, so callers get no signal and the current
            // attributes stay unchanged.
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
    }

    /**
     * Same type check as setAttributes, but nothing is pushed to the children and attributeMap is
     * not cloned.
     */
    public void setAttributesNoRecurse(WmiAttributeSet attrs)
    throws WmiNoWriteAccessException {
        if (attrs instanceof WmiMathAttributeSet) {
            super.setAttributes(attrs);
        }
        else {
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
    }


    private void updateChildrenWithAttributes(WmiAttributeSet attrs, boolean fromBuild)  {
        // A null difference means there is nothing to push, and the walk is skipped.
        WmiAttributeSet diff = WmiAttributeComparator.subtract(attrs, this.attributes);
        if (diff != null) {
            // Passing this model as parent lets the visitor recognise and skip it, since the walk
            // starts at this model itself.
            WmiApplyStyleVisitor visitor = new WmiApplyStyleVisitor(this, diff, fromBuild);
            try {
                // Each model in the subtree is offered to the visitor, whose return value decides
                // per model how the walk goes on.
                WmiModelUtil.visitModels(this, visitor);
            } catch (WmiNoReadAccessException nra) {
                // A read failure is only logged; the caller still goes on to record the attributes
                // on this model.
                WmiErrorLog.log(nra);
            }
        }
    }

    /**
     * The single pair is wrapped in a generic set, so the visitor takes its plain-set path and
     * builds its override map from that one name.
     */
    public void addAttribute(Object name, Object value, boolean fromBuild)
    throws WmiNoWriteAccessException {
        // apply the new attribute to the children before recording it on this model
        WmiGenericAttributeSet attrs = new WmiGenericAttributeSet();
        attrs.addAttribute(name, value);
        // With fromBuild true the visitor leaves nested style models and their contents untouched.
        updateChildrenWithAttributes(attrs, fromBuild);

        super.addAttribute(name, value);
    }

    public void addAttribute(Object name, Object value)
    throws WmiNoWriteAccessException {
        // Ordinary additions use fromBuild false, so nested style models are updated as well.
        addAttribute(name, value, false);
    }

    public void addAttributes(WmiAttributeSet attrs)
    throws WmiNoWriteAccessException {
        // apply the new attributes to the children before recording them on this model
        updateChildrenWithAttributes(attrs, false);

        super.addAttributes(attrs);
    }

    /**
     * Attribute sets created for this model are style sets, which setAttributes and the visitor
     * cast the stored attributes of style models to.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathStyleAttributeSet();
    }

    /**
     * Returns the toString of the "font_style_name" attribute, or null when that attribute is
     * absent.
     */
    public String getNamedFontStyle() throws WmiNoReadAccessException
    {
    	String name = null;
    	
    	// attributes should never be null, but let's be safe
    	WmiAttributeSet attrs = getAttributesForRead();
    	if (attrs != null)
    	{
    		Object nameObj = attrs.getAttribute("font_style_name");
    		if (nameObj != null)
    		{
    			name = nameObj.toString();
    		}
    	}
    	
    	return name;
    }
    
    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	// The font set is filled for the named style in this model's document and then added
    	// through addAttributes, so it reaches the children first; being no style set, it goes
    	// down the visitor's plain-set path.
    	WmiFontAttributeSet defSet = new WmiFontAttributeSet();
    	defSet.setNamedFontStyle(name, getDocument());
    	addAttributes(defSet);
    }
    
    /**
     * Applies defined math attributes to its children recursively
     */
    public static class WmiApplyStyleVisitor implements WmiSearchVisitor {

        /**
         * The style model that started the walk; its own attributes are never rewritten by this
         * visitor.
         */
        private WmiMathStyleModel parentModel;
        /**
         * The set merged into each math model below parentModel; when it is a style set, its
         * attributeMap also serves as the override map.
         */
        private WmiAttributeSet changes;
        /**
         * When true, nested style models met in the walk are returned 1 with their attributes
         * untouched.
         */
        private boolean fromBuild = false;

        public WmiApplyStyleVisitor(WmiMathStyleModel parentModel, WmiAttributeSet changes, boolean fromBuild) {
            this.parentModel = parentModel;
            this.changes = changes;
            this.fromBuild = fromBuild;
        }


        /**
         * Pushes the change set into one visited model. It returns 2 for objects that are not math
         * models, 1 for a nested style model and 0 for every other math model, including this
         * style model itself and atomic models.
         */
        public int visitMatch (Object matched) {

            // Override map handed to token and array composite models so the values can be
            // reapplied after their type switches.
            HashMap attList = null;
            // Starts as the whole change set and is narrowed only when the change set is a style
            // set.
            WmiAttributeSet merged = changes;

            // A plain change set has no override map, so one is built from its names and values. A
            // style set's own attributeMap is used directly, and the same map object is handed to
            // every child; of a style set only the attributes its element sets (those not left at
            // their defaults) are merged, so it does not reset the children's other attributes.
            if(!(changes instanceof  WmiMathStyleAttributeSet)) {
                // we're going to create this list so as to maintain the original attributes received
                attList = new HashMap();
                // The map is rebuilt from the plain set's names on every visit, one entry per
                // attribute name.
                Enumeration keys = changes.getAttributeNames();
                while(keys.hasMoreElements()) {
                    Object name = keys.nextElement();
                    Object value = changes.getAttribute(name);
                    attList.put(name, value);
                }
            }
            else {
                // we'll use the already loaded map
                attList =((WmiMathStyleAttributeSet)changes).attributeMap;
                merged = WmiAttributeComparator.subtract(changes, new WmiMathStyleAttributeSet());
            }
            // Stays 2 for objects that are not math models, and also when a write-access failure
            // escapes the update below, since the catch skips the later assignment.
            int retval = 2;
            try {
                // need to avoid touching the attributes of children of a temp MathStyleModel or it's children
                if(fromBuild && (matched!=parentModel)&&(matched instanceof  WmiMathStyleModel)) {
                    retval = 1;
                }

                else if (matched instanceof WmiMathModel) {
                    /* Leave the node we are currently visiting alone */
                    if (matched != parentModel) {
                        try {

                            // The change set is merged into the child's own set, and that same set
                            // is then handed back through the child's setAttributes.
                            WmiAttributeSet tatts = ((WmiModel) matched).getAttributes();
                            if (tatts != null) {
                                // A model whose semantics mark it atomic is left as it is.
                                Object semantics = tatts.getAttribute("Typesetting:-msemantics");
                                boolean proceed = true;
                                // Any String containing "atomic" anywhere stops the update; a
                                // missing or non-String value lets it proceed.
                                if ((semantics instanceof String)&&( ((String)semantics).indexOf("atomic") > -1 )) {
                                    proceed = false;
                                }
                                if(proceed) {
                                    // Merging before the dispatch below means every setAttributes
                                    // variant receives the combined set rather than the bare
                                    // changes.
                                    tatts.addAttributes(merged);
                                    // if the model is a token or array composite then we want to pass the
                                    // math style overrides to be reapplied after the type is switched.
                                    if (matched instanceof WmiAbstractMathTokenModel) {
                                        ((WmiAbstractMathTokenModel)matched).setAttributes(tatts, true, attList);
                                    }
                                    else if (matched instanceof WmiMathStyleModel) {
                                        // A nested style's own attributes (those its element writes,
                                        // default values too) win for its content; its setAttributes
                                        // hands the rest on to its children. Its mathvariant replaces the
                                        // outer bold and italic bits, which the variant key only adds to.
                                        HashMap own = ((WmiMathStyleAttributeSet) tatts).attributeMap;
                                        // Only whether a non-null value is present is tested; a
                                        // key mapped to null counts as absent, and the variant's
                                        // value itself is not examined here.
                                        if (own.get("mathvariant") != null) {
                                            ((WmiFontAttributeSet) tatts).setStyle(WmiFontAttributeSet.BOLD_STYLE | WmiFontAttributeSet.ITALIC_STYLE, false);
                                        }
                                        // The nested style's own pairs are re-added after the
                                        // merge so they override the outer values; keySet and
                                        // values of the same unmodified HashMap iterate in
                                        // matching order, keeping each key aligned with its value.
                                        // setAttributes on the nested model then runs its own
                                        // walk, with its own difference, over its children.
                                        tatts.addAttributes(own.keySet().toArray(), own.values().toArray());
                                        ((WmiMathStyleModel) matched).setAttributes(tatts);
                                    }
                                    else if (matched instanceof WmiAbstractArrayCompositeMathModel) {
                                        ((WmiAbstractArrayCompositeMathModel)matched).setAttributes(tatts, attList);
                                    }
                                    else {

                                        ((WmiMathModel) matched).setAttributes(tatts);
                                    }
                                }
                            }
                        }
                        catch (WmiNoReadAccessException nra) {
                            // On a read failure the model is left unchanged and the return value
                            // below is still assigned.
                            WmiErrorLog.log(nra);
                        }
                    }
                    // Reached for the parent model, for atomic models and for models whose read
                    // failed, as well as for models that were updated; a nested style's children
                    // are left to the nested style.
                    retval = (matched != parentModel && matched instanceof WmiMathStyleModel) ? 1 : 0;
                }
            }
            catch (WmiNoWriteAccessException nwa) {
                // The exception is only logged, and the walk continues with whatever value retval
                // held.
                WmiErrorLog.log(nwa);
            }

            return retval;
        }
    }

    /**
     * WmiAttributeSet class for WmiMathStyleModel.
     */
    public static class WmiMathStyleAttributeSet extends WmiMathAttributeSet {

        /**
         * Holds every name and value passed to addAttribute on this set, default values included;
         * the visitor reads it as a style's own values. The copy constructor and addAttributes
         * share this object instead of copying it, so a later addAttribute through one set shows
         * in the other.
         */
        public HashMap attributeMap = new HashMap();

        /**
         * Attribute names, used as the key names of STYLE_KEYS and listed in ATTRIBUTES.
         */
        public static final String BACKGROUND = "background";
        public static final String VERYVERYTHINMATHSPACE = "veryverythinmathspace";
        public static final String VERYTHINMATHSPACE = "verythinmathspace";
        public static final String THINMATHSPACE = "thinmathspace";
        public static final String MEDIUMMATHSPACE = "mediummathspace";
        public static final String THICKMATHSPACE = "thickmathspace";
        public static final String VERYTHICKMATHSPACE = "verythickmathspace";
        public static final String VERYVERYTHICKMATHSPACE = "veryverythickmathspace";
        public static final String SCRIPTLEVEL = "scriptlevel";
        public static final String SCRIPTSIZEMULTIPLIER = "scriptsizemultiplier";
        public static final String SCRIPTMINSIZE = "scriptminsize";

        public static final int DEFAULT_BACKGROUND = 0xFFFFFF;
        /**
         * The seven space defaults step by one eighteenth of an em: 0.0555556 is about 1/18,
         * 0.111111 about 2/18, and so on up to 0.388889, about 7/18.
         */
        public static final String DEFAULT_VERYVERYTHINMATHSPACE = "0.0555556em";
        public static final String DEFAULT_VERYTHINMATHSPACE = "0.111111em";
        public static final String DEFAULT_THINMATHSPACE = "0.166667em";
        public static final String DEFAULT_MEDIUMMATHSPACE = "0.222222em";
        public static final String DEFAULT_THICKMATHSPACE = "0.277778em";
        public static final String DEFAULT_VERYTHICKMATHSPACE = "0.333333em";
        public static final String DEFAULT_VERYVERYTHICKMATHSPACE = "0.388889em";
        public static final String DEFAULT_SCRIPTLEVEL = "0";
        public static final float DEFAULT_SCRIPTSIZEMULTIPLIER = 0.71f;
        /**
         * Parsed once from "8pt" when the class loads; every new set's scriptminsize field starts
         * out pointing to this same object.
         */
        public static final WmiDimensionUnit DEFAULT_SCRIPTMINSIZE = WmiDimensionUnit.createDimension("8pt", null);

        /**
         * Lists the eleven names in the same order as STYLE_KEYS.
         */
        public static final String[] ATTRIBUTES = new String[] {
            BACKGROUND,
            VERYVERYTHINMATHSPACE,
            VERYTHINMATHSPACE,
            THINMATHSPACE,
            MEDIUMMATHSPACE,
            THICKMATHSPACE,
            VERYTHICKMATHSPACE,
            VERYVERYTHICKMATHSPACE,
            SCRIPTLEVEL,
            SCRIPTSIZEMULTIPLIER,
            SCRIPTMINSIZE
        };

        /**
         * One key per style field, in the order of ATTRIBUTES; each key reads and writes its field
         * on the set directly.
         */
        public static final WmiAttributeKey[] STYLE_KEYS = new WmiAttributeKey[] {
            new BackgroundKey(),
            new VeryVeryThinMathSpaceKey(),
            new VeryThinMathSpaceKey(),
            new ThinMathSpaceKey(),
            new MediumMathSpaceKey(),
            new ThickMathSpaceKey(),
            new VeryThickMathSpaceKey(),
            new VeryVeryThickMathSpaceKey(),
            new ScriptLevelKey(),
            new ScriptSizeMultiplierKey(),
            new ScriptMinSizeKey(),
        };

        /**
         * Extends the parent's extended keys with the style keys; getKeys returns this array.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS =
            WmiAbstractArrayAttributeSet.createExtendedKeySet(WmiMathAttributeSet.EXTENDED_KEYS, WmiMathStyleAttributeSet.STYLE_KEYS);

        /**
         * A write through this key goes through setBackground, so it also sets the opaque extended
         * style, unlike the plain field copies in the copy constructor and addAttributes.
         */
        public static class BackgroundKey extends WmiColorAttributeKey {
            public BackgroundKey() {
                super(BACKGROUND, DEFAULT_BACKGROUND);
            }
            public int getIntValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).getBackground();
            }
            public void setIntValue(WmiAttributeSet attrs, int value) {
                ((WmiMathStyleAttributeSet) attrs).setBackground(value);
            }
        }

        /**
         * This and the other space keys store the raw string without parsing it.
         */
        public static class VeryVeryThinMathSpaceKey extends WmiStringAttributeKey {
            public VeryVeryThinMathSpaceKey() {
                super(VERYVERYTHINMATHSPACE, DEFAULT_VERYVERYTHINMATHSPACE);
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).veryverythinmathspace;
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).veryverythinmathspace = value;
            }
        }

        public static class VeryThinMathSpaceKey extends WmiStringAttributeKey {
            public VeryThinMathSpaceKey() {
                super(VERYTHINMATHSPACE, DEFAULT_VERYTHINMATHSPACE);
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).verythinmathspace;
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).verythinmathspace = value;
            }
        }

        public static class ThinMathSpaceKey extends WmiStringAttributeKey {
            public ThinMathSpaceKey() {
                super(THINMATHSPACE, DEFAULT_THINMATHSPACE);
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).thinmathspace;
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).thinmathspace = value;
            }
        }

        public static class MediumMathSpaceKey extends WmiStringAttributeKey {
            public MediumMathSpaceKey() {
                super(MEDIUMMATHSPACE, DEFAULT_MEDIUMMATHSPACE);
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).mediummathspace;
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).mediummathspace = value;
            }
        }

        public static class ThickMathSpaceKey extends WmiStringAttributeKey {
            public ThickMathSpaceKey() {
                super(THICKMATHSPACE, DEFAULT_THICKMATHSPACE);
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).thickmathspace;
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).thickmathspace = value;
            }
        }

        public static class VeryThickMathSpaceKey extends WmiStringAttributeKey {
            public VeryThickMathSpaceKey() {
                super(VERYTHICKMATHSPACE, DEFAULT_VERYTHICKMATHSPACE);
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).verythickmathspace;
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).verythickmathspace = value;
            }
        }

        public static class VeryVeryThickMathSpaceKey extends WmiStringAttributeKey {
            public VeryVeryThickMathSpaceKey() {
                super(VERYVERYTHICKMATHSPACE, DEFAULT_VERYVERYTHICKMATHSPACE);
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).veryverythickmathspace;
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).veryverythickmathspace = value;
            }
        }

        public static class ScriptLevelKey extends WmiStringAttributeKey {
            public ScriptLevelKey() {
                // the key default is empty, unlike DEFAULT_SCRIPTLEVEL
                super(SCRIPTLEVEL, "");
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).scriptlevel;
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).scriptlevel = value;
            }
        }

        /**
         * Holds the multiplier as a float, defaulting to 0.71.
         */
        public static class ScriptSizeMultiplierKey extends WmiFloatAttributeKey {
            public ScriptSizeMultiplierKey() {
                super(SCRIPTSIZEMULTIPLIER, DEFAULT_SCRIPTSIZEMULTIPLIER);
            }
            public float getFloatValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).scriptsizemultiplier;
            }
            public void setFloatValue(WmiAttributeSet attrs, float value) {
                ((WmiMathStyleAttributeSet) attrs).scriptsizemultiplier = value;
            }
        }

        /**
         * Offers a string interface over a WmiDimensionUnit field: writes parse the text with
         * createDimension, and reads return the unit's toString.
         */
        public static class ScriptMinSizeKey extends WmiStringAttributeKey {
            public ScriptMinSizeKey() {
                super(SCRIPTMINSIZE, DEFAULT_SCRIPTMINSIZE.toString());
            }
            public String getStringValue(WmiAttributeSet attrs) {
                return ((WmiMathStyleAttributeSet) attrs).scriptminsize.toString();
            }
            public void setStringValue(WmiAttributeSet attrs, String value) {
                ((WmiMathStyleAttributeSet) attrs).scriptminsize = WmiDimensionUnit.createDimension(value, null);
            }
        }

        /**
         * Shared by all style sets and installed through setKeyMap; it stays null until that call.
         */
        private static HashMap keyMap = null;
        /**
         * One cache object shared by every style set and returned by getCache.
         */
        private static HashMap cache = new HashMap();

        /**
         * Every new set starts with each field at its default value.
         */
        private int background = DEFAULT_BACKGROUND;
        private String veryverythinmathspace = DEFAULT_VERYVERYTHINMATHSPACE;
        private String verythinmathspace = DEFAULT_VERYTHINMATHSPACE;
        private String thinmathspace = DEFAULT_THINMATHSPACE;
        private String mediummathspace = DEFAULT_MEDIUMMATHSPACE;
        private String thickmathspace = DEFAULT_THICKMATHSPACE;
        private String verythickmathspace = DEFAULT_VERYTHICKMATHSPACE;
        private String veryverythickmathspace = DEFAULT_VERYVERYTHICKMATHSPACE;
        private String scriptlevel = DEFAULT_SCRIPTLEVEL;
        private float scriptsizemultiplier = DEFAULT_SCRIPTSIZEMULTIPLIER;
        private WmiDimensionUnit scriptminsize = DEFAULT_SCRIPTMINSIZE;

        public WmiMathStyleAttributeSet() {
        }

        /**
         * Copies every field, but scriptminsize and attributeMap end up as the same objects as in
         * attrs rather than copies.
         */
        public WmiMathStyleAttributeSet(WmiMathStyleAttributeSet attrs) {
            super(attrs);

            background = attrs.background;
            veryverythinmathspace = attrs.veryverythinmathspace;
            verythinmathspace = attrs.verythinmathspace;
            thinmathspace = attrs.thinmathspace;
            mediummathspace = attrs.mediummathspace;
            thickmathspace = attrs.thickmathspace;
            verythickmathspace = attrs.verythickmathspace;
            veryverythickmathspace = attrs.veryverythickmathspace;
            scriptlevel = attrs.scriptlevel;
            scriptsizemultiplier = attrs.scriptsizemultiplier;
            scriptminsize = attrs.scriptminsize;
            attributeMap = attrs.attributeMap;
        }

        public void addAttributes(WmiAttributeSet attrs) {
            // The superclass applies its own attributes first; the style fields are handled below
            // only when attrs is a style set.
            super.addAttributes(attrs);

            if (attrs instanceof WmiMathStyleAttributeSet)
            {
            	WmiMathStyleAttributeSet tmp = (WmiMathStyleAttributeSet)attrs;

	            // Every style field is overwritten with the other set's value, even a value still
	            // at its default, and attributeMap is replaced by the other set's map object.
	            background = tmp.background;
	            veryverythinmathspace = tmp.veryverythinmathspace;
	            verythinmathspace = tmp.verythinmathspace;
	            thinmathspace = tmp.thinmathspace;
	            mediummathspace = tmp.mediummathspace;
	            thickmathspace = tmp.thickmathspace;
	            verythickmathspace = tmp.verythickmathspace;
	            veryverythickmathspace = tmp.veryverythickmathspace;
	            scriptlevel = tmp.scriptlevel;
	            scriptsizemultiplier = tmp.scriptsizemultiplier;
	            scriptminsize = tmp.scriptminsize;
	            attributeMap = tmp.attributeMap;
            }
        }

        /**
         * Sets the background color and marks the background extended style.
         *
         * @param color Color
         */
        public void setBackground(int color) {
            background = color;
            // Marks the set opaque, so a background change is also carried in the extended style.
            setExtendedStyle(WmiFontAttributeSet.OPAQUE_STYLE);
        }

        public int getBackground() {
            return background;
        }

        public void setVeryVeryThinMathSpace(String veryverythinmathspace) {
            this.veryverythinmathspace = veryverythinmathspace;
        }

        public String getVeryVeryThinMathSpace() {
            return veryverythinmathspace;
        }

        public void setVeryThinMathSpace(String verythinmathspace) {
            this.verythinmathspace = verythinmathspace;
        }

        public String getVeryThinMathSpace() {
            return verythinmathspace;
        }

        public void setThinMathSpace(String thinmathspace) {
            this.thinmathspace = thinmathspace;
        }

        public String getThinMathSpace() {
            return thinmathspace;
        }

        public void setMediumMathSpace(String mediummathspace) {
            this.mediummathspace = mediummathspace;
        }

        public String getMediumMathSpace() {
            return mediummathspace;
        }

        public void setThickMathSpace(String thickmathspace) {
            this.thickmathspace = thickmathspace;
        }

        public String getThickMathSpace() {
            return thickmathspace;
        }

        public void setVeryThickMathSpace(String verythickmathspace) {
            this.verythickmathspace = verythickmathspace;
        }

        public String getVeryThickMathSpace() {
            return verythickmathspace;
        }

        public void setVeryVeryThickMathSpace(String veryverythickmathspace) {
            this.veryverythickmathspace = veryverythickmathspace;
        }

        public String getVeryVeryThickMathSpace() {
            return veryverythickmathspace;
        }

        public void setScriptLevel(String scriptlevel) {
            this.scriptlevel = scriptlevel;
        }

        public String getScriptLevel() {
            return scriptlevel;
        }

        public void setScriptSizeMultiplier(float scriptsizemultiplier) {
            this.scriptsizemultiplier = scriptsizemultiplier;
        }

        public float getScriptSizeMultiplier() {
            return scriptsizemultiplier;
        }

        public void setScriptMinSize(String scriptminsize) {
            // The string is parsed into a dimension using a null second argument, just as
            // ScriptMinSizeKey does.
            this.scriptminsize = WmiDimensionUnit.createDimension(scriptminsize, null);
        }

        /**
         * Returns the stored object itself.
         */
        public WmiDimensionUnit getScriptMinSize() {
            return scriptminsize;
        }

        public WmiAttributeSet copyAttributes() {
            // Goes through the copy constructor, so the copy shares attributeMap and scriptminsize
            // with this set.
            return new WmiMathStyleAttributeSet(this);
        }

        public boolean equals(Object obj) {
            boolean retval = false;
            if (this == obj) {
                retval = true;
            }
            else if (super.equals(obj) && (obj instanceof WmiMathStyleAttributeSet)) {
                WmiMathStyleAttributeSet as = (WmiMathStyleAttributeSet)obj;
                retval = (as.background == background);
                retval &= sameString(as.veryverythinmathspace, veryverythinmathspace);
                retval &= sameString(as.verythinmathspace, verythinmathspace);
                retval &= sameString(as.thinmathspace, thinmathspace);
                retval &= sameString(as.mediummathspace, mediummathspace);
                retval &= sameString(as.thickmathspace, thickmathspace);
                retval &= sameString(as.verythickmathspace, verythickmathspace);
                retval &= sameString(as.veryverythickmathspace, veryverythickmathspace);
                retval &= sameString(as.scriptlevel, scriptlevel);
                // Floats are compared with ==, so the stored values must match exactly.
                retval &= (as.scriptsizemultiplier == scriptsizemultiplier);
                retval &= (as.scriptminsize == null) ? (scriptminsize == null) : as.scriptminsize.equals(scriptminsize);
                // Two sets holding the same field values but different recorded pairs are unequal,
                // for example when one received its values through addAttribute and the other
                // through its setters.
                retval &= this.attributeMap.equals(as.attributeMap);
            }
            return retval;
        }

        private static boolean sameString(String a, String b) {
            // Null-safe comparison: two nulls count as equal, and a null is never equal to a
            // non-null string.
            return (a == null) ? (b == null) : a.equals(b);
        }

        /**
         * XORs the superclass hash with each field's hash; attributeMap is left out, and since
         * equals only adds conditions on top of these fields, equal sets still hash alike.
         */
        public int hashCode() {
            int retval = super.hashCode();
            retval ^= background;
            retval ^= veryverythinmathspace.hashCode();
            retval ^= verythinmathspace.hashCode();
            retval ^= thinmathspace.hashCode();
            retval ^= mediummathspace.hashCode();
            retval ^= thickmathspace.hashCode();
            retval ^= verythickmathspace.hashCode();
            retval ^= veryverythickmathspace.hashCode();
            retval ^= scriptlevel.hashCode();
            // The float is boxed so its hash reflects the exact bit pattern of the value.
            retval ^= new Float(scriptsizemultiplier).hashCode();
            retval ^= scriptminsize.hashCode();
            return retval;
        }

        protected HashMap getKeyMap() {
            return keyMap;
        }

        public WmiAttributeKey[] getKeys() {
            return EXTENDED_KEYS;
        }

        protected void setKeyMap(HashMap keyMap) {
            // Replaces the map for every style set, not just this one.
            WmiMathStyleAttributeSet.keyMap = keyMap;
        }

        public HashMap getCache() {
            return cache;
        }

        public void addAttribute(Object key, Object aValue) {
                // The pair goes into attributeMap before the superclass applies it to the fields,
                // so the map records every pair added this way, whether or not the value differs
                // from the default.
                this.attributeMap.put(key, aValue);
                super.addAttribute(key, aValue);
        }
    }


}
