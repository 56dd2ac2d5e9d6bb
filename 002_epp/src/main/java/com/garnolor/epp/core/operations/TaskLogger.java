/*
 * Collects info and warning messages for one task run, which RunContext forwards here; each entry
 * keeps its severity, creation time and arguments, and the list is exposed read-only.
 */
package com.garnolor.epp.core.operations;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class TaskLogger {

    private final Collection<MessageInfo> msgs = new ArrayList<>();

    public void logWarning(String msg, Object... data) {
        msgs.add(new MessageInfo(MessageSeverity.WARNING, msg, data));
    }

    public void logInfo(String msg, Object... data) {
        msgs.add(new MessageInfo(MessageSeverity.INFO, msg, data));
    }

    public Collection<MessageInfo> getMessages() {
        return Collections.unmodifiableCollection(this.msgs);
    }

    public static class MessageInfo {
        private final String message;
        /**
         * Stamped when the message is logged, not when it is read.
         */
        private final Date date = new Date();
        private final MessageSeverity severity;
        private final Object[] data;

        public MessageInfo(MessageSeverity severity, String message, Object... data) {
            this.message = message;
            this.severity = severity;
            this.data = data;
        }

        public String getMessage() {
            // Formatting is deferred to each call: pattern "Found {0} rows" with argument 5 gives
            // "Found 5 rows"; MessageFormat treats single quotes as escapes.
            return MessageFormat.format(message, data);
        }

        public Date getDate() {
            return date;
        }

        public MessageSeverity getSeverity() {
            return severity;
        }
    }
}
