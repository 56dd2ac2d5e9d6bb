package com.garnolor.epp.core.messages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Localization messages.
 * 
 *
 */
public class Messages implements IMessages {
    
    /**
     * Static, so all Messages instances share one map. Each constructor loads into it, and a later
     * file's keys replace the same keys from an earlier file.
     */
    private static Properties properties = new Properties();
      
    /**
     * Constructor - loads translation map from properties file.
     * @param file message file
     */
    public Messages(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)){
            // Read through a UTF-8 reader, so the file needs no escapes for non-Latin text.
            properties.load(new InputStreamReader(inputStream, "utf-8"));
        } catch (FileNotFoundException ex) {
            throw new IllegalStateException("Cannot find message file '" + file.getAbsolutePath() + "'", ex);
        } catch (IOException ex) {
            throw new IllegalStateException("Problem reading message file '" + file.getAbsolutePath() + "'", ex);
        }
    }
    
    /**
     * Returns localized text for text key.
     * @param key text key
     * @return messages key
     */
    @Override
    public String translateKey(String key) {
        // Returns null for a key that no loaded file defines.
        return properties.getProperty(key);
    }
    

}
