package com.tallezo.mathdoc.view.plot;

/**
 * Vectors and matrices of the 3-D plot views. Matrices are kept column-major, as OpenGL takes
 * them (element (row, column) at index column * n + row); a vector multiplied by a matrix is a
 * column vector on its right.
 */
public class PlotMatrixUtilities {

    /**
     * A vector of three components.
     */
    public static class Vector3 implements Cloneable {
        private float[] v = new float[3];

        public Vector3() {
        }

        public Vector3(double x, double y, double z) {
            v[0] = (float) x;
            v[1] = (float) y;
            v[2] = (float) z;
        }

        public Vector3(float[] values) {
            for (int i = 0; i < 3 && i < values.length; i++) {
                v[i] = values[i];
            }
        }

        public float value(int index) {
            return v[index];
        }

        public float[] getFloat() {
            return v.clone();
        }

        public float length() {
            return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        }

        /**
         * Makes the vector of length 1 (a zero vector stays zero).
         */
        public void normalize() {
            float length = length();
            if (length > 0) {
                scale(1f / length);
            }
        }

        public void scale(float factor) {
            for (int i = 0; i < 3; i++) {
                v[i] *= factor;
            }
        }

        public void add(Vector3 other) {
            for (int i = 0; i < 3; i++) {
                v[i] += other.v[i];
            }
        }

        public void subtract(Vector3 other) {
            for (int i = 0; i < 3; i++) {
                v[i] -= other.v[i];
            }
        }

        /**
         * This vector becomes m times it.
         */
        public void preMultiply(Matrix3 m) {
            float[] r = new float[3];
            for (int row = 0; row < 3; row++) {
                for (int k = 0; k < 3; k++) {
                    r[row] += m.m[k * 3 + row] * v[k];
                }
            }
            v = r;
        }

        /**
         * This vector (as the point (x, y, z, 1)) becomes m times it, divided by the resulting w.
         */
        public void preMultiply(Matrix4 m) {
            float[] r = new float[4];
            float[] p = {v[0], v[1], v[2], 1f};
            for (int row = 0; row < 4; row++) {
                for (int k = 0; k < 4; k++) {
                    r[row] += m.m[k * 4 + row] * p[k];
                }
            }
            float w = r[3] != 0 ? r[3] : 1f;
            v = new float[] {r[0] / w, r[1] / w, r[2] / w};
        }

        public Vector3 copy() {
            return new Vector3(v);
        }

        public Vector3 clone() {
            return copy();
        }

        public String toString() {
            return "(" + v[0] + ", " + v[1] + ", " + v[2] + ")";
        }
    }

    /**
     * A 3x3 matrix (a rotation).
     */
    public static class Matrix3 implements Cloneable {
        float[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};

        public Matrix3() {
        }

        /**
         * The nine elements, column-major.
         */
        public Matrix3(float[] elements) {
            System.arraycopy(elements, 0, m, 0, 9);
        }

        public float get(int row, int column) {
            return m[column * 3 + row];
        }

        public float[] getFloat() {
            return m.clone();
        }

