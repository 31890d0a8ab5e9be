package com.nn.model;

import com.nn.layers.BatchNorm2d;
import com.nn.layers.Conv2d;
import com.nn.layers.Identity;
import com.nn.layers.Layer;
import com.nn.layers.Sequential;
import com.symevia.Vectors;
import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A residual block on {@code (N, C, H, W)}: three conv + BatchNorm stages, the first two followed by an
 * {@link Identity} layer, summed with a shortcut branch and passed through ReLU. The shortcut projects with a
 * 1x1-conv + BatchNorm whenever the channel count changes, and is the identity otherwise.
 * Activation and the residual sum use the buffered {@link Vectors} kernels; all buffers are reused across batches.
 */
public final class ResidualBlock implements Layer {

    private final Sequential main = new Sequential();
    private final Sequential shortcut;
    private Tensor shortcutOut;
    private Tensor sum;
    private Tensor output;
    private Tensor gradSum;
    private Tensor gradInput;

    /**
     * Creates a residual block with parameters prefixed by {@code prefix}.
     *
     * @param prefix      name prefix for projection and inner-layer parameters
     * @param inChannels  input channel count
     * @param outChannels channel count produced by the block
     * @param random      weight-initialisation source
     */
    public ResidualBlock(final String prefix, final int inChannels, final int outChannels, final Random random) {
        main.add(Conv2d.create(prefix + ".conv1", inChannels, outChannels, random));
        main.add(new BatchNorm2d(prefix + ".bn1", outChannels));
        main.add(new Identity());
        main.add(Conv2d.create(prefix + ".conv2", outChannels, outChannels, random));
        main.add(new BatchNorm2d(prefix + ".bn2", outChannels));
        main.add(new Identity());
        main.add(Conv2d.create(prefix + ".conv3", outChannels, outChannels, random));
        main.add(new BatchNorm2d(prefix + ".bn3", outChannels));
        // Without a projection the input is added unchanged, so the main branch must return the
        // input's exact shape.
        if (inChannels == outChannels) {
            shortcut = null;
        } else {
            // A 1x1 convolution plus BatchNorm maps inChannels to outChannels so the two branches
            // can be summed.
            shortcut = new Sequential()
                    .add(new Conv2d(prefix + ".proj", inChannels, outChannels, 1, 1, 0, false, random))
                    .add(new BatchNorm2d(prefix + ".projbn", outChannels));
        }
    }

    @Override
    public Tensor forward(final Tensor input, final boolean training) {
        final Tensor mainOut = main.forward(input, training);
        // The identity branch reuses the input tensor itself rather than a copy.
        shortcutOut = shortcut == null ? input : shortcut.forward(input, training);
        // The pre-activation sum is kept because reluGrad needs it in backward().
        sum = Layer.ensureShape(sum, mainOut.shape);
        Vectors.add2(mainOut.data, shortcutOut.data, sum.data);
        output = Layer.ensureShape(output, mainOut.shape);
        Vectors.relu(sum.data, output.data);
        return output;
    }

    @Override
    public Tensor backward(final Tensor gradOutput) {
        gradSum = Layer.ensureShape(gradSum, sum.shape);
        Vectors.reluGrad(sum.data, gradOutput.data, gradSum.data);
        final Tensor mainGrad = main.backward(gradSum);
        // The identity shortcut passes gradSum straight through, so both branches receive the same
        // upstream gradient.
        final Tensor scGrad = shortcut == null ? gradSum : shortcut.backward(gradSum);
        gradInput = Layer.ensureShape(gradInput, mainGrad.shape);
        // The input fed both branches, so its gradient is the sum of the two branch gradients.
        Vectors.add2(mainGrad.data, scGrad.data, gradInput.data);
        return gradInput;
    }

    @Override
    public List<Parameter> parameters() {
        // Main-branch parameters come first, and projection parameters come after.
        final List<Parameter> params = new ArrayList<Parameter>(main.parameters());
        if (shortcut != null) {
            params.addAll(shortcut.parameters());
        }
        return params;
    }
}
