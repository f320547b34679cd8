package com.tallezo.client.prettyprinter;

import com.tallezo.client.dag.Dag;

/**
 * Layout box that renders a subexpression label (e.g. %2) for a
 * shared subexpression.
 */
public class SubexpressionLabelLayoutBox extends DefaultLayoutBox {

    /** The box associated with the subexpression */
    private LayoutBox target;
    /** The NotationLayoutBox for the renderer */
    private LayoutBox renderer;
    /** The label number */
    private int labelNumber;
    /** The label string */
    private String label;
    /** The lprint value for this subexpression */
    private String lprint;

    /**
     * Create a new SubexpressionLabelLayoutBox with parameters
     * @param formatter The formatter for the output
     * @param target The target of the subexpression label
     * @param lprint The lprint value used to identify the label
     */
    public SubexpressionLabelLayoutBox(LayoutFormatter formatter, LayoutBox target, String lprint) {

        this.target = target;
        this.lprint = lprint;

        // Get the label number for the subexpression
        PostLayoutJobQueue jobs = formatter.getPostLayoutJobQueue();
        // Labels are keyed by lprint in the job queue, so equal subexpressions share one number.
        boolean oldJob = jobs.containsJobForIdentifier(lprint);
        // If the subexpression has a label already, grab it.
        if (oldJob) {
            AbstractFormatter.SubexpressionLabelJob job = (AbstractFormatter.SubexpressionLabelJob) jobs.getJob(lprint);
            this.labelNumber = job.getSubexpressionBox().getLabelNumber();
        }
        // If the subexpression doesn't have a label, add a new one.
        else {
            // A new label takes the queue counter plus one and stores it back. If the counter is
            // 3, this box gets 4, renders "%4", and the next new label gets 5.
            this.labelNumber = jobs.getSubexpressionNumber();
            this.labelNumber = this.labelNumber + 1;
            jobs.setSubexpressionNumber(this.labelNumber);
        }

        // Create the box with the label number
        this.renderer = formatter.createNotationBox(NotationLayoutBox.NB_CUSTOM, this.getLabel(), NotationLayoutBox.FONT_PLAIN);
        this.addChild(this.renderer);

        // Match this box's size and baseline to the renderer
        this.setSize(this.renderer.getWidth(), this.renderer.getHeight());
        this.setBaseline(this.renderer.getBaseline());

        // Add the subexpression data to the job queue
        if (!oldJob) {
            jobs.addJob(lprint, new 
                AbstractFormatter.SubexpressionLabelJob(formatter, this));
        }
    } 

    /**
     * Sets the target of the subexpression label
     * @param target The target of the subexpression label
     */
    public void setLabelTarget(LayoutBox target) {
        this.target = target;
    }

    /**
     * Get the lprint value for the subexpression
     * @return The lprint value for the subexpression
     */
    public String getLPrint() {
        return this.lprint;
    }

    /**
     * Get the target of the subexpression label
     * @return The target of the subexpression label
     */
    public LayoutBox getLabelTarget() {
        return this.target;
    }

    /**
     * Get the label number
     * @return The label number
     */
    public int getLabelNumber() {
        return this.labelNumber;
    }

    /**
     * Get the renderer LayoutBox
     * @return The renderer LayoutBox
     */
    public LayoutBox getRenderer() {
        return this.renderer;
    }

    /**
     * Get the DAG
     * @return The DAG
     */
    public Dag getDag() {
        // Returns null when there is no target.
        Dag toReturn = null;
        if (this.target != null) {
            toReturn = this.target.getDag();
        }
        return toReturn;
    }

    /**
     * Get the label associated with the label number
     * @return The label associated with the label number
     */
    public String getLabel() {
        // The string is built once; labelNumber is not changed after construction, so the cache
        // stays in step.
        if (this.label == null) {
            this.label = new StringBuilder("%").append(this.labelNumber).toString();
        }  
        return this.label;
    }

    /**
     * Get the data associated with this box
     * @return The data associated with this box
     */
    public String getData() {
        return this.getLabel();
    }
}
