package com.nn.model;

import com.nn.layers.MaxPool2d;
import com.nn.layers.Sequential;

import java.util.Random;

/**
 * A down-sampling stage: max pooling followed by a {@link ResidualBlock} that changes the channel count.
 */
public final class DownBlock extends Sequential {
    /**
     * Creates a down-sampling stage.
     *
     * @param prefix      name prefix for the block's parameters
     * @param inChannels  input channel count
     * @param outChannels channel count produced by the block
     * @param random      weight-initialisation source
     */
    public DownBlock(final String prefix, final int inChannels, final int outChannels, final Random random) {
        // Pooling runs first, so the residual block works at the reduced resolution and changes
        // channels through its projection shortcut.
        add(new MaxPool2d());
        add(new ResidualBlock(prefix + ".dc", inChannels, outChannels, random));
    }
}
