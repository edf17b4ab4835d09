/*
 * Fixes float precision for a general path by extending GeneralPath2.FloatPathShape and passing
 * each constructor through.
 */
package com.fenmenia.awt.geom;

import com.fenmenia.awt.Shape;

public final class GeneralPath extends GeneralPath2.FloatPathShape {
	public GeneralPath() {
		super();
	}
	
	public GeneralPath(int windingRule) {
		super(windingRule);
	}

	public GeneralPath(Shape s) {
		super(s);
	}
}
