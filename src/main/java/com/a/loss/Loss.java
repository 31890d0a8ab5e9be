package com.a.loss;

import com.jalrenor.tensor.Tensor;

/**
 * A scalar loss function over a batch of logits and labels.
 *
 * <p>{@link #computeLoss(Tensor, int[])} caches whatever {@link #backward()} needs; the returned gradient tensor is
 * owned by the loss and only valid until the next {@code computeLoss} call.
 */
public interface Loss {
    /**
     * Computes the loss for the given logits and integer labels, caching state needed for {@link #backward()}.
     *
     * @param logits predicted logits
     * @param labels class indices per element
     * @return the scalar loss
     */
    double computeLoss(Tensor logits, int[] labels);

    /** The loss gradient w.r.t. the logits of the most recent {@code computeLoss} call (loss-owned buffer). */
    Tensor backward();
}
