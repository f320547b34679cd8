/*
 * Models a math table as a three-level tree: the table holds rows (plain or labeled), each row
 * holds cells, and each level has its own attribute set whose keys fall back to per-key defaults.
 * Deletion is staged through delete handlers and placeholders. A row's handler restores deleted
 * cells and pushes the deletion into their content. A cell's handler refills the cell with an
 * empty identifier, strips an emptied column from every row and wraps an emptied row in a
 * placeholder, which the table's handler then removes. Whether the table has labeled rows or
 * alignment elements is cached and refreshed only by update().
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiDeleteHandler;
import com.tallezo.mathdoc.model.WmiDeleteManager;
import com.tallezo.mathdoc.model.WmiDeletePlaceholderModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSource;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.util.HashMap;

/**
 * Table node whose children are expected to be row models, since the cell delete handler casts
 * every table child to a row. Both constructors fix the semantics to the shared implied instance.
 * Only WmiMathTableAttributeSet instances, including the row and cell subclasses, are accepted as
 * attributes.
 */
public class WmiMathTableModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel, WmiFontAttributeSource {
    /**
     * Set by both constructors to IMPLIED_SEMANTICS. setSemantics can replace it, but toDag
     * ignores it and returns null regardless.
     */
    private WmiMathSemantics semantics;
    /**
     * Created on the first call to getDeleteHandler and reused afterwards, so every caller gets
     * the same handler bound to this table.
     */
    protected WmiDeleteHandler deleteHandler = null;
    /**
     * Cached result of findLabeledRow. It starts false and changes only inside update(), so after
     * rows are inserted or removed it stays stale until the next update.
     */
    private boolean containsLabeledRow = false;
    /**
     * Cached result of findAlignmentElement, with the same lifecycle as containsLabeledRow: false
     * until the first update(), then refreshed on each update().
     */
    private boolean containsAlignmentElement = false;

    /**
     * A single instance shared by every table model, so assigning it allocates nothing per table.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    public WmiMathTableModel(WmiMathDocumentModel doc) {
        super(doc);
        // don't allow any semantics creation
        this.setSemantics(IMPLIED_SEMANTICS);
    }
    
    /**
     * Hands the rows to the superclass, which may reject them with
     * WmiInvalidModelInitializationException; the semantics are assigned only if that succeeds.
     * The cached flags stay false after construction, even when a labeled row is passed in, until
     * update() runs.
     */
    public WmiMathTableModel(WmiMathDocumentModel doc, WmiModel rows[]) throws WmiInvalidModelInitializationException {
        super(doc, rows);
        // don't allow any semantics creation
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * The superclass update runs first, so both scans see the updated children. If it throws
     * WmiNoUpdateAccessException, the cached flags keep their old values. Example: after a labeled
     * row is appended, containsLabeledRow() reports true only once this method has run.
     */
    public void update(String undoMessage) throws WmiNoUpdateAccessException {
        super.update(undoMessage);
        this.containsLabeledRow = findLabeledRow();
        this.containsAlignmentElement = findAlignmentElement();
    }
    
    public WmiModelTag getTag() {
        return WmiModelTag.MATH_TABLE;
    }

    /**
     * A table without a document counts as visible. Otherwise visibility is the inverse of the
     * document's hidden flag for this model. Rows and cells repeat the same logic.
     */
    public boolean isVisible() throws WmiNoReadAccessException {
        boolean visible = true;
        WmiMathDocumentModel doc = this.getDocument();
        if (doc != null) {
            visible = !doc.isHidden(this);
        }
        return visible;
    }
    
    /**
     * Tables produce no DAG
     */
    public Dag toDag() throws WmiNoReadAccessException {
        return null;
    }

    /**
     * Assign a new semantics object to this model
     */
    public void setSemantics(WmiMathSemantics semantics) {
        this.semantics = semantics;
    }

    /**
     * Get the semantics object associated with this model
     */
    public WmiMathSemantics getSemantics() {
        return this.semantics;
    }

    /**
     * The instanceof test also admits the row and cell attribute sets, since both extend
     * WmiMathTableAttributeSet. Any other set is logged and dropped without throwing, leaving the
     * current attributes in place, so callers get no signal beyond the log.
     */
    public void setAttributes(WmiAttributeSet set) throws WmiNoWriteAccessException {
        if (set instanceof WmiMathTableAttributeSet) {
            super.setAttributes(set);
        } else {
            // log an exception, it's an invalid attribute set for this type
            WmiErrorLog.log(new Exception("Invalid attribute set"));
        }
    }

    /**
     * Returns a new set with every table field null, so each table key reports its default until a
     * value is stored.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiMathTableAttributeSet();
    }
    
    public boolean isSubselectable() {
        return false;
    }
    
    /**
     * Returns false for every child, whatever the argument; rows and cells do the same.
     */
    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
        return false;   
    }
    
    /**
     * Reads the raw font_style_name attribute rather than going through a typed key. Returns null
     * when the model has no attribute set or the name is absent; any other value is converted with
     * toString.
     */
    public String getNamedFontStyle() throws WmiNoReadAccessException {
        String name = null;
        WmiAttributeSet attrs = this.getAttributesForRead();
        if (attrs != null) {
            Object nameObj = attrs.getAttribute("font_style_name");
            if (nameObj != null) {
                name = nameObj.toString();
            }
        }
        return name;
    }
    
    /**
     * Builds a font set whose named style is resolved against this model's document, then merges
     * it into the current attributes with addAttributes rather than replacing them.
     */
    public void updateFontStyle(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiFontAttributeSet defSet = new WmiFontAttributeSet();
        defSet.setNamedFontStyle(name, this.getDocument());
        this.addAttributes(defSet);    
    }
    
    public boolean isCrossBoundarySubselectable() {
        return false;
    }

    /**
     * Lazily creates the table handler, an inner class bound to this table, and returns the same
     * object on later calls.
     */
    public WmiDeleteHandler getDeleteHandler(){
        if(deleteHandler == null){
            deleteHandler = new WmiMathTableDeleteHandler(this);
        }
        return deleteHandler;
    }
    
