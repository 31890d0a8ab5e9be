package com.nn.layers;

import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;
import java.util.Arrays;
import java.util.List;

/**
 * A vision layer. {@link #forward} returns an output tensor whose backing storage is owned by
 * the layer (re-allocated only when the shape changes), and {@link #backward} produces the
 * input gradient the same way. Per-forward caches (inputs, im2col buffers) live on the layer
 * instance.
 *
 * <p>Implementations <b>accumulate into</b> parameter gradients; {@link #zeroGrad} clears them.
 */
public interface Layer {

    Tensor forward(Tensor input, boolean training);

    Tensor backward(Tensor gradOutput);

    default List<Parameter> parameters() {
        return List.of();
    }

    default void zeroGrad() {
        for (Parameter parameter : parameters()) {
            parameter.zeroGrad();
        }
    }

    /**
     * When the shape matches, the same tensor is returned with its old contents. Callers that
     * accumulate zero it first, and earlier results from that tensor are overwritten.
     */
    static Tensor ensureShape(Tensor tensor, int... shape) {
        if (tensor == null || !Arrays.equals(tensor.shape, shape)) {
            return new Tensor(shape);
        }
        return tensor;
    }
}
