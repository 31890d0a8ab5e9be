package com.solbefen.data;

import com.jalrenor.tensor.Tensor;

/** A mini-batch: images {@code x} as {@code [N, C, H, W]} plus one class index per pixel in {@code y}. */
public record Batch(Tensor x, int[] y) {

    /** Number of samples in this batch (the leading dim of {@link #x()}). */
    public int size() {
        // y holds N*H*W labels, laid out one [H,W] block per sample.
        return x.shape[0];
    }
}
