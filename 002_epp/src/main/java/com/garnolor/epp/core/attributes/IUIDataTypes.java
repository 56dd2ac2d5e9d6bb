/*
 * String ids of search controls. Attribute types pass one to their base constructor, and the
 * number and date types use the ranged ids.
 */
package com.garnolor.epp.core.attributes;

public interface IUIDataTypes {
    public static final String CHOICE = "choice";
    public static final String MULTICHOICE = "multichoice";
    public static final String TEXTFIELD = "textfield";

    public static final String RANGED_NUMBER = "ranged_number";
    public static final String RANGED_DATE = "ranged_date";
}
