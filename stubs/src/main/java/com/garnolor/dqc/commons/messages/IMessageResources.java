// Stand-in for the platform's message lookup (com.garnolor.dqc.commons.messages.IMessageResources).
package com.garnolor.dqc.commons.messages;

/**
 * Localised texts by key.
 */
public interface IMessageResources {
	String getMessage(String key);
}
