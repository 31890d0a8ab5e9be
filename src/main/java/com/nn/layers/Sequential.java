/*
 * Chains layers so that forward feeds each layer's output into the next, and backward sends the
 * gradient through them in reverse order. Each layer's backward relies on state from its own last
 * forward, so the chain's backward must follow a forward through the same layers. parameters()
 * concatenates the layers' lists in layer order.
 */
package com.nn.layers;

import com.jalrenor.tensor.Parameter;
import com.jalrenor.tensor.Tensor;
import java.util.ArrayList;
import java.util.List;

/** An ordered chain of layers; forward/backward thread the tensors through. */
public class Sequential implements Layer {

    public final List<Layer> layers = new ArrayList<>();

    public Sequential(Layer... layers) {
        for (Layer layer : layers) {
            this.layers.add(layer);
        }
    }

    /**
     * Returns this so additions can be chained.
     */
    public Sequential add(Layer layer) {
        layers.add(layer);
        return this;
    }

    @Override
    public Tensor forward(Tensor x, boolean training) {
        for (Layer layer : layers) {
            x = layer.forward(x, training);
        }
        return x;
    }

    @Override
    public Tensor backward(Tensor gradOutput) {
        Tensor gradient = gradOutput;
        for (int index = layers.size() - 1; index >= 0; index--) {
            gradient = layers.get(index).backward(gradient);
        }
        return gradient;
    }

    @Override
    public List<Parameter> parameters() {
        List<Parameter> parameters = new ArrayList<>();
        for (Layer layer : layers) {
            parameters.addAll(layer.parameters());
        }
        return parameters;
    }
}
