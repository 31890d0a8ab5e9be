package com.nn.model;

import com.nn.layers.Concat;
import com.nn.layers.ConvTranspose2d;
import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An up-sampling stage: {@code dc(cat([skip, ConvTranspose2d(x)]))}.
 * The transposed convolution halves the channel count, and then the residual block fuses the concatenated skip
 * connection.
 */
public final class UpBlock {

    public final ConvTranspose2d upConv;
    public final Concat concat = new Concat();
    public final ResidualBlock block;

    /**
     * Creates the up-sampling stage.
     *
     * @param prefix      name prefix for the block's parameters
     * @param inChannels  channel count of tensor entering from below
     * @param outChannels channel count produced by the block
     * @param random      weight-initialisation source
     */
    public UpBlock(final String prefix, final int inChannels, final int outChannels, final Random random) {
        // Halving the channels lets the skip (inChannels/2 in these networks) and the upsampled
        // map concatenate back to inChannels, e.g. 512 + 512 = 1024 into the block.
        this.upConv = new ConvTranspose2d(prefix + ".up", inChannels, inChannels / 2, 2, 2, true, random);
        this.block = new ResidualBlock(prefix + ".dc", inChannels, outChannels, random);
    }

    /**
     * Forward pass of the stage.
     *
     * @param x        tensor from the stage below
     * @param skip     the matching encoder feature map used as a skip connection
     * @param training whether the network runs in training mode
     * @return the upscaled output tensor
     */
    public Tensor forward(final Tensor x, final Tensor skip, final boolean training) {
        final Tensor up = upConv.forward(x, training);
        // Spatial sizes are checked before concatenation, so a mismatch fails with both shapes in
        // the message.
        if (up.shape[2] == skip.shape[2] && up.shape[3] == skip.shape[3]) {
            return block.forward(concat.concat(skip, up), training);
        }
        throw new IllegalArgumentException("Up: spatial mismatch " + up + " vs skip " + skip
                + " (input H,W must be divisible by 2^depth)");
    }

    /**
     * Backward pass, splitting the concatenated gradient back into its two inputs.
     *
     * @param gradOutput gradient w.r.t. this stage's output
     * @return the gradients w.r.t. the stage-below tensor and the skip connection, respectively
     */
    public Tensor[] backward(final Tensor gradOutput) {
        final Tensor gradCat = block.backward(gradOutput);
        // The split follows the concat order: index 0 is the skip part and index 1 is the
        // upsampled part.
        final Tensor[] halves = concat.split(gradCat);
        // Only the upsampled half flows back through the transposed convolution, while the skip
        // half is returned unchanged.
        final Tensor gradUp = upConv.backward(halves[1]);
        return new Tensor[]{gradUp, halves[0]};
    }

    public List<Parameter> parameters() {
        // Transposed-convolution parameters come before the residual block's.
        final List<Parameter> params = new ArrayList<Parameter>(upConv.parameters());
        params.addAll(block.parameters());
        return params;
    }
}
