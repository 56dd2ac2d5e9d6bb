package com.garnolor.epp.core.operations;

/**
 * Allow logging a piece of information from a job to be summarized and displayed to the user.<br>
 * Note that only a small set of information should be logged here as this
 * is not intended for quality logging info.
 * 
 */
public interface ITaskLogger {

    /**
     * In TaskLogger, msg is a MessageFormat pattern filled with data when the message is read.
     */
    void logWarning(String msg, Object...data);
    
    void logInfo(String msg, Object...data);
    
    
}
