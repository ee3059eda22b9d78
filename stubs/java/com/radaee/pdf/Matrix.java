// Stand-in for Matrix of the Radaee PDF SDK (commercial, not served): an affine transform
// (a, b, c, d, e, f) as in a PDF "cm" operator.
package com.radaee.pdf;

public class Matrix {

	final float a, b, c, d, e, f;

	public Matrix(float a, float b, float c, float d, float e, float f) {
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
		this.e = e;
		this.f = f;
	}

	/** Scale (sx, sy), then move by (tx, ty). */
	public Matrix(float sx, float sy, float tx, float ty) {
		this(sx, 0, 0, sy, tx, ty);
	}

	public void Destroy() {
	}
}
