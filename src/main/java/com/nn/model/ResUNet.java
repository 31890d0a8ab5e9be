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
 * A ResNet-UNet segmentation network. The network consumes a single-channel image with shape
 * {@code (N, 1, H, W)}, where {@code H} and {@code W} are divisible by 16, and produces a per-pixel map with shape
 * {@code (N, outChannels, H, W)}.
 *
 * <p>The architecture of this ResUNet is as follows:
 * <ol>
 * <li>Input layer
 * <ul>
 * <li>Input shape: {@code N * 1 * H * W}</li>
 * <li>Output shape: {@code N * 64 * H * W}</li>
 * </ul>
 * </li>
 * <li>Down sampling layer 1
 * <ul>
 * <li>Input shape: {@code N * 64 * H * W}</li>
 * <li>Output shape: {@code N * 128 * H/2 * W/2}</li>
 * </ul>
 * </li>
 * <li>Down sampling layer 2
 * <ul>
 * <li>Input shape: {@code N * 128 * H/2 * W/2}</li>
 * <li>Output shape: {@code N * 256 * H/4 * W/4}</li>
 * </ul>
 * </li>
 * <li>Down sampling layer 3
 * <ul>
 * <li>Input shape: {@code N * 256 * H/4 * W/4}</li>
 * <li>Output shape: {@code N * 512 * H/8 * W/8}</li>
 * </ul>
 * </li>
 * <li>Down sampling layer 4
 * <ul>
 * <li>Input shape: {@code N * 512 * H/8 * W/8}</li>
 * <li>Output shape: {@code N * 1024 * H/16 * W/16}</li>
 * </ul>
 * </li>
 * <li>Up sampling layer 1
 * <ul>
 * <li>Input shape: {@code N * 1024 * H/16 * W/16}</li>
 * <b>+ Skip connection layer</b>
 * <ul>
 * <li>Hidden shape: {@code N * 512 * H/8 * W/8}</li>
 * <li><b>Skip shape: {@code N * 512 * H/8 * W/8}</b></li>
 * <li><b>Concat shape: {@code N * 1024 * H/8 * W/8}</b></li>
 * </ul>
 * <li>Output shape: {@code N * 512 * H/8 * W/8}</li>
 * </ul>
 * </li>
 * <li>Up sampling layer 2
 * <ul>
 * <li>Input shape: {@code N * 512 * H/8 * W/8}</li>
 * <b>+ Skip connection layer</b>
 * <ul>
 * <li>Hidden shape: {@code N * 256 * H/4 * W/4}</li>
 * <li><b>Skip shape: {@code N * 256 * H/4 * W/4}</b></li>
 * <li><b>Concat shape: {@code N * 512 * H/4 * W/4}</b></li>
 * </ul>
 * <li>Output shape: {@code N * 256 * H/4 * W/4}</li>
 * </ul>
 * </li>
 * <li>Up sampling layer 3
 * <ul>
 * <li>Input shape: {@code N * 256 * H/4 * W/4}</li>
 * <b>+ Skip connection layer</b>
 * <ul>
 * <li>Hidden shape: {@code N * 128 * H/2 * W/2}</li>
 * <li><b>Skip shape: {@code N * 128 * H/2 * W/2}</b></li>
 * <li><b>Concat shape: {@code N * 256 * H/2 * W/2}</b></li>
 * </ul>
 * <li>Output shape: {@code N * 128 * H/2 * W/2}</li>
 * </ul>
 * </li>
 * <li>Up sampling layer 4
 * <ul>
 * <li>Input shape: {@code N * 128 * H/2 * W/2}</li>
 * <b>+ Skip connection layer</b>
 * <ul>
 * <li>Hidden shape: {@code N * 64 * H * W}</li>
 * <li><b>Skip shape: {@code N * 64 * H * W}</b></li>
 * <li><b>Concat shape: {@code N * 128 * H * W}</b></li>
 * </ul>
 * <li>Output shape: {@code N * 64 * H * W}</li>
 * </ul>
 * </li>
 * <li>Output layer, a pixel-by-pixel convolution
 * <ul>
 * <li>Input shape: {@code N * 64 * H * W}</li>
 * <li>Output shape: {@code N * outChannels * H * W}</li>
 * </ul>
 * </li>
 * </ol>
 *
 * <p>The channel progression is {@code 1 -> 64 -> 128 -> 256 -> 512 -> 1024 -> 512 -> 256 -> 128 -> 64 -> outChannels}.
 * The encoder blocks double the number of channels while max-pooling shrinks the height (H) and width (W); the
 * decoder blocks reverse this process with transposed convolutions and fuse the matching encoder feature maps. The
 * input spatial resolution must be a multiple of 16 so that every skip connection matches its decoder stage.
 */
