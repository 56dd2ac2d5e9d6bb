/*
 * Describes one navigator column by name with an optional character limit; maxChars is a boxed
 * Integer, so it stays null when no limit is set.
 */
package com.garnolor.epp.internal.core.md.beans;

public class NavigatorColumnBean {

    private String name;
    private Integer maxChars;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getMaxChars() {
        return maxChars;
    }

    public void setMaxChars(Integer maxChars) {
        this.maxChars = maxChars;
    }
}
