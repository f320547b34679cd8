package com.tallezo.mathdoc.model.graphics2d;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * Where a drawing element stands: a scale and a translation of its model coordinates, then a
 * rotation about an origin given in world coordinates.
 * <p>
 * world = rotate(rotation, origin) * translate(tx, ty) * scale(sx, sy) * model
 */
public class G2DSpatialState {

    private double translateX = 0.0;
    private double translateY = 0.0;
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private double rotation = 0.0;
    private double originX = 0.0;
    private double originY = 0.0;

    public G2DSpatialState() {
    }

    public G2DSpatialState(G2DSpatialState source) {
        set(source);
    }

    /**
     * Copies all of the given state into this one; a null state resets to the identity.
     */
    public void set(G2DSpatialState source) {
        if (source == null) {
            source = new G2DSpatialState();
        }
        this.translateX = source.translateX;
        this.translateY = source.translateY;
        this.scaleX = source.scaleX;
        this.scaleY = source.scaleY;
        this.rotation = source.rotation;
        this.originX = source.originX;
        this.originY = source.originY;
    }

    public AffineTransform getTransform() {
        AffineTransform transform = AffineTransform.getRotateInstance(rotation, originX, originY);
        transform.translate(translateX, translateY);
        transform.scale(scaleX, scaleY);
        return transform;
    }

    public void transform(Point2D src, Point2D dst) {
        getTransform().transform(src, dst);
    }

    public void inverseTransform(Point2D src, Point2D dst) throws NoninvertibleTransformException {
        getTransform().inverseTransform(src, dst);
    }

    public Point2D getOrigin() {
        return new Point2D.Double(originX, originY);
    }

    public void setOrigin(double x, double y) {
        this.originX = x;
        this.originY = y;
    }

    public double getRotationRadians() {
        return rotation;
    }

    public void setRotationRadians(double radians) {
        this.rotation = radians;
    }

    public void rotateByRadians(double radians) {
        this.rotation += radians;
    }

    public void setTranslation(double x, double y) {
        this.translateX = x;
        this.translateY = y;
    }

    public void translateBy(double dx, double dy) {
        this.translateX += dx;
        this.translateY += dy;
    }

    public void setScale(double sx, double sy) {
        this.scaleX = sx;
        this.scaleY = sy;
    }
}
