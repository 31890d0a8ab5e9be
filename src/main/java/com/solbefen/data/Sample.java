package com.solbefen.data;

import com.jalrenor.tensor.Tensor;

/** One segmentation example: a {@code [C,H,W]} image plus a per-pixel class mask (flat {@code [H*W]}). */
public record Sample(Tensor image, int[] mask) {}
