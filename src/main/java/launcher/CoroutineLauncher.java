package launcher;

import java.util.concurrent.Executor;

/** Starts a job in a scope, after the caller returns. */
public final class CoroutineLauncher {
    private CoroutineLauncher() {
    }

    public static void launch(Executor scope, Object context, Runnable job, int mode) {
        scope.execute(job);
    }
}
