package com.tallezo.plot;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.plot.model.AnimationState;
import com.tallezo.plot.model.PlotComponentNode;
import com.tallezo.plot.model.PlotDataNode;
import com.tallezo.plot.model.PlotNode;
import com.tallezo.plot.model.option.AxesRangeOption;
import com.tallezo.plot.model.option.DeletedOption;
import com.tallezo.plot.model.option.OrientationOption;
import com.tallezo.plot.model.option.PlotOption;
import com.tallezo.plot.model.option.SelectedOption;
import com.tallezo.plot.util.PlotTransform;
import com.tallezo.plot.view.OVPlotView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observer;

/**
 * Holds a plot given as its DAG (PLOT(...) or PLOT3D(...)): the tree of its components and
 * their options, its animation, its transform and the views that draw it.
 */
public class PlotManager {

    private static final String[] COMPONENTS = {"CURVES", "POINTS", "POLYGONS", "MESH", "GRID", "TEXT", "ISOSURFACE"};

    protected PlotTransform plotTransform = new PlotTransform();

    private final int dimension;
    private final PlotDataNode root;
    private final AnimationState animation;
    private final List<OVPlotView> liveViews = new ArrayList<OVPlotView>();
    private boolean ignoringTransparency = false;
    private final boolean readOnly;

    /**
     * dag is the plot structure, dim 2 or 3; owner is the object the plot belongs to (may be
     * null) and readOnly forbids changes of the plot's options.
     */
    public PlotManager(Dag dag, int dim, Object owner, boolean readOnly) {
        this.dimension = dim;
        this.readOnly = readOnly;
        this.root = new PlotDataNode(dag);
        int frames = 0;
        for (Dag argument : arguments(dag)) {
            if (DagUtil.isFunctionNamed(argument, "ANIMATE")) {
                frames = arguments(argument).size();
                PlotNode frameNodes = new PlotDataNode(argument);
                root.addChild(frameNodes);
                for (Dag frame : arguments(argument)) {
                    PlotDataNode frameNode = new PlotDataNode(frame);
                    frameNodes.addChild(frameNode);
                    addComponents(frameNode, frame);
                }
            } else if (isComponent(argument)) {
                root.addChild(new PlotComponentNode(this, argument, null));
            } else if (DagUtil.isFunctionNamed(argument, "ORIENTATION")) {
                // the plot's own orientation (theta, phi), in force until it is changed
                List<Dag> angles = arguments(argument);
                if (angles.size() >= 2) {
                    root.setAttribute(AttributeKeyEnum.ORIENTATION, new OrientationOption(
                        (float) DagUtil.parseDouble(angles.get(0)), (float) DagUtil.parseDouble(angles.get(1))));
                }
            }
        }
        this.animation = new AnimationState(frames);
    }

    private void addComponents(PlotNode parent, Dag plot) {
        for (Dag argument : arguments(plot)) {
            if (isComponent(argument)) {
                parent.addChild(new PlotComponentNode(this, argument, null));
            }
        }
    }

