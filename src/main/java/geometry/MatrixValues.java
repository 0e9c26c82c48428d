package geometry;

/**
 * The nine values of a 3x3 matrix, row by row, in the order Matrix.getValues gives them.
 */
public class MatrixValues {

    private final float[] values;

    public MatrixValues(float[] values) {
        // Cloned here and in values(), so callers can't change the stored array.
        this.values = values.clone();
    }

    /**
     * The inverse matrix, from the adjugate over the determinant. A matrix that cannot be
     * inverted (zero determinant) throws an ArithmeticException.
     */
    public MatrixValues inverse() {
        float a = values[0], b = values[1], c = values[2];
        float d = values[3], e = values[4], f = values[5];
        float g = values[6], h = values[7], i = values[8];

        float det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
        // Only an exact zero throws. A nearly singular matrix gives very large values.
        if (det == 0) {
            throw new ArithmeticException("matrix cannot be inverted");
        }

        // For example, diag(2, 2, 1) has det 4 and inverts to diag(0.5, 0.5, 1).
        return new MatrixValues(new float[]{
                (e * i - f * h) / det, (c * h - b * i) / det, (b * f - c * e) / det,
                (f * g - d * i) / det, (a * i - c * g) / det, (c * d - a * f) / det,
                (d * h - e * g) / det, (b * g - a * h) / det, (a * e - b * d) / det});
    }

    public float[] values() {
        return values.clone();
    }
}
