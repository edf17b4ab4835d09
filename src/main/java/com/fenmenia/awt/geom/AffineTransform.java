/*
 * Holds a 2D affine matrix [[scaleX, shearX, translateX], [shearY, scaleY, translateY]] and maps
 * points as x' = scaleX*x + shearX*y + translateX, y' = shearY*x + scaleY*y + translateY.
 * Factories and setTo methods start from identity. rotate, scale, shear, translate and concatenate
 * multiply on the right, so each new step acts on points before the existing transform, while
 * preConcatenate acts after it. The six fields are the only state and are changed in place, and
 * the matrix converts to android.graphics.Matrix for drawing.
 */
package com.fenmenia.awt.geom;

import android.graphics.Matrix;

import com.fenmenia.awt.Shape;

import java.util.Arrays;

public class AffineTransform implements Cloneable {
	/**
	 * Package-private, so code in this package can read them without getters; with an implied
	 * bottom row of 0 0 1 they form a 3x3 matrix.
	 */
	double scaleX;
	double scaleY;
	double shearX;
	double shearY;
	double translateX;
	double translateY;

	public AffineTransform() {
		scaleY = scaleX = 1.0;
	}

	public AffineTransform(AffineTransform transform) {
		setTransform(transform);
	}

	/**
	 * Arguments come column by column (m00, m10, then m01, m11, then m02, m12), the same order
	 * getMatrix writes, not row by row.
	 */
	public AffineTransform(double m00, double m10, double m01, double m11, double m02,double m12) {
        setTransform(m00, m10, m01, m11, m02, m12);
    }
	
    public AffineTransform( float m00, float m10, float m01, float m11, float m02, float m12 ) {
        setTransform( m00, m10, m01, m11, m02, m12 );
    }

	public static AffineTransform createRotation(double theta) {
		AffineTransform transform = new AffineTransform();
		transform.rotate(theta);
		return transform;
	}
	
	public static AffineTransform createRotationAbout(double theta, double x, double y) {
		AffineTransform transform = new AffineTransform();
		transform.rotateAbout(theta, x, y);
		return transform;
	}

	public static AffineTransform createScale(double scaleX, double scaleY) {
		AffineTransform transform = new AffineTransform();
		transform.scaleX = scaleX;
		transform.scaleY = scaleY;
		return transform;
	}

	public static AffineTransform createShear(double shearX, double shearY) {
		AffineTransform transform = new AffineTransform();
		transform.shearX = shearX;
		transform.shearY = shearY;
		return transform;
	}

	public static AffineTransform createTranslation(double translateX, double translateY) {
		AffineTransform transform = new AffineTransform();
		transform.translateX = translateX;
		transform.translateY = translateY;
		return transform;
	}

	/**
	 * Right-multiplies by diag(sx, sy), so column 0 scales by sx, column 1 by sy and the
	 * translation is untouched. Example: scale(2, 3) on a translation of (5, 5) maps (1, 1) to (7,
	 * 8).
	 */
	public void scale(double sx, double sy) {
		scaleX *= sx;
		shearY *= sx;
		shearX *= sy;
		scaleY *= sy;
	}

	public void setToIdentity() {
		scaleY = scaleX = 1.0;
		translateY = translateX = shearY = shearX = 0.0;
	}

	public void setToRotation(double theta) {
		setToIdentity();
		rotate(theta);
	}

	public void setToRotationAbout(double theta, double x, double y) {
		setToIdentity();
		rotateAbout(theta, x, y);
	}