    static boolean isComponent(Dag dag) {
        for (String name : COMPONENTS) {
            if (DagUtil.isFunctionNamed(dag, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The arguments of a function structure F(...) (PLOT(...), a component, an option), or the
     * elements of an expression sequence (a plot's structures without their PLOT head) or of a
     * list (an animation frame).
     */
    public static List<Dag> arguments(Dag dag) {
        List<Dag> result = new ArrayList<Dag>();
        Dag sequence = null;
        if (DagUtil.isFunction(dag)) {
            sequence = dag.getLength() > 1 ? dag.getChild(1) : null;
        } else if (DagUtil.isList(dag) && dag.getLength() == 1 && DagUtil.isExpSeq(dag.getChild(0))) {
            sequence = dag.getChild(0);
        } else if (DagUtil.isExpSeq(dag) || DagUtil.isList(dag)) {
            sequence = dag;
        }
        for (int i = 0; sequence != null && i < sequence.getLength(); i++) {
            result.add(sequence.getChild(i));
        }
        return result;
    }

    /**
     * The plot DAG of the same kind as dag (PLOT(...) or a sequence) holding the structures args.
     */
    private static Dag withArguments(Dag dag, List<Dag> args) {
        Dag[] children = args.toArray(new Dag[args.size()]);
        return DagUtil.isFunction(dag) ? DagUtil.createFunctionDag(dag.getChild(0).getData(), children)
            : DagUtil.createExpSeqDag(children);
    }

    public int getDimension() {
        return dimension;
    }

    public PlotDataNode getPlotDataModel() {
        return root;
    }

    public AnimationState getAnimationModel() {
        return animation;
    }

    public boolean isAnimation() {
        return animation.getNoFrames() > 0;
    }

    /**
     * The components drawn now: those of the current animation frame, or all of a still plot;
     * deleted ones are left out.
     */
    public List<PlotComponentNode> getVisibleComponents() {
        List<PlotComponentNode> result = new ArrayList<PlotComponentNode>();
        for (PlotNode child : root.getChildren()) {
            if (child instanceof PlotComponentNode) {
                addVisible(child, result);
            } else if (!child.getChildren().isEmpty()) {
                // the frames of an animation: only the current one is drawn
                int frame = Math.min(animation.getFrame(), child.getChildren().size() - 1);
                for (PlotNode component : child.getChildren().get(frame).getChildren()) {
                    addVisible(component, result);
                }
            }
        }
        return result;
    }

    private static void addVisible(PlotNode node, List<PlotComponentNode> result) {
        DeletedOption deleted = (DeletedOption) node.findAttribute(AttributeKeyEnum.DELETED);
        if (node instanceof PlotComponentNode && (deleted == null || !deleted.get())) {
            result.add((PlotComponentNode) node);
        }
    }

    public void addPlotObserver(Observer observer) {
        root.addObserver(observer);
    }

    public void deletePlotObserver(Observer observer) {
        root.deleteObserver(observer);
    }

    public void addAnimationObserver(Observer observer) {
        animation.addObserver(observer);
    }

    public void deleteAnimationObserver(Observer observer) {
        animation.deleteObserver(observer);
    }

    public void changePlotOption(PlotOption option) {
        changePlotOption(option, false);
    }

    /**
     * Sets the option on the node it applies to and tells the observers; updateLimits also
     * recomputes the axes' ranges. Returns whether the plot changed.
     */
    protected boolean changePlotOption(PlotOption option, boolean updateLimits) {
        if (option == null || readOnly) {
            return false;
        }
        PlotNode node = option.getUpdateNode(root);
        node.setAttribute(option.getKey(), option);
        node.setChanged();
        node.notifyObservers(option);
        repaintViews();
        return true;
    }

    /**
     * Sets the ranges of the axes; returns the ranges before the change by axis index.
     */
    public HashMap changeAxesRange(AxesRangeOption option) {
        HashMap old = new HashMap();
        if (readOnly) {
            return old;
        }
        AxesRangeOption previous = (AxesRangeOption) root.findAttribute(AttributeKeyEnum.AXES_RANGE);
        if (previous != null && previous.get() != null) {
            double[] ranges = previous.get();
            for (int i = 0; i + 1 < ranges.length; i += 2) {
                old.put(Integer.valueOf(i / 2), new double[] {ranges[i], ranges[i + 1]});
            }
        }
        root.setAttribute(AttributeKeyEnum.AXES_RANGE, option);
        root.setChanged();
        root.notifyObservers(option);
        repaintViews();
        return old;
    }

    /**
     * The plot as its DAG, without the deleted components.
     */
    public Dag toDag() {
        Dag dag = root.getDag();
        if (dag == null || !(DagUtil.isFunction(dag) || DagUtil.isExpSeq(dag))) {
            return dag;
        }
        List<Dag> kept = new ArrayList<Dag>();
        List<Dag> deleted = new ArrayList<Dag>();
        collectDeleted(root, deleted);
        for (Dag argument : arguments(dag)) {
            if (DagUtil.isFunctionNamed(argument, "ANIMATE")) {
                argument = withoutDeletedFrameComponents(argument);
            }
            if (!deleted.contains(argument)) {
                kept.add(argument);
            }
        }
        return withArguments(dag, kept);
    }

    /**
     * The animation animate with each frame holding only the components not deleted in that frame.
     */
    private Dag withoutDeletedFrameComponents(Dag animate) {
        for (PlotNode frameNodes : root.getChildren()) {
            if (!(frameNodes instanceof PlotComponentNode) && ((PlotDataNode) frameNodes).getDag() == animate) {
                List<Dag> frames = new ArrayList<Dag>();
                for (PlotNode frameNode : frameNodes.getChildren()) {
                    Dag frame = ((PlotDataNode) frameNode).getDag();
                    List<Dag> kept = new ArrayList<Dag>();
                    List<Dag> deleted = new ArrayList<Dag>();
                    collectDeleted(frameNode, deleted);
                    for (Dag structure : arguments(frame)) {
                        if (!deleted.contains(structure)) {
                            kept.add(structure);
                        }
                    }
                    frames.add(deleted.isEmpty() ? frame : DagUtil.createListDag(new Dag[] {withArguments(frame, kept)}));
                }
                return withArguments(animate, frames);
            }
        }
        return animate;
    }

    private static void collectDeleted(PlotNode node, List<Dag> deleted) {
        for (PlotNode child : node.getChildren()) {
            if (child instanceof PlotComponentNode) {
                DeletedOption option = (DeletedOption) child.findAttribute(AttributeKeyEnum.DELETED);
                if (option != null && option.get()) {
                    deleted.add(((PlotComponentNode) child).getDag());
                }
            }
            collectDeleted(child, deleted);
        }
    }

    /**
     * Adds a component to the plot (after the component in row selectedRow, at the end when
     * there is none); pathToModel names the structure it belongs to and is kept as given.
     */
    public synchronized PlotComponentNode addPlotComponent(Dag plotData, int selectedRow, String pathToModel) {
        if (readOnly) {
            return null;
        }
        PlotComponentNode node = new PlotComponentNode(this, plotData, null);
        root.addChild(node);
        Dag dag = root.getDag();
        if (DagUtil.isFunction(dag) || DagUtil.isExpSeq(dag)) {
            List<Dag> args = arguments(dag);
            int at = selectedRow >= 0 && selectedRow < args.size() ? selectedRow + 1 : args.size();
            args.add(at, plotData);
            root.setDag(withArguments(dag, args));
        }
        repaintViews();
        return node;
    }

    /**
     * Marks the selected component as deleted.
     */
    public void removeSelectedPlotComponent() {
        PlotNode selected = root.getSelectedNode();
        if (selected instanceof PlotComponentNode) {
            changePlotOption(new DeletedOption(true), false);
        }
    }

    public void clearSelection(boolean shouldFire) {
        PlotNode selected = root.getSelectedNode();
        if (selected instanceof PlotComponentNode) {
            SelectedOption option = new SelectedOption(false, (PlotComponentNode) selected);
            selected.setAttribute(AttributeKeyEnum.SELECTED, option);
            if (shouldFire) {
                selected.setChanged();
                selected.notifyObservers(option);
            }
        }
    }

    public PlotTransform getPlotTransform() {
        return plotTransform;
    }

    public void setPlotTransform(PlotTransform transform) {
        this.plotTransform = transform;
        repaintViews();
    }

    public void setIsIgnoringTransparency(boolean ignore) {
        this.ignoringTransparency = ignore;
    }

    /**
     * A new view of the plot. Both renderers ("software", "hardware") draw with Java 2D here.
     */
    public OVPlotView createView(String renderer) {
        OVPlotView view = new OVPlotView(this);
        setView(view);
        return view;
    }

    public boolean isViewLive(OVPlotView view) {
        return liveViews.contains(view);
    }

    public void setView(OVPlotView view) {
        if (!liveViews.contains(view)) {
            liveViews.add(view);
        }
    }

    public void releaseView(OVPlotView view) {
        liveViews.remove(view);
    }

    private void repaintViews() {
        for (OVPlotView view : new ArrayList<OVPlotView>(liveViews)) {
            view.getComponent().repaint();
        }
    }
}
