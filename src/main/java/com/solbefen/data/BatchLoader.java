package com.solbefen.data;

import com.jalrenor.tensor.Tensor;
import com.symevia.Parallel;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;

/**
 * Iterates a {@link Dataset} in mini-batches, parallelising the per-sample
 * {@link Dataset#sample(int)} calls across the batch with {@link Parallel#parallelFor}.
 *
 * <p>An {@link Iterable}: a fresh, optionally-shuffled pass is produced each
 * {@link #iterator()} call, so a training loop can simply
 * {@code for (var b : loader)} once per epoch. The order is drawn from a seeded
 * {@link Random}, so runs are reproducible.
 */
public final class BatchLoader implements Iterable<Batch> {

    private final Dataset dataset;
    private final int batchSize;
    private final boolean shuffle;
    private final boolean dropLast;
    /**
     * Shared across iterator() calls, so each epoch gets a new order, but the sequence of epoch
     * orders repeats for a given seed.
     */
    private final Random rng;

    public BatchLoader(Dataset dataset, int batchSize, boolean shuffle, long seed) {
        this(dataset, batchSize, shuffle, false, seed);
    }

    public BatchLoader(Dataset dataset, int batchSize, boolean shuffle, boolean dropLast, long seed) {
        this.dataset = dataset;
        this.batchSize = batchSize;
        this.shuffle = shuffle;
        this.dropLast = dropLast;
        this.rng = new Random(seed);
    }

    /** Batches per epoch: ceil(N / batchSize), or floor if dropping the last partial batch. */
    public int batchCount() {
        // Example: 10 samples at batchSize 4 gives 3 batches, or 2 with dropLast. A batchSize of 0
        // throws ArithmeticException.
        return dropLast ? dataset.size() / batchSize : (dataset.size() + batchSize - 1) / batchSize;
    }

    @Override
    public Iterator<Batch> iterator() {
        final int count = dataset.size();
        // The order is fixed here, when the pass starts, so a shuffle draws from rng even if the
        // iterator is never advanced.
        final int[] order = new int[count];
        for (int i = 0; i < count; i++) order[i] = i;
        if (shuffle) {
            // Fisher-Yates with this loader's seeded RNG -> deterministic shuffle.
            for (int i = count - 1; i > 0; i--) {
                int j = rng.nextInt(i + 1);
                int t = order[i]; order[i] = order[j]; order[j] = t;
            }
        }
        final int batches = batchCount();
        return new Iterator<>() {
            int cursor = 0;
            @Override public boolean hasNext() { return cursor < batches; }
            @Override public Batch next() {
                if (!hasNext()) throw new NoSuchElementException();
                int start = cursor * batchSize;
                // Only the final batch can be short, and only without dropLast, because
                // batchCount() then excludes the partial tail.
                int end = Math.min(count, start + batchSize);
                cursor++;
                return makeBatch(order, start, end);
            }
        };
    }

    /** Assemble samples {@code order[from..to)} into one {@code [n, C, H, W]} batch, in parallel. */
    private Batch makeBatch(int[] order, int from, int to) {
        final int n = to - from;
        // First sample fixes C/H/W; every other sample is checked against it.
        Sample first = dataset.sample(order[from]);
        final int c = first.image().shape[0];
        final int h = first.image().shape[1];
        final int w = first.image().shape[2];
        final int chw = c * h * w;
        Tensor images = new Tensor(new int[]{n, c, h, w});
        final int[] masks = new int[n * h * w];

        // Each task writes only its own slices [s*chw, (s+1)*chw) and [s*h*w, (s+1)*h*w), so tasks
        // need no locking.
        Parallel.parallelFor(n, s -> {
            Sample sm = (s == 0) ? first : dataset.sample(order[from + s]);
            sm.image().assertShape(c, h, w);
            // Images: each sample is contiguous [C,H,W]; copy into its slot of the batch.
            System.arraycopy(sm.image().data, 0, images.data, s * chw, chw);
            // Masks: copy the [H,W] label block for this sample.
            System.arraycopy(sm.mask(), 0, masks, s * h * w, h * w);
        });
        return new Batch(images, masks);
    }
}
