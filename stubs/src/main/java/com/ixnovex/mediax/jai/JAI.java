// Stands in for the imaging library class com.ixnovex.mediax.jai.JAI.
package com.ixnovex.mediax.jai;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.awt.image.renderable.RenderedImageFactory;

/**
 * Creates images by operation name ("Affine", "BandCombine", "Crop", "Histogram", "Lookup",
 * "Transpose" and the registered ones) from a ParameterBlock of sources and parameters.
 */
public final class JAI {

    /** Hint: the ImageLayout an operation's result should have. */
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new HintKey(1, ImageLayout.class);
    /** Hint: the BorderExtender that fills in source pixels off the source. */
    public static final RenderingHints.Key KEY_BORDER_EXTENDER = new HintKey(2, BorderExtender.class);

    private static class HintKey extends RenderingHints.Key {
        private final Class<?> valueClass;

        HintKey(int key, Class<?> valueClass) {
            super(key);
            this.valueClass = valueClass;
        }

        public boolean isCompatibleValue(Object value) {
            return valueClass.isInstance(value);
        }
    }

    private static final JAI defaultInstance = new JAI();

    private final OperationRegistry registry = new OperationRegistry();

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return defaultInstance;
    }

    public OperationRegistry getOperationRegistry() {
        return registry;
    }

    public static RenderedOp create(String operationName, ParameterBlock args, RenderingHints hints) {
        RenderedImageFactory factory = defaultInstance.registry.getFactory(operationName);
        if (factory == null)
            throw new IllegalArgumentException("Unknown operation " + operationName);
        return new RenderedOp(PlanarImage.wrapRenderedImage(factory.create(args, hints)));
    }

    public static RenderedOp create(String operationName, RenderedImage source, Object param1, Object param2) {
        return create(operationName, new ParameterBlock().addSource(source).add(param1).add(param2), null);
    }
}
