/*
 * Schedules periodic refresh callbacks on one daemon Timer shared by all instances. Each instance
 * wraps its Impl in a WeakReference, so a scheduled task does not keep its owner alive. Once the
 * owner is collected, the task cancels itself on its next run. Any throwable from a refresh is
 * logged, because an exception escaping run would end the Timer thread and stop every other
 * scheduled refresh.
 */
package amazon.odin.awsauth;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RefreshMaterialTask handles timing material refresh.
 */
class RefreshMaterialTask
{
    private static final Log log_ = LogFactory.getLog(
            RefreshMaterialTask.class);

    /**
     * Daemon thread, so pending refreshes do not keep the JVM from exiting; every callback runs on
     * this one thread in turn.
     */
    private static final Timer timer_ = new Timer(
            "RefreshMaterialTask", true);

    private final TimerTask self_;
    private final WeakReference<Impl> impl_;

    public RefreshMaterialTask(final Impl impl,
                               final OdinRefreshConfiguration refreshConfig)
    {
        super();
        Validate.notNull(impl, "Impl cannot be null");
        Validate.notNull(refreshConfig, "Refresh config cannot be null");
        impl_ = new WeakReference<Impl>(impl);
        self_ = new TimerTask() {
            @Override
            public void run() {
                try {
                    Impl impl = impl_.get();
                    if (impl == null) {
                        self_.cancel();
                    } else {
                        impl.refreshMaterial();
                    }
                } catch (Throwable e) {
                    log_.error(
                            "Caught throwable in "
                            + "RefreshMaterialTask thread", e);
                }
            }
        };
        // Example: a delay of 600 seconds gives 600000 ms, used for both the first run and the
        // period.
        long delayMS = refreshConfig.getOdinRefreshDelay() * 1000;
        // At fixed rate, runs delayed by a slow refresh are followed by rapid catch-up runs.
        timer_.scheduleAtFixedRate(self_, delayMS, delayMS);
    }

    public interface Impl
    {
        void refreshMaterial();
    }
}
