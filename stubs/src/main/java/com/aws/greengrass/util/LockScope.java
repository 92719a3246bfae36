// Stand-in for the host kernel: a lock held for a try-with-resources block.
package com.aws.greengrass.util;

import java.util.concurrent.locks.Lock;

public final class LockScope implements AutoCloseable {
    private final Lock lock;

    private LockScope(Lock lock) {
        this.lock = lock;
    }

    public static LockScope lock(Lock lock) {
        lock.lock();
        return new LockScope(lock);
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
