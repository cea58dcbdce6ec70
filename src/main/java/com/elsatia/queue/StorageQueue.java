package com.elsatia.queue;

import java.util.concurrent.BlockingQueue;

/**
 * A queue of items waiting to be stored; consumers drain it in batches.
 */
public interface StorageQueue<T> extends BlockingQueue<T> {
}