	public void setToScale(double scaleX, double scaleY) {
		setToIdentity();
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	public void setToTranslation(double translateX, double translateY) {
		setToIdentity();
		this.translateX = translateX;
		this.translateY = translateY;
	}

	public void setTransform(double m00, double m10, double m01, double m11, double m02,
			double m12) {
		scaleX = m00;
		shearY = m10;
		shearX = m01;
		scaleY = m11;
		translateX = m02;
		translateY = m12;
	}

	public void setTransform(AffineTransform transform) {
		scaleX = transform.scaleX;
		shearY = transform.shearY;
		shearX = transform.shearX;
		scaleY = transform.scaleY;
		translateX = transform.translateX;
		translateY = transform.translateY;
	}

	/**
	 * Right-multiplies by [[1, shx], [shy, 1]]; the old entries are saved first because each new
	 * entry reads two of them.
	 */
	public void shear(double shx, double shy) {
		double m00 = scaleX;
		double m01 = shearX;
		double m10 = shearY;
		double m11 = scaleY;
		scaleX = m00 + m01 * shy;
		shearX = m00 * shx + m01;
		shearY = m10 + m11 * shy;
		scaleY = m10 * shx + m11;
	}

	/**
	 * With no dst, the result matches src's precision; x and y are read before setLocation, so src
	 * and dst may be the same point.
	 */
	public Point2D transform(Point2D src, Point2D dst) {
		if (dst == null) {
			if (src instanceof Point2D.DoublePoint)
				dst = new Point2D.DoublePoint();
			else
				dst = new Point2D.FloatPoint();
		}

		double x = src.getX();
		double y = src.getY();

		dst.setLocation(scaleX * x + shearX * y + translateX, shearY * x + scaleY * y + translateY);

		return dst;
	}

	/**
	 * Points are packed as x,y pairs from each offset and numPts counts pairs; each pair is read
	 * before it is written, so equal arrays and offsets work in place.
	 */
	public void transform(double[] src, int srcOff, double[] dst, int dstOff, int numPts) {
        for( int i = 0; i < numPts; i++ ) {
            double x = src[ srcOff + i*2 ];
            double y = src[ srcOff + i*2 + 1 ];
            dst[ dstOff + i*2     ] = (scaleX * x + shearX * y + translateX);
            dst[ dstOff + i*2 + 1 ] = (shearY * x + scaleY * y + translateY);
        }
    }

    public void transform( float[] src, int srcOff, float[] dst, int dstOff, int numPts ) {
        for( int i = 0; i < numPts; i++ ) {
            double x = src[ srcOff + i*2 ];
            double y = src[ srcOff + i*2 + 1 ];
            dst[ dstOff + i*2     ] = (float) (scaleX * x + shearX * y + translateX);
            dst[ dstOff + i*2 + 1 ] = (float) (shearY * x + scaleY * y + translateY);
        }
    }
    
	/**
	 * The offset passes through the linear part before it is added, so after scale(2, 2) a
	 * translate(1, 0) moves results by 2.
	 */
	public void translate(double tx, double ty) {
		translateX += scaleX * tx + shearX * ty;
		translateY += shearY * tx + scaleY * ty;
	}

	/**
	 * Android's setValues takes a row-major 3x3 array, so the fields go in row by row above a
	 * fixed 0 0 1 row, narrowed to float; a Matrix is created only when none is passed.
	 */
	public Matrix toAndroidMatrix(Matrix matrix) {
		if (matrix == null)
			matrix = new Matrix();
        matrix.setValues(new float[] {
                (float) scaleX,     (float) shearX,     (float) translateX,
                (float) shearY,     (float) scaleY,     (float) translateY,
                (float) 0,          (float) 0,          (float) 1
        });
		return matrix;
	}
	
	/**
	 * Same layout as toAndroidMatrix, but it fills a caller-supplied array of at least nine
	 * floats, so repeated conversions need not allocate.
	 */
	public void toAndroidMatrixInto(Matrix matrix, float[] vContainer) {
        vContainer[0] = (float) scaleX;
        vContainer[1] = (float) shearX;
        vContainer[2] = (float) translateX;
        vContainer[3] = (float) shearY;
        vContainer[4] = (float) scaleY;
        vContainer[5] = (float) translateY;
        vContainer[6] = 0;
        vContainer[7] = 0;
        vContainer[8] = 1;
        matrix.setValues(vContainer);
    }

	/**
	 * Computes this times transform; all twelve entries are copied to locals first because the new
	 * values need the old ones, and transform may be this.
	 */
	public void concatenate(AffineTransform transform) {
		double m00 = scaleX;
		double m01 = shearX;
		double m02 = translateX;
		double m10 = shearY;
		double m11 = scaleY;
		double m12 = translateY;
		double n00 = transform.scaleX;
		double n01 = transform.shearX;
		double n02 = transform.translateX;
		double n10 = transform.shearY;
		double n11 = transform.scaleY;
		double n12 = transform.translateY;

		translateX = m00 * n02 + m01 * n12 + m02;
		translateY = m10 * n02 + m11 * n12 + m12;
		scaleX = m00 * n00 + m01 * n10;
		shearX = m00 * n01 + m01 * n11;
		shearY = m10 * n00 + m11 * n10;
		scaleY = m10 * n01 + m11 * n11;
	}

	@Override
	public Object clone() {
		return new AffineTransform(this);
	}

	/**
	 * Uses the closed-form inverse divided by the determinant. Example: scale (2, 4) with
	 * translation (6, 8) has det 8 and inverts to scale (0.5, 0.25) with translation (-3, -2),
	 * mapping (8, 12) back to (1, 1).
	 */
	public AffineTransform createInverse() throws NoninvertibleTransformException {
		double det = determinant();
		if (Math.abs(det) <= Double.MIN_VALUE)
			throw new NoninvertibleTransformException("Determinant is " + det);
		AffineTransform trans = new AffineTransform(scaleY / det, -shearY / det, -shearX / det,
				scaleX / det, (shearX * translateY - scaleY * translateX) / det,
				(shearY * translateX - scaleX * translateY) / det);
		return trans;
	}

	public Shape createTransformedShape(Shape shape) {
		if (shape == null)
			return null;
		GeneralPath2 path = new GeneralPath2.DoublePathShape(shape);
		path.transform(this);
		return path;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AffineTransform))
			return false;
		AffineTransform other = (AffineTransform) o;
		return (scaleX == other.scaleX && shearX == other.shearX && translateX == other.translateX
		&& shearY == other.shearY && scaleY == other.scaleY && translateY == other.translateY);
	}

	/**
	 * Applies only the linear part, as for direction vectors; with no dst it always returns a
	 * double point.
	 */
	public Point2D deltaTransform(Point2D src, Point2D dst) {
		if (dst == null)
			dst = new Point2D.DoublePoint();
		double x = src.getX();
		double y = src.getY();
		dst.setLocation(scaleX * x + shearX * y, shearY * x + scaleY * y);
		return dst;
	}

	public boolean hasNoShear() {
		return shearX == 0 && shearY == 0;
	}

	public double determinant() {
		return scaleX * scaleY - shearX * shearY;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new double[] { scaleX, shearX, translateX, shearY, scaleY, translateY });
	}

	/**
	 * Uses the constructor's column order; the array needs at least four slots, and translation is
	 * written only when it has six or more.
	 */
	public void getMatrix(double[] matrix) {
		matrix[0] = scaleX;
		matrix[1] = shearY;
		matrix[2] = shearX;
		matrix[3] = scaleY;
		if (matrix.length > 5) {
			matrix[4] = translateX;
			matrix[5] = translateY;
		}
	}

	public double getScaleX() {
		return scaleX;
	}

	public double getScaleY() {
		return scaleY;
	}

	public double getShearX() {
		return shearX;
	}

	public double getShearY() {
		return shearY;
	}

	public double getTranslateX() {
		return translateX;
	}

	public double getTranslateY() {
		return translateY;
	}

	@Override
	public String toString() {
		return "AffineTransform[[" + scaleX + ", " + shearX + ", " + translateX + "], [" + shearY
				+ ", " + scaleY + ", " + translateY + "]]";
	}

	public Point2D inverseTransform(Point2D src, Point2D dst) throws NoninvertibleTransformException {
		return createInverse().transform(src, dst);
	}

	/**
	 * The inverse is built fully before copying, so a singular matrix throws and leaves this one
	 * unchanged.
	 */
	public void invert() throws NoninvertibleTransformException {
		this.setTransform(this.createInverse());
	}

	public boolean isIdentity() {
		return scaleX == 1.0 && scaleY == 1.0 && shearX == 0.0 && shearY == 0.0 && translateX == 0.0
				&& translateY == 0.0;
	}

	/**
	 * Computes transform times this, so points go through the current matrix first and then
	 * through the argument.
	 */
	public void preConcatenate(AffineTransform transform) {
		double mx00 = transform.scaleX;
		double mx01 = transform.shearX;
		double mx02 = transform.translateX;
		double mx10 = transform.shearY;
		double mx11 = transform.scaleY;
		double mx12 = transform.translateY;

		double my00 = scaleX;
		double my01 = shearX;
		double my02 = translateX;
		double my10 = shearY;
		double my11 = scaleY;
		double my12 = translateY;

		scaleX = mx00 * my00 + mx01 * my10;
		shearX = mx00 * my01 + mx01 * my11;
		translateX = mx00 * my02 + mx01 * my12 + mx02;

		shearY = mx10 * my00 + mx11 * my10;
		scaleY = mx10 * my01 + mx11 * my11;
		translateY = mx10 * my02 + mx11 * my12 + mx12;
	}

	/**
	 * Right-multiplies by [[cos, -sin], [sin, cos]]. When sin or cos is exactly 1 or -1, the other
	 * is forced to 0, so quarter turns get exact entries instead of a residue near 6e-17.
	 */
	public void rotate(double theta) {
		double sin = Math.sin(theta);
		double cos = Math.cos(theta);
		if (sin == 1.0 || sin == -1.0) {
			cos = 0.0d;
		} else if (cos == 1.0 || cos == -1.0) {
			sin = 0.0d;
		}
		double m00 = scaleX;
		double m01 = shearX;
		double m10 = shearY;
		double m11 = scaleY;
		scaleX = cos * m00 + sin * m01;
		shearX = -sin * m00 + cos * m01;
		shearY = cos * m10 + sin * m11;
		scaleY = -sin * m10 + cos * m11;
	}

	/**
	 * Each call right-multiplies, so points are shifted by (-x, -y), rotated and shifted back.
	 * Example: on identity, PI/2 about (1, 1) takes (2, 1) to (1, 0), then (0, 1), then (1, 2).
	 */
	public void rotateAbout(double theta, double x, double y) {
		translate(x, y);
		rotate(theta);
		translate(-x, -y);
	}
}
