/*
 * Progress monitor that only logs the start of each task through the given logger and ignores work
 * units and completion. createSubProgress returns this same object, so one cancel flag, set by
 * cancel and read by isCanceled, is shared by every sub-task.
 */
package com.garnolor.epp.internal.core.data.db;

import com.garnolor.dqc.commons.logging.loggers.ILogger;
import com.garnolor.dqc.commons.progress.IProgressMonitor;

public class LaunchingProgressMonitor implements IProgressMonitor {

    private final ILogger logger;
    private boolean cancel = false;

    public LaunchingProgressMonitor(final ILogger logger) {
        this.logger = logger;
    }

    @Override
    public void beginTask(String taskName, long realWorkUnits) {
        logger.info("Begin task " + taskName + ".");
    }

    @Override
    public IProgressMonitor createSubProgress(final int assignedParentUnits) {
        return this;
    }

    @Override
    public void worked(final long units) {
        // DOES NOT DO ANYTHING
    }

    @Override
    public void done() {
        // DOES NOTHING
    }

    public void cancel() {
        cancel = true;
    }

    public boolean isCanceled() {
        return cancel;
    }
}
