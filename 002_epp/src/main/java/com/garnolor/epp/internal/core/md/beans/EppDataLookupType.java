/*
 * Maps each kind of lookup identifier value to the Java class that holds it; TERM and DATE values
 * are carried as plain strings.
 */
package com.garnolor.epp.internal.core.md.beans;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Datové typy v identifikátorech datových záznamů */
public enum EppDataLookupType {
    STRING(String.class),
    TERM(String.class),
    INTEGER(BigInteger.class),
    FLOAT(BigDecimal.class),
    DATE(String.class);

    private final Class<?> dataType;

    private EppDataLookupType(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return this.dataType;
    }
}
