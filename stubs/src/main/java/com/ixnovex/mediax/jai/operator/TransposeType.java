// Stands in for the imaging library class com.ixnovex.mediax.jai.operator.TransposeType.
package com.ixnovex.mediax.jai.operator;

/**
 * One of the flips and quarter turns of the Transpose operation; the instances are the
 * constants of TransposeDescriptor.
 */
public final class TransposeType {
    private final String name;

    TransposeType(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