    /**
     * Scans every child without stopping at the first match, so the result is true if any child is
     * a labeled row. Example: children row, labeled row, row give true. On a read-access failure
     * the error is logged and the value found so far is returned.
     */
    private boolean findLabeledRow() {
        boolean labeledRow = false;
        try {
            for (int i = 0; i < this.getChildCount(); i++) {
                WmiModel child = this.getChild(i);
                if (child instanceof WmiMathTableLabeledRowModel) {
                    labeledRow = true;
                }
            }
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
        return labeledRow;
    }

    public boolean containsLabeledRow() {
        return containsLabeledRow;
    }
    
    /**
     * Searches all descendants, not just direct children, for the first align-group or align-mark
     * node. A read-access failure is logged and reported as false, because alignmentModel then
     * stays null.
     */
    private boolean findAlignmentElement() {
        WmiModelTag[] alignmentTags = { WmiModelTag.MATH_ALIGN_GROUP, WmiModelTag.MATH_ALIGN_MARK };
        WmiModel alignmentModel = null;
        try {
            alignmentModel = WmiModelUtil.findFirstDescendantOfTag(this,
                                                                   alignmentTags);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        return (alignmentModel != null);
    }
    
    public boolean containsAlignmentElement() {
        return containsAlignmentElement;
    }

    
    /**
     * Attribute set for a whole table: the font attributes of the superclass plus eighteen table
     * attributes, each held in its own field, where null means unset. The key classes read a field
     * and substitute their default when it is null, while the plain getters at the end return the
     * raw field. Example: with alignVal null, AlignKey reports axis but getAlign() returns null.
     */
    public static class WmiMathTableAttributeSet extends WmiFontAttributeSet {
        /**
         * Attribute names used as key names; ATTRIBUTES and TABLE_KEYS list them in the same
         * order.
         */
        public static final String ALIGN="align";
        public static final String ROW_ALIGN="rowalign";
        public static final String COLUMN_ALIGN="columnalign";
        public static final String GROUP_ALIGN="groupalign";
        public static final String ALIGNMENT_SCOPE="alignmentscope";
        public static final String COLUMN_WIDTH="columnwidth";
        public static final String WIDTH="width";
        public static final String ROW_SPACING="rowspacing";
        public static final String COLUMN_SPACING="columnspacing";
        public static final String ROW_LINES="rowlines";
        public static final String COLUMN_LINES="columnlines";
        public static final String FRAME="frame";
        public static final String FRAME_SPACING="framespacing";
        public static final String EQUAL_ROWS="equalrows";
        public static final String EQUAL_COLUMNS="equalcolumns";
        public static final String DISPLAY_STYLE="displaystyle";
        public static final String SIDE="side";
        public static final String MIN_LABEL_SPACING="minlabelspacing";

        /**
         * Static, so one key map serves every instance of this exact class. The row and cell
         * subclasses declare their own keymap and cache and override the accessors, so their maps
         * stay apart from this one. It is null until setKeyMap stores a map.
         */
        private static HashMap keymap=null;
        /**
         * Shared by every table attribute set; getCache hands out this one map.
         */
        private static HashMap cache=new HashMap();

        public static final String[] ATTRIBUTES=new String[] { ALIGN, ROW_ALIGN, COLUMN_ALIGN, GROUP_ALIGN, ALIGNMENT_SCOPE,
                COLUMN_WIDTH, WIDTH, ROW_SPACING, COLUMN_SPACING, ROW_LINES, COLUMN_LINES, FRAME, FRAME_SPACING, EQUAL_ROWS,
                EQUAL_COLUMNS, DISPLAY_STYLE, SIDE, MIN_LABEL_SPACING };

        /**
         * Every table field starts null, meaning unset, and the keys report their defaults for
         * null.
         */
        protected String alignVal = null;
        protected String rowalign = null;
        protected String columnalign = null;
        protected String groupalign = null;
        protected String alignmentscope = null;
        protected String columnwidth = null;
        protected String widthVal = null;
        protected String rowspacing = null;
        protected String columnspacing = null;
        protected String rowlines = null;
        protected String columnlines = null;
        protected String frameVal = null;
        protected String framespacing = null;
        /**
         * Boxed Booleans let null (unset) be told apart from an explicit false. The keys and the
         * boolean getters both read null as false.
         */
        protected Boolean equalrows = null;
        protected Boolean equalcolumns = null;
        protected Boolean displaystyle = null;
        protected String sideVal = null;
        protected String minlabelspacing = null;

        /**
         * One key per table field. Each key casts the set to WmiMathTableAttributeSet to reach its
         * field, so a key applied to any other set type throws ClassCastException.
         */
        public static final WmiAttributeKey[] TABLE_KEYS = new WmiAttributeKey[] { new AlignKey(), new RowAlignKey(),
                new ColumnAlignKey(), new GroupAlignKey(), new AlignmentScopeKey(), new ColumnWidthKey(), new WidthKey(),
                new RowSpacingKey(), new ColumnSpacingKey(), new RowLinesKey(), new ColumnLinesKey(), new FrameKey(),
                new FrameSpacingKey(), new EqualRowsKey(), new EqualColumnsKey(), new DisplayStyleKey(), new SideKey(),
                new MinLabelSpacingKey() };

        /**
         * Static fields initialise in textual order, so TABLE_KEYS must stay declared above this
         * field; if it were moved below, a null array would be passed here. getKeys returns this
         * combined font-plus-table key list.
         */
        public static final WmiAttributeKey[] EXTENDED_KEYS_TABLE = WmiAbstractArrayAttributeSet
                .createExtendedKeySet(WmiFontAttributeSet.ATTRIBUTE_KEYS, TABLE_KEYS);

        public WmiMathTableAttributeSet() {

        }

        /**
         * Copies the eighteen table fields. String and Boolean values are immutable, so the copy
         * and its source cannot affect each other through these fields.
         */
        public WmiMathTableAttributeSet(WmiMathTableAttributeSet source) {
            this.alignVal = source.alignVal;
            this.rowalign = source.rowalign;
            this.columnalign = source.columnalign;
            this.groupalign = source.groupalign;
            this.alignmentscope = source.alignmentscope;
            this.columnwidth = source.columnwidth;
            this.widthVal = source.widthVal;
            this.rowspacing = source.rowspacing;
            this.columnspacing = source.columnspacing;
            this.rowlines = source.rowlines;
            this.columnlines = source.columnlines;
            this.frameVal = source.frameVal;
            this.framespacing = source.framespacing;
            this.equalrows = source.equalrows;
            this.equalcolumns = source.equalcolumns;
            this.displaystyle = source.displaystyle;
            this.sideVal = source.sideVal;
            this.minlabelspacing = source.minlabelspacing;
        }

        public WmiAttributeSet copyAttributes() {
            return new WmiMathTableAttributeSet(this);
        }

        /**
         * Font attributes are merged by the superclass first. If the source is a table set, every
         * table field is then overwritten, null included, so an unset source field clears the
         * value here. Example: this frame is solid and the source frame is null; afterwards
         * getFrame() returns null and FrameKey reports none. Row and cell sets pass the test as
         * well, and all eighteen of their fields are copied.
         */
        public void addAttributes(WmiAttributeSet set) {
            super.addAttributes(set);

            if (set instanceof WmiMathTableAttributeSet) {
                WmiMathTableAttributeSet source = (WmiMathTableAttributeSet) set;
                this.alignVal = source.alignVal;
                this.rowalign = source.rowalign;
                this.columnalign = source.columnalign;
                this.groupalign = source.groupalign;
                this.alignmentscope = source.alignmentscope;
                this.columnwidth = source.columnwidth;
                this.widthVal = source.widthVal;
                this.rowspacing = source.rowspacing;
                this.columnspacing = source.columnspacing;
                this.rowlines = source.rowlines;
                this.columnlines = source.columnlines;
                this.frameVal = source.frameVal;
                this.framespacing = source.framespacing;
                this.equalrows = source.equalrows;
                this.equalcolumns = source.equalcolumns;
                this.displaystyle = source.displaystyle;
                this.sideVal = source.sideVal;
                this.minlabelspacing = source.minlabelspacing;

            }
        }

        public WmiAttributeKey[] getKeys() {
            return EXTENDED_KEYS_TABLE;
        }

        public HashMap getCache() {
            return cache;
        }

        protected HashMap getKeyMap() {
            return keymap;
        }

        protected void setKeyMap(HashMap map) {
            keymap=map;
        }

        /**
         * Default axis. Setting null through setStringValue clears the field, after which the
         * default is reported again.
         */
        public static class AlignKey extends WmiStringAttributeKey {

            public AlignKey() {
                super(ALIGN, "axis");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).alignVal != null ? ((WmiMathTableAttributeSet) set).alignVal
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).alignVal = value;
            }
        }

        /**
         * Default baseline. The two-argument constructor lets the row and cell key subclasses
         * reuse the same rowalign field with a different default.
         */
        public static class RowAlignKey extends WmiStringAttributeKey {

            public RowAlignKey() {
                super(ROW_ALIGN, "baseline");
            }

            public RowAlignKey(String key, String defaultValue) {
                super(key, defaultValue);
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).rowalign != null ? ((WmiMathTableAttributeSet) set).rowalign
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).rowalign = value;
            }
        }

        /**
         * Same pattern as RowAlignKey, on the columnalign field, with center as the default.
         */
        public static class ColumnAlignKey extends WmiStringAttributeKey {

            public ColumnAlignKey() {
                super(COLUMN_ALIGN, "center");
            }

            public ColumnAlignKey(String key, String defaultValue) {
                super(key, defaultValue);
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).columnalign != null ? ((WmiMathTableAttributeSet) set).columnalign
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).columnalign = value;
            }
        }

        /**
         * Reads and writes groupalign; the table default is the literal string {left}.
         */
        public static class GroupAlignKey extends WmiStringAttributeKey {

            public GroupAlignKey() {
                super(GROUP_ALIGN, "{left}");
            }

            public GroupAlignKey(String key, String defaultValue) {
                super(key, defaultValue);
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).groupalign != null ? ((WmiMathTableAttributeSet) set).groupalign
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).groupalign = value;
            }
        }

        /**
         * Alignment scope is kept as a string whose default is the text true, not as a Boolean
         * key.
         */
        public static class AlignmentScopeKey extends WmiStringAttributeKey {

            public AlignmentScopeKey() {
                super(ALIGNMENT_SCOPE, "true");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).alignmentscope != null ? ((WmiMathTableAttributeSet) set).alignmentscope
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).alignmentscope = value;
            }
        }

        /**
         * Column width defaults to auto and is stored as an uninterpreted string.
         */
        public static class ColumnWidthKey extends WmiStringAttributeKey {

            public ColumnWidthKey() {
                super(COLUMN_WIDTH, "auto");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).columnwidth != null ? ((WmiMathTableAttributeSet) set).columnwidth
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).columnwidth = value;
            }
        }

        /**
         * Table width, stored in widthVal, with auto as the default.
         */
        public static class WidthKey extends WmiStringAttributeKey {

            public WidthKey() {
                super(WIDTH, "auto");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).widthVal != null ? ((WmiMathTableAttributeSet) set).widthVal
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).widthVal = value;
            }
        }

        /**
         * Row spacing string, default 1.0ex. The units are part of the string and are not parsed
         * here.
         */
        public static class RowSpacingKey extends WmiStringAttributeKey {

            public RowSpacingKey() {
                super(ROW_SPACING, "1.0ex");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).rowspacing != null ? ((WmiMathTableAttributeSet) set).rowspacing
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).rowspacing = value;
            }
        }

        /**
         * Column spacing, default 0.8em, handled the same way as RowSpacingKey.
         */
        public static class ColumnSpacingKey extends WmiStringAttributeKey {

            public ColumnSpacingKey() {
                super(COLUMN_SPACING, "0.8em");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).columnspacing != null ? ((WmiMathTableAttributeSet) set).columnspacing
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).columnspacing = value;
            }
        }

        /**
         * Row lines default to none. ColumnLinesKey and FrameKey below follow the same pattern
         * with the same default.
         */
        public static class RowLinesKey extends WmiStringAttributeKey {

            public RowLinesKey() {
                super(ROW_LINES, "none");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).rowlines != null ? ((WmiMathTableAttributeSet) set).rowlines
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).rowlines = value;
            }
        }

        public static class ColumnLinesKey extends WmiStringAttributeKey {

            public ColumnLinesKey() {
                super(COLUMN_LINES, "none");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).columnlines != null ? ((WmiMathTableAttributeSet) set).columnlines
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).columnlines = value;
            }
        }

        public static class FrameKey extends WmiStringAttributeKey {

            public FrameKey() {
                super(FRAME, "none");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).frameVal != null ? ((WmiMathTableAttributeSet) set).frameVal
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).frameVal = value;
            }
        }

        /**
         * The frame spacing default holds two lengths in one string, 0.4em 0.5ex. It is stored and
         * returned whole, never split.
         */
        public static class FrameSpacingKey extends WmiStringAttributeKey {

            public FrameSpacingKey() {
                super(FRAME_SPACING, "0.4em 0.5ex");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).framespacing != null ? ((WmiMathTableAttributeSet) set).framespacing
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).framespacing = value;
            }
        }

        /**
         * Boolean key: an unset field yields the default false, and setBooleanValue stores a
         * freshly boxed value, so a set through this key leaves the field non-null.
         */
        public static class EqualRowsKey extends WmiBooleanAttributeKey {

            public EqualRowsKey() {
                super(EQUAL_ROWS, false);
            }

            public boolean getBooleanValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).equalrows != null ? ((WmiMathTableAttributeSet) set).equalrows
                        .booleanValue() : getDefaultValue();
            }

            public void setBooleanValue(WmiAttributeSet set, boolean value) {
                ((WmiMathTableAttributeSet) set).equalrows = new Boolean(value);
            }
        }

        /**
         * Same boolean pattern as EqualRowsKey, on equalcolumns, with false as the default.
         */
        public static class EqualColumnsKey extends WmiBooleanAttributeKey {

            public EqualColumnsKey() {
                super(EQUAL_COLUMNS, false);
            }

            public boolean getBooleanValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).equalcolumns != null ? ((WmiMathTableAttributeSet) set).equalcolumns
                        .booleanValue() : getDefaultValue();
            }

            public void setBooleanValue(WmiAttributeSet set, boolean value) {
                ((WmiMathTableAttributeSet) set).equalcolumns = new Boolean(value);
            }
        }

        /**
         * Same boolean pattern as EqualRowsKey, on displaystyle, with false as the default.
         */
        public static class DisplayStyleKey extends WmiBooleanAttributeKey {

            public DisplayStyleKey() {
                super(DISPLAY_STYLE, false);
            }

            public boolean getBooleanValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).displaystyle != null ? ((WmiMathTableAttributeSet) set).displaystyle
                        .booleanValue() : getDefaultValue();
            }

            public void setBooleanValue(WmiAttributeSet set, boolean value) {
                ((WmiMathTableAttributeSet) set).displaystyle = new Boolean(value);
            }
        }

        /**
         * Side reads as right through this key when unset.
         */
        public static class SideKey extends WmiStringAttributeKey {

            public SideKey() {
                super(SIDE, "right");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).sideVal != null ? ((WmiMathTableAttributeSet) set).sideVal
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).sideVal = value;
            }
        }

        /**
         * Minimum label spacing, default 0.8em.
         */
        public static class MinLabelSpacingKey extends WmiStringAttributeKey {

            public MinLabelSpacingKey() {
                super(MIN_LABEL_SPACING, "0.8em");
            }

            public String getStringValue(WmiAttributeSet set) {
                return ((WmiMathTableAttributeSet) set).minlabelspacing != null ? ((WmiMathTableAttributeSet) set).minlabelspacing
                        : getDefaultValue();
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                ((WmiMathTableAttributeSet) set).minlabelspacing = value;
            }
        }

        /**
         * The getters from here on return raw fields, so the string ones give null when unset
         * rather than the key default.
         */
        public String getAlign() {
            return this.alignVal;
        }

        public String getRowAlign() {
            return this.rowalign;
        }

        public String getColumnAlign() {
            return this.columnalign;
        }

        public String getGroupAlign() {
            return this.groupalign;
        }

        public String getAlignmentScope() {
            return this.alignmentscope;
        }

        public String getColumnWidth() {
            return this.columnwidth;
        }

        public String getWidth() {
            return this.widthVal;
        }

        public String getRowSpacing() {
            return this.rowspacing;
        }

        public String getColumnSpacing() {
            return this.columnspacing;
        }

        public String getRowLines() {
            return this.rowlines;
        }

        public String getColumnLines() {
            return this.columnlines;
        }

        public String getFrame() {
            return this.frameVal;
        }

        public String getFrameSpacing() {
            return this.framespacing;
        }

        /**
         * The boolean getters turn an unset field into false, which matches their keys' defaults.
         */
        public boolean getEqualRows() {
            return (this.equalrows != null ? this.equalrows.booleanValue() : false);
        }

        public boolean getEqualColumns() {
            return (this.equalcolumns != null ? this.equalcolumns.booleanValue() : false);
        }

        public boolean getDisplayStyle() {
            return (this.displaystyle != null ? this.displaystyle.booleanValue() : false);
        }

        /**
         * Turns an unset field into an empty string, whereas SideKey reports right for the same
         * state.
         */
        public String getSide() {
            return (this.sideVal != null ? this.sideVal : "");
        }

        public String getMinLabelSpacing() {
            return this.minlabelspacing;
        }
    }

    /**
     * A row of cells. Unlike the table, its constructors leave the semantics null, so toDag
     * returns null until setSemantics is called.
     */
    public static class WmiMathTableRowModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {
        private WmiMathSemantics semantics;
        protected WmiDeleteHandler deleteHandler = null;

        public WmiMathTableRowModel(WmiMathDocumentModel doc) {
            super(doc);
        }
        
        public WmiMathTableRowModel(WmiMathDocumentModel doc, WmiModel[] children) throws WmiInvalidModelInitializationException {
            super(doc, children);
        }

        /**
         * Builds a one-child row. If appending fails for lack of write access, the error is logged
         * and the row stays empty; the constructor does not throw.
         */
        public WmiMathTableRowModel(WmiMathDocumentModel doc, WmiModel child) {
            super(doc);
            try {
                this.appendChild(child);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            }
        }

        public WmiModelTag getTag() {
            return WmiModelTag.MATH_TABLE_ROW;
        }

        public boolean isVisible() throws WmiNoReadAccessException {
            boolean visible = true;
            WmiMathDocumentModel doc = this.getDocument();
            if (doc != null) {
                visible = !doc.isHidden(this);
            }
            return visible;
        }
         
        /**
         * Delegates to the semantics object when one is set; otherwise the row produces no DAG.
         */
        public Dag toDag() throws WmiNoReadAccessException {
            return this.semantics != null ? this.semantics.toDag(this) : null;
        }

        public void setSemantics(WmiMathSemantics semantics) {
            this.semantics = semantics;
        }

        public WmiMathSemantics getSemantics() {
            return this.semantics;
        }
        
        /**
         * New row attribute sets expose only the three alignment keys on top of the font keys.
         */
        protected WmiAttributeSet createCompatibleAttributeSet() {
            return new WmiMathTableRowAttributeSet();
        }

        
        /**
         * Lazily creates the row's delete handler and reuses it afterwards.
         */
        public WmiDeleteHandler getDeleteHandler(){
            if(deleteHandler == null){
                deleteHandler = new WmiMathTableRowDeleteHandler(this);
            }
            return deleteHandler;
        }
        
        public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
            return false;   
        }
        
        /**
         * Row attribute set. It inherits all eighteen table fields and the table's addAttributes,
         * but its key list reaches only rowalign, columnalign and groupalign, with empty-string
         * defaults. Its own static keymap and cache shadow the parent's, so row sets never share
         * those maps with table or cell sets.
         */
        public static class WmiMathTableRowAttributeSet extends WmiMathTableAttributeSet {
            private static HashMap keymap = null;
            private static HashMap cache = new HashMap();

            public static final String[] ATTRIBUTES = new String[] { ROW_ALIGN, COLUMN_ALIGN, GROUP_ALIGN };

            /**
             * Inside this class the simple names resolve to the nested key subclasses declared
             * below, which shadow the inherited ones. These keys therefore default to an empty
             * string rather than baseline, center and {left}.
             */
            public static final WmiAttributeKey[] ROW_KEYS = new WmiAttributeKey[] {

            new RowAlignKey(), new ColumnAlignKey(), new GroupAlignKey() };

            /**
             * Combined font-plus-row key list returned by getKeys. As in the parent, ROW_KEYS must
             * be initialised before it.
             */
            public static final WmiAttributeKey[] EXTENDED_KEYS_TABLE_ROW = WmiAbstractArrayAttributeSet.createExtendedKeySet(
                    WmiFontAttributeSet.ATTRIBUTE_KEYS, ROW_KEYS);

            public WmiMathTableRowAttributeSet() {

            }

            /**
             * Copies only the three row alignment fields, so the other inherited table fields of
             * the copy stay null.
             */
            public WmiMathTableRowAttributeSet(WmiMathTableRowAttributeSet source) {

                this.rowalign = source.rowalign;
                this.columnalign = source.columnalign;
                this.groupalign = source.groupalign;
            }

            public WmiAttributeSet copyAttributes() {
                return new WmiMathTableRowAttributeSet(this);
            }

            public WmiAttributeKey[] getKeys() {
                return EXTENDED_KEYS_TABLE_ROW;
            }

            public HashMap getCache() {
                return cache;
            }

            protected HashMap getKeyMap() {
                return keymap;
            }

            protected void setKeyMap(HashMap map) {
                keymap = map;
            }

            /**
             * Uses the same rowalign field and accessors as the table key; only the default
             * differs, reading as an empty string when unset.
             */
            public static class RowAlignKey extends WmiMathTableAttributeSet.RowAlignKey {

                public RowAlignKey() {
                    super(ROW_ALIGN, "");
                }
            }

            public static class ColumnAlignKey extends WmiMathTableAttributeSet.ColumnAlignKey {

                public ColumnAlignKey() {
                    super(COLUMN_ALIGN, "");
                }
            }

            public static class GroupAlignKey extends WmiMathTableAttributeSet.GroupAlignKey {

                public GroupAlignKey() {
                    super(GROUP_ALIGN, "");
                }
            }
        }
        
        /**
         * Inner handler created by getDeleteHandler with the enclosing row as its argument, so
         * model and WmiMathTableRowModel.this refer to the same row on that path.
         */
        public class WmiMathTableRowDeleteHandler implements WmiDeleteHandler
        {
            WmiMathTableRowModel model;          
            WmiMathTableRowDeleteHandler(WmiMathTableRowModel rowModel){
                model = rowModel;
            }
            
            /**
             * Handles placeholders one at a time, from the first placeholder position, until none
             * remain. Each placeholder is swapped back for the model it replaced, so a cell stays
             * in the row. If that model is a cell, its first child is wrapped in a placeholder
             * instead and the cell is marked, which passes the deletion down to the cell's own
             * handler. Example: a row c0, P(c1), c2 becomes c0, c1, c2, with c1's content under a
             * placeholder and c1 marked.
             */
            public void processDelete(WmiDeleteManager manager) throws WmiNoWriteAccessException, 
            WmiNoReadAccessException, WmiModelIndexOutOfBoundsException{
                while(WmiModelUtil.getDeletedChildCount(model)>0){
                    int deleteIndex = WmiModelUtil.getFirstDeletePlaceHolderPosition(model);
                    WmiModel deleted = ((WmiDeletePlaceholderModel)WmiMathTableRowModel.this.getChild(deleteIndex)).getReplacedModel();
                    WmiMathTableRowModel.this.replaceChild(deleted, deleteIndex);                        
                    // Content that is not a cell is restored without further handling.
                    if (deleted instanceof WmiMathTableDataModel) {
                        WmiMathTableDataModel dataElement = (WmiMathTableDataModel) deleted;
                        // Only child 0 is wrapped, which matches the cell handler reading its
                        // placeholder from index 0.
                        WmiModel child = dataElement.getChild(0);
                        WmiDeletePlaceholderModel childPlaceHolder = new WmiDeletePlaceholderModel(child);
                        dataElement.replaceChild(childPlaceHolder, 0);
                        manager.mark(dataElement);
                    }
                }    
            }

            public boolean forceDeleteHandling() {
                return false;
            }
        }
    }

    /**
     * Labeled row: it behaves the same as a plain row apart from its tag, and the table's
     * findLabeledRow detects it by type.
     */
    public static class WmiMathTableLabeledRowModel extends WmiMathTableRowModel {
        public WmiMathTableLabeledRowModel(WmiMathDocumentModel doc) {
            super(doc);
        }
        
        public WmiMathTableLabeledRowModel(WmiMathDocumentModel doc, WmiModel[] children) throws WmiInvalidModelInitializationException {
            super(doc, children);
        }

        public WmiMathTableLabeledRowModel(WmiMathDocumentModel doc, WmiModel child) {
            super(doc, child);
        }

        public WmiModelTag getTag() {
            return WmiModelTag.MATH_TABLE_LABELED_ROW;
        }
    }

    /**
     * Table cell. Its delete handler expects the content at child index 0, and the emptiness
     * checks inspect only that first child.
     */
    public static class WmiMathTableDataModel extends WmiAbstractArrayCompositeMathModel implements WmiMathModel {
        private WmiMathSemantics semantics;
        
        protected WmiDeleteHandler deleteHandler = null;

        public WmiMathTableDataModel(WmiMathDocumentModel doc) {
            super(doc);
        }

        /**
         * One-child cell. A write-access failure is logged and the cell is left empty.
         */
        public WmiMathTableDataModel(WmiMathDocumentModel doc, WmiModel child) {
            super(doc);
            try {
                this.appendChild(child);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            }
        }

        public WmiModelTag getTag() {
            return WmiModelTag.MATH_TABLE_CELL;
        }
        
        protected WmiAttributeSet createCompatibleAttributeSet() {
            return new WmiMathTableDataAttributeSet();
        }

        public boolean isVisible() throws WmiNoReadAccessException {
            boolean visible = true;
            WmiMathDocumentModel doc = this.getDocument();
            if (doc != null) {
                visible = !doc.isHidden(this);
            }
            return visible;
        }
        
        public Dag toDag() throws WmiNoReadAccessException {
            return this.semantics != null ? this.semantics.toDag(this) : null;
        }

        public void setSemantics(WmiMathSemantics semantics) {
            this.semantics = semantics;
        }

        public WmiMathSemantics getSemantics() {
            return this.semantics;
        }
        
        /**
         * A row counts as empty when none of its cells holds content. A cell with no children,
         * with an empty text model, or with an empty composite (no children, or a row of emptied
         * tokens, as a typed cell is once its letters are erased) counts as empty, and
         * a row with no cells is empty. Every child of the row is cast to a table cell.
         */
        public boolean isInEmptyRow() throws WmiNoReadAccessException{
            boolean emptyRow = true;
            // The parent is dereferenced at once, so the cell must already sit in a row.
            WmiCompositeModel row = this.getParent();
            int rowSize = row.getChildCount();
            
            for (int i = 0; i < rowSize && emptyRow; i++){
                WmiMathTableDataModel cell = (WmiMathTableDataModel)row.getChild(i);
                if (cell.getChildCount() > 0) {
                    WmiModel child = cell.getChild(0);
                    emptyRow = (child instanceof WmiTextModel && ((WmiTextModel)child).getLength() == 0) ||
                                  (child instanceof WmiCompositeModel && WmiModelUtil.isEmptyModel(child)); 
                }
            }
            if (rowSize != 0 && emptyRow == false){
                return false;
            } 
            return true;
        }
        
        /**
         * Checks the cell at this cell's index in every table child that is a row model. Children
         * of other types, and entries at that index that are not cells, are skipped. The flag
         * starts true, and a cell with no children leaves it unchanged. The first cell whose first
         * child is neither an empty text model nor an empty composite ends the loop with false.
         * Example: two rows whose cells at index 1 hold an empty text model and a non-empty
         * composite give false.
         */
        public boolean isInEmptyColumn() throws WmiNoReadAccessException{
            boolean emptyColumn = true;
            WmiCompositeModel row = this.getParent();
            int indexInRow = row.indexOf(this);
            
            WmiCompositeModel table = row.getParent();
            // The loop bound is the table's child count, giving one pass per table child.
            int columnCount = table.getChildCount();
            
            for (int i = 0; i < columnCount && emptyColumn; i++){
                if (table.getChild(i) instanceof WmiMathTableRowModel){
                    WmiMathTableRowModel checkRow = ((WmiMathTableRowModel)table.getChild(i));
                    if (checkRow.getChild(indexInRow) instanceof WmiMathTableDataModel){
                        WmiMathTableDataModel cell = (WmiMathTableDataModel)checkRow.getChild(indexInRow); 
                        if (cell.getChildCount() > 0) {
                            WmiModel child = cell.getChild(0);
                            emptyColumn = (child instanceof WmiTextModel && ((WmiTextModel)child).getLength() == 0) ||
                                          (child instanceof WmiCompositeModel && WmiModelUtil.isEmptyModel(child)); 
                        }
                    }
                }
            }
            // A table with no children returns true, as does any scan that found no non-empty
            // cell.
            if (columnCount != 0 && emptyColumn == false){
                return false;
            } 
            return true;
        }
        
        /**
         * Lazily creates the cell's delete handler and reuses it afterwards.
         */
        public WmiDeleteHandler getDeleteHandler(){
            if(deleteHandler == null){
                deleteHandler = new WmiMathTableDataDeleteHandler(this);
            }
            return deleteHandler;
        }
        
        public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {
            return false;   
        }
        
        /**
         * Cell attribute set: the three alignment keys with empty defaults, plus row and column
         * spans stored as nullable Integers that default to 1 through their keys. Like the row
         * set, it keeps its own static keymap and cache.
         */
        public static class WmiMathTableDataAttributeSet extends WmiMathTableAttributeSet {
            private static HashMap keymap = null;
            private static HashMap cache = new HashMap();

            public static final String ROW_SPAN = "rowspan";
            public static final String COLUMN_SPAN = "columnspan";

            /**
             * ATTRIBUTES and DATA_KEYS list the five names in the same order. DATA_KEYS picks up
             * the nested empty-default alignment keys declared in this class.
             */
            public static final String[] ATTRIBUTES = new String[] { ROW_ALIGN, COLUMN_ALIGN, GROUP_ALIGN, ROW_SPAN,
                    COLUMN_SPAN };

            public static final WmiAttributeKey[] DATA_KEYS = new WmiAttributeKey[] {

            new RowAlignKey(), new ColumnAlignKey(), new GroupAlignKey(), new RowSpanKey(), new ColumnSpanKey() };

            /**
             * Font-plus-cell key list returned by getKeys; DATA_KEYS must stay declared above it.
             */
            public static final WmiAttributeKey[] EXTENDED_KEYS_TABLE_DATA = WmiAbstractArrayAttributeSet
                    .createExtendedKeySet(WmiFontAttributeSet.ATTRIBUTE_KEYS, DATA_KEYS);

            /**
             * Null means the span was never set. The span keys then report 1, while the raw
             * getters return null.
             */
            protected Integer rowspan = null;
            protected Integer columnspan = null;

            public WmiMathTableDataAttributeSet() {

            }

            /**
             * Copies the three alignment fields and both spans. The inherited addAttributes copies
             * only the eighteen table-level fields, so spans are carried by this copy path and by
             * the span keys, not by a merge.
             */
            public WmiMathTableDataAttributeSet(WmiMathTableDataAttributeSet source) {

                this.rowalign = source.rowalign;
                this.columnalign = source.columnalign;
                this.groupalign = source.groupalign;
                this.rowspan = source.rowspan;
                this.columnspan = source.columnspan;
            }

            public WmiAttributeSet copyAttributes() {
                return new WmiMathTableDataAttributeSet(this);
            }

            public WmiAttributeKey[] getKeys() {
                return EXTENDED_KEYS_TABLE_DATA;
            }

            public HashMap getCache() {
                return cache;
            }

            protected HashMap getKeyMap() {
                return keymap;
            }

            protected void setKeyMap(HashMap map) {
                keymap = map;
            }

            public static class RowAlignKey extends WmiMathTableAttributeSet.RowAlignKey {

                public RowAlignKey() {
                    super(ROW_ALIGN, "");
                }
            }

            public static class ColumnAlignKey extends WmiMathTableAttributeSet.ColumnAlignKey {

                public ColumnAlignKey() {
                    super(COLUMN_ALIGN, "");
                }
            }

            public static class GroupAlignKey extends WmiMathTableAttributeSet.GroupAlignKey {

                public GroupAlignKey() {
                    super(GROUP_ALIGN, "");
                }
            }

            /**
             * Row span key, default 1. setIntValue stores a new boxed Integer, so the field is
             * non-null after any set through the key.
             */
            public static class RowSpanKey extends WmiIntAttributeKey {

                public RowSpanKey() {
                    super(ROW_SPAN, 1);
                }

                public int getIntValue(WmiAttributeSet set) {
                    return ((WmiMathTableDataAttributeSet) set).rowspan != null ? ((WmiMathTableDataAttributeSet) set).rowspan
                            .intValue() : getDefaultValue();
                }

                public void setIntValue(WmiAttributeSet set, int value) {
                    ((WmiMathTableDataAttributeSet) set).rowspan = new Integer(value);
                }
            }

            /**
             * Column span key, with the same default and storage rules as RowSpanKey.
             */
            public static class ColumnSpanKey extends WmiIntAttributeKey {

                public ColumnSpanKey() {
                    super(COLUMN_SPAN, 1);
                }

                public int getIntValue(WmiAttributeSet set) {
                    return ((WmiMathTableDataAttributeSet) set).columnspan != null ? ((WmiMathTableDataAttributeSet) set).columnspan
                            .intValue() : getDefaultValue();
                }

                public void setIntValue(WmiAttributeSet set, int value) {
                    ((WmiMathTableDataAttributeSet) set).columnspan = new Integer(value);
                }
            }

            /**
             * Raw spans: null when unset, unlike RowSpanKey and ColumnSpanKey, which report 1.
             */
            public Integer getRowSpan() {
                return this.rowspan;
            }

            public Integer getColumnSpan() {
                return this.columnspan;
            }
        }
        
        /**
         * Inner handler bound through getDeleteHandler to this cell. processDelete runs three
         * steps in order: refill deleted content, remove an emptied column, then mark an emptied
         * row. The refill comes first so that the emptiness checks inspect the new empty
         * identifier instead of a placeholder.
         */
        public class WmiMathTableDataDeleteHandler implements WmiDeleteHandler
        {
            WmiMathTableDataModel model;          
            WmiMathTableDataDeleteHandler(WmiMathTableDataModel dataModel){
                model = dataModel;
            }
            
            public void processDelete(WmiDeleteManager manager) throws WmiNoWriteAccessException, 
            WmiNoReadAccessException, WmiModelIndexOutOfBoundsException{
                // A result below zero means the cell holds no placeholder, and the refill step is
                // skipped.
                int deleteIndex = WmiModelUtil.getFirstDeletePlaceHolderPosition(model);    
                if(deleteIndex > -1){
                    //The inline object was deleted so replace it with an empty identifier
                    WmiModel deleted = ((WmiDeletePlaceholderModel)WmiMathTableDataModel.this.getChild(0)).getReplacedModel();
                    // The placeholder is read from child 0, so the cell is taken to hold a single
                    // child. Font attributes of the removed content carry over to the empty
                    // identifier so its formatting stays. Any other attribute type gets a fresh
                    // math attribute set. Its style is an identifier's (italic where letters are),
                    // not that of the removed content (a row's is upright), which the letters
                    // typed into the cell would keep.
                    WmiFontAttributeSet attribs;
                    if(deleted.getAttributes() instanceof WmiFontAttributeSet){
                        attribs = (WmiFontAttributeSet)deleted.getAttributes();
                    }else{
                        attribs= new WmiMathAttributeSet();
                    }    
                    attribs.setExtendedStyle(WmiAbstractMathTokenModel.getPrototype(
                        new WmiIdentifierModel(getDocument(), "", "", new WmiMathAttributeSet(), false), attribs.getExtendedStyle()));
                    // The empty identifier takes the attribute set prepared above and replaces the
                    // placeholder at index 0.
                    WmiModel emptyIdent = new WmiIdentifierModel(WmiMathTableDataModel.this.getDocument(), "", "", attribs, false);
                    WmiMathTableDataModel.this.replaceChild(emptyIdent, 0);                        
                    // A position already chosen in the manager is kept. The identifier becomes the
                    // caret target only when none is set.
                    if(manager.getModelToReposition() == null){
                        manager.setModelToReposition(new WmiModelPosition( emptyIdent, 0));
                    }
                }
                // Column removal runs before the row check, so a cell whose column and row are
                // both empty loses its column first.
                if(model.isInEmptyColumn()){
                    //remove the column from every row
                    WmiMathTableRowModel myParent = (WmiMathTableRowModel)model.getParent();
                    int indexOfDataInRow = myParent.indexOf(model);
                    WmiMathTableModel table = (WmiMathTableModel)myParent.getParent();
                    // The only cell of a row is never removed here, so this path never leaves
                    // the table without a column.
                    if(myParent.getChildCount() > 1 && indexOfDataInRow > -1){
                        // Every table child is cast to a row model and loses the entry at the same
                        // index, so each table child must be a row model here.
                        for(int i = 0; i < table.getChildCount(); i++){
                            WmiMathTableRowModel rowModel = (WmiMathTableRowModel) table.getChild(i);
                            rowModel.removeChild(indexOfDataInRow);
                        }
                        // After removal the caret moves to the cell that slid into the emptied
                        // index. When that index holds nothing, as after removing the last column,
                        // it goes to the first cell. Unlike the refill step, this overrides any
                        // position set earlier.
                        if(myParent.getChild(indexOfDataInRow) != null){
                            manager.setModelToReposition(new WmiModelPosition( myParent.getChild(indexOfDataInRow), 0));
                        } else{
                            if(myParent.getChild(0) != null){
                                manager.setModelToReposition(new WmiModelPosition( myParent.getChild(0), 0));
                            } 
                        }
                    }
                }
                // The row is not removed here. It is wrapped in a placeholder inside the table and
                // the table is marked, so the table's delete handler performs the removal.
                if(model.isInEmptyRow()){
                    //mark the empty row for deletion
                    WmiMathTableRowModel myParent = (WmiMathTableRowModel)WmiMathTableDataModel.this.getParent();
                    // The cell's index is captured before the row is replaced, so the caret can be
                    // placed in the same column of a neighbouring row.
                    int indexOfDataInRow = myParent.indexOf(model);
                    WmiMathTableModel table = (WmiMathTableModel)myParent.getParent();
                    int index = table.indexOf(myParent);
                    WmiDeletePlaceholderModel rowPlaceHolder = new WmiDeletePlaceholderModel(myParent);
                    table.replaceChild(rowPlaceHolder, index);
                    manager.mark(table);
                    // The caret target prefers the next row, then the previous one, and falls back
                    // to the row being deleted when neither exists. Example: deleting row 1 of
                    // rows 0 to 2, with the cell at index 2, targets row 2's cell at index 2, or
                    // row 2's first cell when that row has nothing at index 2.
                    WmiMathTableRowModel repositionRow = myParent;
                    if(table.getChild(index + 1) != null){
                        repositionRow = (WmiMathTableRowModel)table.getChild(index+ 1);
                    } else{
                        if(table.getChild(index - 1) != null){
                            repositionRow = (WmiMathTableRowModel)table.getChild(index- 1);
                        } 
                    }
                    // Like the column step, this overrides any caret position chosen before.
                    if(repositionRow.getChild(indexOfDataInRow) != null){
                        manager.setModelToReposition(new WmiModelPosition( repositionRow.getChild(indexOfDataInRow), 0));
                    } else{
                        if(repositionRow.getChild(0) != null){
                            manager.setModelToReposition(new WmiModelPosition( repositionRow.getChild(0), 0));
                        } 
                    }
                }
            }

            public boolean forceDeleteHandling() {
                return false;
            }
        }
    }
    
    /**
     * Inner handler bound to the table. It removes row placeholders left by cell deletions. When
     * no caret position has been chosen yet, it points the caret at the row that now occupies the
     * removed index, or at the first row when that index is past the end.
     */
    public class WmiMathTableDeleteHandler implements WmiDeleteHandler
    {
        WmiMathTableModel model;          
        WmiMathTableDeleteHandler(WmiMathTableModel tableModel){
            model = tableModel;
        }
        
        public void processDelete(WmiDeleteManager manager) throws 
            WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException{
            // Each pass looks up the first remaining placeholder. A placeholder wrapping a row is
            // removed outright rather than restored, which is how a row marked as empty by the
            // cell handler leaves the table.
            while (WmiModelUtil.getDeletedChildCount(model) > 0) {
                int deleteIndex = WmiModelUtil.getFirstDeletePlaceHolderPosition(model);
                WmiModel deleted = ((WmiDeletePlaceholderModel) WmiMathTableModel.this.getChild(deleteIndex)).getReplacedModel();
                if (deleted instanceof WmiMathTableRowModel) {
                   model.removeChild(deleteIndex);    //drop the deleted row
                }
                // Positions set earlier in the same deletion, such as by the cell handler, are
                // kept.
                if(manager.getModelToReposition() == null){
                    if(model.getChild(deleteIndex) != null){
                        manager.setModelToReposition(new WmiModelPosition( model.getChild(deleteIndex), 0));
                    } else{
                        // Used when nothing occupies deleteIndex after the removal, as when the
                        // last row was dropped.
                        manager.setModelToReposition(new WmiModelPosition( model.getChild(0), 0));
                    }
                }
            }
        }
        
        public boolean forceDeleteHandling() {
            return false;
        }
    }
}