public final class ResUNet implements Layer {

    /** The default output channel dimension. */
    public static final int OUT_CHANNELS = 1;
    /** The base feature dimension. */
    public static final int BASE_CHANNELS = 64;

    public final int outChannels;
    public final ResidualBlock inputBlock;
    public final DownBlock down1;
    public final DownBlock down2;
    public final DownBlock down3;
    public final DownBlock down4;
    public final UpBlock up1;
    public final UpBlock up2;
    public final UpBlock up3;
    public final UpBlock up4;
    public final Conv2d outputConv;

    private Tensor skipInput;
    private Tensor skip1;
    private Tensor skip2;
    private Tensor skip3;

    /** Times repeated forward passes on random input and prints the memory report. */
    public static void benchmark() {
        try {
            final Random random = new Random();

            // A new unseeded Random, so weights and inputs differ between runs.
            final ResUNet pickxUnet = new ResUNet(OUT_CHANNELS, random);

            // The first pass uses 128x208 and the timed loop uses 208x208. Both sides are
            // multiples of 16 (8*16 and 13*16), as forward requires.
            Tensor input = Tensor.gaussian(random, 1.0f, new int[]{1, 1, 128, 208});
            Tensor output = pickxUnet.forward(input, false);

            // Times are wall-clock milliseconds of inference-mode passes (training = false).
            for (int i = 0; i < 20; i++) {
                input = Tensor.gaussian(random, 1, new int[]{1, 1, 208, 208});
                long elapsed = System.currentTimeMillis();
                output = pickxUnet.forward(input, false);
                elapsed = System.currentTimeMillis() - elapsed;
                System.out.println("iter + " + i + "  " + elapsed);
            }

            input.print("input");
            output.print("output");

            pickxUnet.printMemoryReport();

        } catch (final Exception e) {
            // Any failure is printed rather than propagated.
            e.printStackTrace();
        }
    }

    /** Runs {@link #benchmark()}. */
    public static void main(final String[] args) {
        benchmark();
    }

    public ResUNet(final int outChannels, final Random random) {
        this.outChannels = outChannels;
        // The encoder has 64, 128, 256, 512 and 1024 channels per level, and the decoder goes back
        // down to 64.
        inputBlock = new ResidualBlock("InputLayer", 1, BASE_CHANNELS, random);
        down1 = new DownBlock("DownLayer1", BASE_CHANNELS, BASE_CHANNELS * 2, random);   // 128
        down2 = new DownBlock("DownLayer2", BASE_CHANNELS * 2, BASE_CHANNELS * 4, random);  // 256
        down3 = new DownBlock("DownLayer3", BASE_CHANNELS * 4, BASE_CHANNELS * 8, random);  // 512
        down4 = new DownBlock("DownLayer4", BASE_CHANNELS * 8, BASE_CHANNELS * 16, random); // 1024
        // Each up block halves its input with the transposed convolution and restores the width by
        // concatenating the equally wide skip, e.g. 1024 -> 512 + 512 skip -> 512 out.
        up1 = new UpBlock("UpLayer1", BASE_CHANNELS * 16, BASE_CHANNELS * 8, random);
        up2 = new UpBlock("UpLayer2", BASE_CHANNELS * 8, BASE_CHANNELS * 4, random);
        up3 = new UpBlock("UpLayer3", BASE_CHANNELS * 4, BASE_CHANNELS * 2, random);
        up4 = new UpBlock("UpLayer4", BASE_CHANNELS * 2, BASE_CHANNELS, random);
        // The 1x1 convolution maps the 64 base channels to outChannels per pixel.
        outputConv = new Conv2d("OutputLayer", BASE_CHANNELS, outChannels, 1, 1, 0, true, random);
    }

    @Override
    public Tensor forward(final Tensor input, final boolean training) {
        // Four pooling stages each halve H and W, so both must divide by 2^4 = 16 for the skips to
        // line up.
        if ((input.shape[2] % 16 != 0) || (input.shape[3] % 16 != 0)) {
            throw new IllegalArgumentException("PickX_Unet: H and W must be divisible by 16, got " + input);
        }
        // The skip tensors stay in fields after the pass, and skipMemoryBytes reports their size.
        skipInput = inputBlock.forward(input, training);
        skip1 = down1.forward(skipInput, training);
        skip2 = down2.forward(skip1, training);
        skip3 = down3.forward(skip2, training);
        final Tensor bottom = down4.forward(skip3, training);
        // The decoder pairs with the encoder in reverse, so the deepest skip (skip3) meets the
        // bottom first.
        final Tensor u1 = up1.forward(bottom, skip3, training);
        final Tensor u2 = up2.forward(u1, skip2, training);
        final Tensor u3 = up3.forward(u2, skip1, training);
        final Tensor u4 = up4.forward(u3, skipInput, training);
        return outputConv.forward(u4, training);
    }