        /**
         * This matrix becomes this times other.
         */
        public void postMultiply(Matrix3 other) {
            float[] r = new float[9];
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    for (int k = 0; k < 3; k++) {
                        r[col * 3 + row] += m[k * 3 + row] * other.m[col * 3 + k];
                    }
                }
            }
            m = r;
        }

        public Matrix3 clone() {
            return new Matrix3(m);
        }
    }

    /**
     * A 4x4 matrix of homogeneous coordinates.
     */
    public static class Matrix4 implements Cloneable {
        float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

        public Matrix4() {
        }

        /**
         * The sixteen elements, column-major.
         */
        public Matrix4(float[] elements) {
            System.arraycopy(elements, 0, m, 0, 16);
        }

        public Matrix4(double[] elements) {
            for (int i = 0; i < 16; i++) {
                m[i] = (float) elements[i];
            }
        }

        /**
         * The rotation r with no translation.
         */
        public Matrix4(Matrix3 r) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    m[col * 4 + row] = r.m[col * 3 + row];
                }
            }
        }

        public Matrix4(Matrix4 other) {
            m = other.m.clone();
        }

        public float get(int row, int column) {
            return m[column * 4 + row];
        }

        public float[] getFloat() {
            return m.clone();
        }

        /**
         * This matrix becomes this times other.
         */
        public void postMultiply(Matrix4 other) {
            float[] r = new float[16];
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    for (int k = 0; k < 4; k++) {
                        r[col * 4 + row] += m[k * 4 + row] * other.m[col * 4 + k];
                    }
                }
            }
            m = r;
        }

        public Matrix4 clone() {
            return new Matrix4(this);
        }
    }

    public static float dotProduct(Vector3 a, Vector3 b) {
        return a.v[0] * b.v[0] + a.v[1] * b.v[1] + a.v[2] * b.v[2];
    }

    public static Vector3 crossProduct(Vector3 a, Vector3 b) {
        return new Vector3(a.v[1] * b.v[2] - a.v[2] * b.v[1], a.v[2] * b.v[0] - a.v[0] * b.v[2], a.v[0] * b.v[1] - a.v[1] * b.v[0]);
    }

    /**
     * The upper left 3x3 block of m.
     */
    public static Matrix3 getRotationComponent(Matrix4 m) {
        Matrix3 r = new Matrix3();
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r.m[col * 3 + row] = m.m[col * 4 + row];
            }
        }
        return r;
    }

    public static Vector3 getTranslationVector(Matrix4 m) {
        return new Vector3(m.m[12], m.m[13], m.m[14]);
    }

    public static Matrix4 translationMatrix(Vector3 t) {
        return translationMatrix(t.v[0], t.v[1], t.v[2]);
    }

    public static Matrix4 translationMatrix(double x, double y, int z) {
        return translationMatrix(x, y, (double) z);
    }

    private static Matrix4 translationMatrix(double x, double y, double z) {
        Matrix4 t = new Matrix4();
        t.m[12] = (float) x;
        t.m[13] = (float) y;
        t.m[14] = (float) z;
        return t;
    }

    /**
     * The rotation by angle (radians) about the axis (x, y, z).
     */
    public static Matrix3 rotationMatrix(float x, float y, float z, double angle) {
        Vector3 axis = new Vector3(x, y, z);
        axis.normalize();
        float ux = axis.v[0], uy = axis.v[1], uz = axis.v[2];
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
        return new Matrix3(new float[] {
            t * ux * ux + c, t * ux * uy + s * uz, t * ux * uz - s * uy,
            t * ux * uy - s * uz, t * uy * uy + c, t * uy * uz + s * ux,
            t * ux * uz + s * uy, t * uy * uz - s * ux, t * uz * uz + c});
    }

    public static Matrix3 rotationXMatrix(double angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Matrix3(new float[] {1, 0, 0, 0, c, s, 0, -s, c});
    }

    private static Matrix3 rotationYMatrix(double angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Matrix3(new float[] {c, 0, -s, 0, 1, 0, s, 0, c});
    }

    public static Matrix3 rotationZMatrix(double angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        return new Matrix3(new float[] {c, s, 0, -s, c, 0, 0, 0, 1});
    }

    /**
     * The rotation that turns the y axis towards the direction of the spherical angles theta
     * (about z) and phi (from z): Rz(theta) Ry(phi).
     */
    public static Matrix3 thetaPhiMatrixY(double theta, double phi) {
        Matrix3 r = rotationZMatrix(theta);
        r.postMultiply(rotationYMatrix(phi));
        return r;
    }

    /**
     * The rotation of the Euler angles (radians) theta, phi, psi: Rz(theta) Rx(phi) Rz(psi).
     */
    public static Matrix3 thetaPhiPsiMatrix(double theta, double phi, double psi) {
        Matrix3 r = rotationZMatrix(theta);
        r.postMultiply(rotationXMatrix(phi));
        r.postMultiply(rotationZMatrix(psi));
        return r;
    }

    /**
     * The Euler angles {theta, phi, psi} (radians) of a rotation, so that
     * thetaPhiPsiMatrix(theta, phi, psi) gives it back.
     */
    public static float[] calculateThetaPhiPsi(Matrix3 r) {
        double cosPhi = Math.max(-1, Math.min(1, r.get(2, 2)));
        double phi = Math.acos(cosPhi);
        double theta;
        double psi;
        if (Math.abs(Math.sin(phi)) > 1e-6) {
            theta = Math.atan2(r.get(0, 2), -r.get(1, 2));
            psi = Math.atan2(r.get(2, 0), r.get(2, 1));
        } else {
            theta = Math.atan2(r.get(1, 0), r.get(0, 0));
            psi = 0;
        }
        return new float[] {(float) theta, (float) phi, (float) psi};
    }
}
