/*
 * Checks that SyntheticDataset samples depend only on seed and index and carry labels from 0 to 3.
 * Through INDEXED, whose pixels identify their sample, it checks that BatchLoader batches keep
 * every sample's data together, keep or drop the short tail, and reshuffle between passes while
 * staying reproducible for a given seed.
 */
package com.solbefen.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.tensor.Tensor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class DataTest {

    /** Ten 1x2x2 samples whose pixels encode the index: image {@code 10*i + p}, mask {@code i}. */
    private static final Dataset INDEXED = new Dataset() {
        @Override
        public int size() {
            return 10;
        }

        @Override
        public Sample sample(final int index) {
            final float[] image = new float[4];
            for (int p = 0; p < 4; p++) {
                // For example, sample 3 has image 30, 31, 32, 33 and mask 3, 3, 3, 3.
                image[p] = 10 * index + p;
            }
            final int[] mask = new int[4];
            Arrays.fill(mask, index);
            return new Sample(new Tensor(image, 1, 2, 2), mask);
        }
    };

    @Test
    void syntheticSamplesAreDeterministicAndLabelled() {
        final SyntheticDataset dataset = new SyntheticDataset(4, 32, 24, 5L);
        final Sample sample = dataset.sample(3);
        // A fresh dataset with the same arguments must return the same sample.
        final Sample again = new SyntheticDataset(4, 32, 24, 5L).sample(3);
        assertArrayEquals(sample.image().data, again.image().data);
        assertArrayEquals(sample.mask(), again.mask());
        assertArrayEquals(new int[]{1, 32, 24}, sample.image().shape);
        // Different indices must give different masks.
        assertFalse(Arrays.equals(sample.mask(), dataset.sample(2).mask()));
        assertTrue(Arrays.stream(sample.mask()).allMatch(label -> label >= 0 && label <= 3));
        assertTrue(Arrays.stream(sample.mask()).anyMatch(label -> label > 0));
    }

    /** The sample indices of one pass, checking that every batch holds its samples' data. */
    private static List<Integer> pass(final BatchLoader loader) {
        final List<Integer> order = new ArrayList<>();
        for (final Batch batch : loader) {
            for (int s = 0; s < batch.size(); s++) {
                // Each sample holds 4 pixels and a constant mask, so the first label of sample s
                // gives its index.
                final int index = batch.y()[s * 4];
                final Sample sample = INDEXED.sample(index);
                assertArrayEquals(sample.image().data, Arrays.copyOfRange(batch.x().data, s * 4, s * 4 + 4));
                assertArrayEquals(sample.mask(), Arrays.copyOfRange(batch.y(), s * 4, s * 4 + 4));
                order.add(index);
            }
        }
        return order;
    }

    @Test
    void loaderBatchesShufflesAndDropsTheShortTail() {
        final BatchLoader plain = new BatchLoader(INDEXED, 4, false, 0L);
        // Ten samples in batches of 4 give 4, 4 and 2.
        assertEquals(3, plain.batchCount());
        // The extra true drops the short tail, leaving two batches.
        assertEquals(2, new BatchLoader(INDEXED, 4, false, true, 0L).batchCount());
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), pass(plain));
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7), pass(new BatchLoader(INDEXED, 4, false, true, 0L)));
        Batch last = null;
        for (final Batch batch : plain) {
            last = batch;
        }
        // The last batch holds the remaining 2 samples.
        assertEquals(2, last.size());

        final BatchLoader shuffled = new BatchLoader(INDEXED, 4, true, 9L);
        final List<Integer> first = pass(shuffled);
        final List<Integer> second = pass(shuffled);
        // A shuffled pass is still a permutation of all ten samples.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), first.stream().sorted().toList());
        // A new loader with seed 9 repeats the first order.
        assertEquals(first, pass(new BatchLoader(INDEXED, 4, true, 9L)));
        // The same loader reshuffles on its second pass.
        assertFalse(first.equals(second));
    }
}
