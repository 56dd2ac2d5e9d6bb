/*
 * Checked exception carrying only a message, thrown when publishing to the importer fails.
 */
package com.garnolor.epp.internal.importer;

public class PublisherException extends Exception {

    private static final long serialVersionUID = 2990564291992625855L;
    
    public PublisherException(String message) {
        super(message);
    }

}
