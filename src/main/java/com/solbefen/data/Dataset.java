package com.solbefen.data;

/**
 * A segmentation dataset: {@code size()} image/mask pairs, addressable by index.
 *
 * <p>Implementations must be <b>indexed and stateless-friendly</b> — {@code sample(i)} derives
 * everything it needs from {@code i} (and the dataset's fixed config), so any sample can be
 * fetched independently and in any order. {@link BatchLoader} fetches a batch's samples in
 * parallel.
 */
public interface Dataset {

    /** Number of samples in the dataset. */
    int size();

    /**
     * Sample {@code index} (0 &le; index &lt; size()), possibly called concurrently. Deterministic in
     * {@code index}: the same index always yields the same image/mask.
     */
    Sample sample(int index);
}
