/*
 * Future that also accepts a listener Runnable paired with an Executor.
 */
package concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ListenableFuture<V> extends Future<V> {
    void addListener(final Runnable listener, final Executor executor);
}