    @Override
    public Tensor backward(final Tensor gradOutput) {
        // Runs the forward order in reverse, decoder first. Each up block yields the gradient for
        // the tensor below and for its skip.
        Tensor grad = outputConv.backward(gradOutput);
        final Tensor[] g4 = up4.backward(grad);
        grad = g4[0];
        Tensor gSkipInput = g4[1];
        final Tensor[] g3 = up3.backward(grad);
        grad = g3[0];
        Tensor gSkip1 = g3[1];
        final Tensor[] g2 = up2.backward(grad);
        grad = g2[0];
        Tensor gSkip2 = g2[1];
        final Tensor[] g1 = up1.backward(grad);
        grad = g1[0];
        Tensor gSkip3 = g1[1];
        // down4's input was skip3, which also fed up1, so its gradient adds gSkip3. The same holds
        // for each level below.
        grad = down4.backward(grad);
        Vectors.axpy(1.0f, gSkip3.data, grad.data);
        grad = down3.backward(grad);
        Vectors.axpy(1.0f, gSkip2.data, grad.data);
        grad = down2.backward(grad);
        Vectors.axpy(1.0f, gSkip1.data, grad.data);
        grad = down1.backward(grad);
        Vectors.axpy(1.0f, gSkipInput.data, grad.data);
        return inputBlock.backward(grad);
    }

    @Override
    public List<Parameter> parameters() {
        // Order is the input block, then the encoder, the decoder and the output convolution.
        final List<Parameter> params = new ArrayList<Parameter>(inputBlock.parameters());
        params.addAll(down1.parameters());
        params.addAll(down2.parameters());
        params.addAll(down3.parameters());
        params.addAll(down4.parameters());
        params.addAll(up1.parameters());
        params.addAll(up2.parameters());
        params.addAll(up3.parameters());
        params.addAll(up4.parameters());
        params.addAll(outputConv.parameters());
        return params;
    }

    /** @return the number of trainable scalar parameters. */
    public long countTrainableParameters() {
        long count = 0;
        for (final Parameter p : parameters()) {
            if (p.trainable) {
                // Only parameters flagged as trainable are counted.
                count += p.numel();
            }
        }
        return count;
    }

    /**
     * @return the bytes held by parameter values plus their gradient buffers, where present.
     */
    public long parameterMemoryBytes() {
        long bytes = 0;
        for (final Parameter p : parameters()) {
            // Uses 4 bytes per float, and the long multiplication keeps large counts from
            // overflowing int. For example, 1,000,000 values give 4,000,000 bytes.
            bytes += (long) Float.BYTES * p.value.size();
            // Gradient buffers count only when they are allocated.
            if (p.grad != null) {
                bytes += (long) Float.BYTES * p.grad.size();
            }
        }
        return bytes;
    }

    /** @return the bytes held by the skip-connection activations cached during the most recent forward pass. */
    public long skipMemoryBytes() {
        long bytes = 0;
        for (final Tensor skip : new Tensor[]{skipInput, skip1, skip2, skip3}) {
            // These fields are null before the first forward pass and contribute 0.
            if (skip != null) {
                bytes += (long) Float.BYTES * skip.size();
            }
        }
        return bytes;
    }

    /** Prints the parameter count and the memory held by the model to standard output. */
    public void printMemoryReport() {
        final long paramBytes = parameterMemoryBytes();
        final long skipBytes = skipMemoryBytes();
        final Runtime runtime = Runtime.getRuntime();
        final long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        System.out.printf("PickX_Unet(outCh=%d): %,d trainable parameters%n", outChannels, countTrainableParameters());
        System.out.printf("  parameters + gradients : %s%n", formatBytes(paramBytes));
        System.out.printf("  skip activations held  : %s%s%n", formatBytes(skipBytes),
                skipBytes == 0 ? " (no forward pass yet)" : "");
        System.out.printf("  total (params + skips) : %s%n", formatBytes(paramBytes + skipBytes));
        System.out.printf("  JVM heap: used %s, committed %s, max %s%n",
                formatBytes(usedHeap), formatBytes(runtime.totalMemory()), formatBytes(runtime.maxMemory()));
    }

    /**
     * Formats a byte count with a binary unit suffix.
     *
     * @param bytes the byte count to format
     * @return the formatted value, e.g. "17.6 MB"
     */
    private static String formatBytes(final long bytes) {
        // Values below 1 MiB print as grouped bytes, larger ones in binary units. For example,
        // 18,454,938 bytes gives "17.6 MB".
        if (bytes < 1024 * 1024) {
            return String.format("%,d bytes", bytes);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
