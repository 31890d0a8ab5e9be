package com.nn.model;

import com.nn.layers.Conv2d;
import com.nn.layers.Layer;
import com.symevia.Vectors;
import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A U-Net of configurable depth built from residual blocks, with max-pooling down-sampling and transposed
 * convolution up-sampling. The network consumes a tensor with shape {@code (N, inChannels, H, W)} and produces one
 * with shape {@code (N, outChannels, H, W)}.
 *
 * <p>H and W must be divisible by {@code 2^depth}. The encoder doubles channels per level, the decoder mirrors it
 * and fuses the matching encoder feature maps (long skip connections) through concatenation. All buffers are reused
 * between batches.
 */
public final class UNet implements Layer {

    public final int inChannels;
    public final int outChannels;

    public final int baseChannels;

    public final int depth;

    public final ResidualBlock inc;

    public final DownBlock[] downs;

    public final UpBlock[] ups;

    public final Conv2d outConv;

    private final Tensor[] skips;

    /**
     * Creates the network.
     *
     * @param inChannels   number of input channels
     * @param outChannels  number of output channels
     * @param baseChannels feature channels of the first level, doubled at each down-sampling
     * @param depth        number of down-sampling levels; inputs must have H, W divisible by {@code 2^depth}
     * @param random       weight-initialisation source
     */
    public UNet(final int inChannels, final int outChannels, final int baseChannels, final int depth, final Random random) {
        this.inChannels = inChannels;
        this.outChannels = outChannels;
        this.baseChannels = baseChannels;
        this.depth = depth;
        inc = new ResidualBlock("inc", inChannels, baseChannels, random);
        downs = new DownBlock[depth];
        ups = new UpBlock[depth];
        // Channels double per encoder level and halve per decoder level. For example, base 64 and
        // depth 4 give 64->128->256->512->1024 and then back to 64, which is why outConv takes
        // baseChannels.
        int channels = baseChannels;
        for (int level = 0; level < depth; level++) {
            downs[level] = new DownBlock("down" + (level + 1), channels, channels * 2, random);
            channels *= 2;
        }
        for (int level = 0; level < depth; level++) {
            ups[level] = new UpBlock("up" + (level + 1), channels, channels / 2, random);
            channels /= 2;
        }
        outConv = new Conv2d("outc", baseChannels, outChannels, 1, 1, 0, true, random);
        this.skips = new Tensor[depth];
    }

    @Override
    public Tensor forward(final Tensor input, final boolean training) {
        // One halving per level, so depth 4 gives a factor of 16, and depth 0 accepts any size.
        final int factor = 1 << depth;
        if (input.shape[2] % factor != 0 || input.shape[3] % factor != 0) {
            throw new IllegalArgumentException(
                    "UNet: H and W must be divisible by " + factor + ", got " + input);
        }
        Tensor x = inc.forward(input, training);
        for (int level = 0; level < depth; level++) {
            skips[level] = x; // output of the previous stage, kept for the matching decoder level
            x = downs[level].forward(x, training);
        }
        for (int level = 0; level < depth; level++) {
            // Decoder level 0 pairs with the deepest skip, skips[depth - 1].
            x = ups[level].forward(x, skips[depth - 1 - level], training);
        }
        return outConv.forward(x, training);
    }

    @Override
    public Tensor backward(final Tensor gradOutput) {
        Tensor grad = outConv.backward(gradOutput);

        // Stored by encoder level: upSkipGradients[k] is the gradient for skips[k], which is the
        // input of downs[k].
        final Tensor[] upSkipGradients = new Tensor[depth];
        for (int level = depth - 1; level >= 0; level--) {
            final Tensor[] gradSplit = ups[level].backward(grad);
            grad = gradSplit[0];
            upSkipGradients[depth - 1 - level] = gradSplit[1];
        }
        for (int level = depth - 1; level >= 0; level--) {
            grad = downs[level].backward(grad);
            // That input also fed a decoder level, so both gradient contributions are summed in
            // place.
            Vectors.axpy(1.0f, upSkipGradients[level].data, grad.data);
        }
        return inc.backward(grad);
    }

    @Override
    public List<Parameter> parameters() {
        // Order is inc, then the encoder, the decoder and the output convolution.
        final List<Parameter> params = new ArrayList<Parameter>(inc.parameters());
        for (final DownBlock down : downs) {
            params.addAll(down.parameters());
        }
        for (final UpBlock up : ups) {
            params.addAll(up.parameters());
        }
        params.addAll(outConv.parameters());
        return params;
    }

    /** @return the number of trainable scalar parameters. */
    public long countTrainableParameters() {
        long count = 0;
        for (final Parameter p : parameters()) {
            if (p.trainable) {
                count += p.numel();
            }
        }
        return count;
    }
}
