package com.garnolor.epp.core.messages;

/**
 * Localized texts for html messages.
 * 
 *
 */
public interface IMessages {

    /**
     * Returns localized text for text key.
     * @param key text key
     * @return messages key
     */
    String translateKey(String key);
    
}
