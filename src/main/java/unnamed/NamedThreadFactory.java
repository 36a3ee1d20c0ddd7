/*
 * Daemon threads for the cache server: kind 1 the index saver, any other kind the fill workers.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = new Thread(r, kind == 1 ? "sf-onb-save" : "sf-onb-fetch");
        thread.setDaemon(true);
        return thread;
    }
}
