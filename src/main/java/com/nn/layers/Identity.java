/*
 * Calls Vectors.relu in forward and Vectors.reluGrad in backward, keeping a reference to the
 * forward input because backward passes it along with the upstream gradient; output and gradient
 * tensors are reused while the shape holds.
 */
package com.nn.layers;

import com.jalrenor.tensor.Tensor;
import com.symevia.Vectors;

/** Applies ReLU element-wise in forward and back-propagates through it in backward. */
public final class Identity implements Layer {

    private Tensor input;
    private Tensor output;
    private Tensor gradInput;

    @Override
    public Tensor forward(Tensor x, boolean training) {
        this.input = x;
        this.output = Layer.ensureShape(output, x.shape);
        Vectors.relu(x.data, output.data);
        return output;
    }

    @Override
    public Tensor backward(Tensor gradOutput) {
        this.gradInput = Layer.ensureShape(gradInput, input.shape);
        Vectors.reluGrad(input.data, gradOutput.data, gradInput.data);
        return gradInput;
    }
}
