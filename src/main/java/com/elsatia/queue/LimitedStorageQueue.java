package com.elsatia.queue;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A {@link StorageQueue} holding at most a fixed number of items.
 */
public class LimitedStorageQueue<T> extends LinkedBlockingQueue<T> implements StorageQueue<T> {

    private static final long serialVersionUID = 20240101L;

    public LimitedStorageQueue(int limit) {
        super(limit);
    }
}
