// Stands in for the imaging library class com.ixnovex.mediax.jai.ROIShape.
package com.ixnovex.mediax.jai;

import java.awt.Shape;

/**
 * A region of interest given by a shape: the pixels whose centers lie inside it.
 */
public class ROIShape {
    private final Shape shape;

    public ROIShape(Shape shape) {
        this.shape = shape;
    }

    public boolean contains(int x, int y) {
        return shape.contains(x + 0.5, y + 0.5);
    }
}
