package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.intersection.G2DIntersection;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Draws, bounds and hit-tests a view through its G2DDrawingPrimitive. The first two constructors
 * leave the primitive null, so a subclass must set it before drawing, bounds or hit tests are
 * used.
 */
public class G2DPrimitiveView extends
		G2DAbstractMutableView implements
		G2DBoundaryView {

	/**
	 * A graphics primitive object can draw its data in the device context of a
	 * Graphics2D instance.
	 */
	protected G2DDrawingPrimitive primitive;

	/**
	 * Create a view with only a reference to the model and some document model
	 * and view properties. This is intended for use in subclasses where the
	 * primitive is not passed in.
	 */
	protected G2DPrimitiveView(WmiModel model, WmiMathDocumentView docView) {
		this(model, docView, null, null);
	}

	/**
	 * Create a graphics view with only a reference to the model and the parent
	 * view. This is intended for use in subclasses where the primitive is not
	 * passed in.
	 */
	protected G2DPrimitiveView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
		this(model, docView, parent, null);
	}

	/**
	 * Create a graphics view with only a reference to the model and a primitive
	 * object. This is intended for use in subclasses where the primitive is to
	 * be modified after construction.
	 */
	public G2DPrimitiveView(WmiModel model, WmiMathDocumentView docView, G2DDrawingPrimitive primitive) {
		this(model, docView, null, primitive);
	}
	
	/**
	 * Create a fully qualified graphics view object.
	 *
	 * @param model
	 *            a model that is to be represented by the view.
	 * @param docView
	 *            the view for the math document to which this view's parent is
	 *            attached.
	 * @param parent
	 *            the parent of the view.
	 */
	public G2DPrimitiveView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent,
			G2DDrawingPrimitive primitive) {
		super(model, docView, parent);
		this.primitive = primitive;
	}

	/**
	 * The fill is drawn before the outline so the outline stays on top. With no graphics state,
	 * only the outline is drawn.
	 */
	public void drawContents(Graphics2D g2d, G2DGraphicsState state) {
		if (state != null) {
			if (state.copyFillStateIntoGraphics(this, g2d)) {
				drawFill(g2d);
			}
			if (state.copyOutlineStateIntoGraphics(this, g2d)) {
				drawOutline(g2d);
			}
		} else{
			drawOutline(g2d);
		}
		
	}

	public void drawOutline(Graphics2D g2d) {
		primitive.drawOutline(g2d, this);
	}

	public void drawFill(Graphics2D g2d) {
		Paint fill = g2d.getPaint();
		
		// A FixedTexturePaint is rescaled to the current primitive shape before filling, so the
		// texture follows the shape's size.
		if (fill instanceof G2DGraphicsStateFactory.FixedTexturePaint) {
			((G2DGraphicsStateFactory.FixedTexturePaint)fill).updateScale(primitive.getShape());
		}
		
		primitive.drawFill(g2d, this);
	}

	protected void drawHighlight(Graphics2D g2d, int type, G2DGraphicsState gstate) {
		drawOutline(g2d);
	}

	/**
	 * Returns the shape of the primitive, used as the boundary of this view.
	 */
	protected Shape getBoundaryShape() {
		return primitive.getShape();
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateView() throws WmiNoReadAccessException {
		super.updateView();
		// The primitive is rebuilt after the base update, so it reads the data that update just
		// set.
		updatePrimitive();
	}
	
	/**
	 * The primitive object needs to be updated from the model data before it can be used in
	 * transformations or drawing.
	 * 
	 */
	protected void updatePrimitive() {
		G2DPrimitiveFactory fac = G2DPrimitiveFactory.getInstance();
		fac.updatePrimitive(this, gdata, primitive);
	}

	/**
	 * Compute the bounds for this view, based on the pending data.
	 */
	protected Rectangle2D updatePendingBounds(GfxArray gdata) {
		// The argument is not read; the bounds come from the primitive, which must already reflect
		// the pending data.
		return primitive.getBounds();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPendingData(GfxMutableArray gdata) {
		super.setPendingData(gdata);
		// The primitive is rebuilt from the new pending data so later drawing and hit tests see
		// it.
		updatePrimitive();
	}

	/**
	 * Test an Document Canvas point and it if it contained by the current canvas-based shape 
	 * created by a P2D plot.
	 * 
	 * @param p
	 *            the test point
	 * 
	 * @return true if p lies inside the rotated shape, otherwise false
	 */
	public boolean contains(Point2D p) {
		Point2D worldPoint = new Point2D.Float();
		try {
			// The canvas point is mapped back through the view transform. With no transform, the
			// point is used as given.
			if (transform != null) {
				
				transform.inverseTransform(p, worldPoint);
			}
			else worldPoint = p;
		}
		catch (NoninvertibleTransformException nte) {
			nte.printStackTrace();
			return false;
		}
		Paint fillPaint = (gstate != null) ? gstate.getFillPaint() : null;
		// Whether a fill paint is set is passed on, so filled and unfilled primitives can be
		// hit-tested differently.
		return (primitive != null) ? primitive.contains(worldPoint, fillPaint != null) : false;
	}

	/**
	 * Test if the shape created from this P2D plot object intersects the
	 * supplied shape. A rotated view tests against the inversely transformed
	 * shape.
	 * 
	 * @param shape
	 *            the test shape
	 * @return true if the two shapes intersect, otherwise false
	 */
	public boolean intersects(Shape shape) {
		// Only a rotated view maps the test shape back. An unrotated view tests the shape as
		// given.
		if (spatial.getRotationRadians() != 0) {
			try {
				shape = transform.createInverse().createTransformedShape(shape);
			}
			catch (NoninvertibleTransformException nte) {
				nte.printStackTrace();
			}
		}
		return primitive.intersects(shape, gstate != null && gstate.getFillPaint() != null);
	}

	public Point2D findIntersection(Point2D worldPoint) {

		// Starts as a copy of the world point, so with no spatial state the model and world
		// coordinates are the same.
		Point2D modelPoint = new Point2D.Double(worldPoint.getX(), worldPoint.getY());
		
		if (spatial != null) {
			try {
				spatial.inverseTransform(worldPoint, modelPoint);
			}
			catch (NoninvertibleTransformException nte) {
				nte.printStackTrace();
			}
		}
		
		Point2D intersection = G2DIntersection.findIntersections(primitive.getShape(), modelPoint.getX(), modelPoint.getY());

		// The found point is mapped back into world coordinates through the same spatial state.
		if (intersection != null && spatial != null) {
			spatial.transform(intersection, intersection);
		}

		return intersection;
	
	}
}
