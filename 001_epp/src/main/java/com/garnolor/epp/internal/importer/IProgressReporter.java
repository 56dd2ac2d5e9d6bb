/*
 * Callback through which a long import reports named phases with a completion percentage and is
 * asked whether it should stop.
 */
package com.garnolor.epp.internal.importer;

public interface IProgressReporter {
    
    /**
     * Reporter that ignores all progress and never asks to cancel.
     */
    static final IProgressReporter NO_REPORTER = new IProgressReporter() {

        @Override
        public void reportProgress(String phaseName, double percentDone) {
        }

        @Override
        public boolean isCanceled() {
            return false;
        }
    };
    
    void reportProgress(String phaseName, double percentDone);
    
    boolean isCanceled();
}
