/*
 * Escapes parameter text so that angle brackets become HTML entities and quotes and backslashes
 * gain a leading backslash. It also applies that escaping to whole parameter maps, value arrays
 * and name enumerations. Each helper passes every string through sanitizeParameter and returns new
 * containers without changing its input.
 */
package com.garnolor.epp.internal.importer;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StreamEndPointUtils {
    
    public static String sanitizeParameter(String parameter) {
        // Sized a tenth above the input length, since most characters copy through unchanged; for
        // a 10-character input the initial capacity is 11. A null parameter throws a
        // NullPointerException here.
        StringBuffer parameterBuffer = new StringBuffer((int)(parameter.length() * 1.1));
        
        for (int i = 0; i < parameter.length(); i++) {
            char c = parameter.charAt(i);
            String toWrite;
            // Example: the input a<"b becomes a&lt;\"b, and a single backslash becomes two.
            switch (c) {
                case '<':
                    toWrite = "&lt;";
                    break;
                case '>':
                    toWrite = "&gt;";
                    break;
                case '"':
                    toWrite = "\\\"";
                    break;
                case '\'':
                    toWrite = "\\'";
                    break;
                case '\\':
                    toWrite = "\\\\";
                    break;
                default:
                    toWrite = "" + c;
            }
            
            parameterBuffer.append(toWrite);
        }
        
        return parameterBuffer.toString();
    }
    
    public static Map<String, String[]> sanitizeParameterMap(Map<String, String[]> parameterMap) {
        Map<String, String[]> escapedMap = new HashMap<String, String[]>();
        // Keys are escaped as well as values. Two keys that escape to the same text end up as one
        // entry, holding the values of whichever key the iteration reaches last.
        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            String name = StreamEndPointUtils.sanitizeParameter(entry.getKey());
            String[] values = entry.getValue();
            String[] escapedValues = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                escapedValues[i] = StreamEndPointUtils.sanitizeParameter(values[i]);
            }
            escapedMap.put(name, escapedValues);
        }
        return escapedMap;
    }
    
    public static String[] sanitizeParameterValues(String[] values) {
        // Null yields an empty array rather than null. Null elements inside a non-null array are
        // still passed on and fail in sanitizeParameter.
        if (null == values) {
            return new String[0];
        }
        
        String[] escapedArray = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            escapedArray[i] = StreamEndPointUtils.sanitizeParameter(values[i]);
        }
        return escapedArray;
    }
    
    public static Enumeration<String> sanitizeParameterNames(Enumeration<String> names) {
        if (null == names) {
            return Collections.<String>emptyEnumeration();
        }
        
        List<String> escapedNames = new LinkedList<String>();
        // Drains the given enumeration, so the caller cannot iterate it again afterwards.
        while (names.hasMoreElements()) {
            String name = StreamEndPointUtils.sanitizeParameter(names.nextElement());
            escapedNames.add(name);
        }
        return Collections.<String>enumeration(escapedNames);
    }
    
}
