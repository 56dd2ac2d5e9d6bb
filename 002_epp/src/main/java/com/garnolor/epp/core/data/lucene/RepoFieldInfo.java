/*
 * Describes one indexed attribute so that writing, reading, sorting and searching it all use
 * matching field names and value forms. The constructor fixes a lookup name and a sorting name.
 * createFields writes under them, readFieldData reads back from the sorting name, and
 * createSearchQuery targets the lookup name. Numbers become Lucene numeric fields matched by
 * exact-value range queries. Other values become lowercased string fields: one untokenized field,
 * or, for STRING data with STRING lookup, an analyzed copy plus an untokenized copy.
 */
package com.garnolor.epp.core.data.lucene;

import com.garnolor.epp.internal.core.md.beans.EppDataLookupType;

import java.math.BigInteger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;

public class RepoFieldInfo {

    /**
     * Prefixes that keep the two copies of a full-text string attribute apart: "f_" for the
     * analyzed copy that is searched, "t_" for the copy used for sorting and reading.
     */
    public static final String FIELD_STRING_FULLTEXT_PFX = "f_";
    public static final String FIELD_STRING_TERM_PFX = "t_";

    private final String name;
    private final String lookupName;
    private final String sortingName;
    private final IndexRepository.FieldPresenceMode mode;
    private final Field.Store store;
    private final IndexRepository.LuceneFieldDataType dataType;
    private final EppDataLookupType lookupType;


    public RepoFieldInfo(String name, IndexRepository.LuceneFieldDataType dataType, EppDataLookupType lookupType, IndexRepository.FieldPresenceMode mode, Field.Store store) {
        this.name = name;
        this.mode = mode;
        this.store = store;
        this.dataType = dataType;
        this.lookupType = lookupType;

        // Only STRING data with STRING lookup gets split names; e.g. "title" becomes lookup
        // "f_title" and sorting "t_title", while every other combination uses "title" for both.
        if (EppDataLookupType.STRING.equals(lookupType) && IndexRepository.LuceneFieldDataType.STRING.equals(dataType)) {
            this.sortingName = FIELD_STRING_TERM_PFX + name; // term only
            this.lookupName  = FIELD_STRING_FULLTEXT_PFX + name; // fulltext attribute

        } else {
            sortingName = name;
            lookupName = name;
        }
    }

    public String getExternalName() {
        return name;
    }

    public IndexRepository.FieldPresenceMode getMode() {
        return mode;
    }

    public Field.Store getStore() {
        return store;
    }

    public IndexRepository.LuceneFieldDataType getDataType() {
        return dataType;
    }

    /**
     * Numeric fields go under the plain name, which for numeric types equals both the lookup and
     * sorting names; a null value yields null, not an empty array.
     */
    private IndexableField[] createIntField(Integer value) {
        if (value == null) {
            return null;
        }
        IntField nf = new IntField(name, value, store);
        return new IndexableField[] {nf};
    }

    private IndexableField[] createLongField(Long value) {
        if (value == null) {
            return null;
        }
        LongField nf = new LongField(name, value, store);
        return new IndexableField[] {nf};
    }

    private IndexableField[] createDoubleField(Number value) {
        if (value == null) {
            return null;
        }
        DoubleField nf = new DoubleField(name, value.doubleValue(), store);
        return new IndexableField[] {nf};
    }

    private IndexableField[] createStringField(Object value) {
        if (value == null) {
            return null;
        }
        String sValue = null;
        if (!(value instanceof String)) {
            sValue = value.toString();
        } else {
            sValue = (String) value;
        }

        // The same lowercased text goes into two fields: the analyzed one is matched by phrase
        // queries, and the untokenized one keeps the whole value as one term for sorting and
        // readFieldData.
        if (EppDataLookupType.STRING.equals(lookupType)) {
            Field lookupField = new Field(this.lookupName, LuceneUtils.normalizeStringValue(sValue), store, Field.Index.ANALYZED);
            Field sortingField = new Field(this.sortingName, LuceneUtils.normalizeStringValue(sValue), store, Field.Index.NOT_ANALYZED);
            return new Field[]{lookupField, sortingField};


        } else if (EppDataLookupType.TERM.equals(lookupType)) {
            // TERM lookup stores one untokenized lowercased field, so a search must match the
            // whole value after lowercasing.
            return new IndexableField[] {new Field(this.name, LuceneUtils.normalizeStringValue(sValue), store, Field.Index.NOT_ANALYZED)};


        } else {
            return new IndexableField[] {new Field(this.name, LuceneUtils.normalizeStringValue(sValue), store, Field.Index.NOT_ANALYZED)};
        }
    }

    /**
     * The value must fit the data type: an INT field given a Long fails the cast with
     * ClassCastException, while DOUBLE accepts any Number and widens it, e.g. 3 to 3.0.
     */
    public IndexableField[] createFields(Object value) {
        // create field
        switch (dataType) {
            case INT:
                return createIntField((Integer) value);

            case LONG:
                return createLongField((Long) value);

            case DOUBLE:
                return createDoubleField((Number) value);

            default:
                return createStringField(value);
        }
    }

    /**
     * Returns null when the document has no field under the sorting name, which is the external
     * name except for a STRING value with STRING lookup, read from its untokenized field.
     */
    public Object readFieldData(Document doc) {
        IndexableField f = doc.getField(sortingName);
        if(f == null) {
            return null;
        }

        // Numeric fields come back converted from the stored number; other types return the stored
        // text, which is the lowercased form written by createStringField.
        switch (dataType) {
            case INT:
                return f.numericValue().intValue();

            case LONG:
                return f.numericValue().longValue();

            case DOUBLE:
                return f.numericValue().doubleValue();

            default:
                return f.stringValue();
        }
    }


    public SortField.Type getSortFieldType() {
        switch (dataType) {
            case INT:
                return SortField.Type.INT;

            case LONG:
                return SortField.Type.LONG;

            case DOUBLE:
                return SortField.Type.DOUBLE;

            default:
                // sort as string
                return SortField.Type.STRING;
        }
    }

    public EppDataLookupType getLookupType() {
        return lookupType;
    }

    /**
     * Accepts an Integer or a BigInteger; a BigInteger beyond int range keeps only its low 32 bits
     * through intValue(), and any other type throws IllegalStateException.
     */
    private Query createIntSearchQuery(Object value) {
        Integer q; 
        if (value instanceof Integer) {
        	q = (Integer) value;
        } else if (value instanceof BigInteger) {
        	q = ((BigInteger) value).intValue();
        } else {
        	throw new IllegalStateException(value.getClass().getName() + " cannot be converted to an Int");
        }

        // A range from q to q with both ends inclusive matches exactly that value, e.g. 7 matches
        // only 7.
        return NumericRangeQuery.newIntRange(name, q, q, true, true);
    }

    private Query createLongSearchQuery(Long value) {
        return NumericRangeQuery.newLongRange(name, value, value, true, true);
    }

    private Query createDoubleSearchQuery(Double value) {
        return NumericRangeQuery.newDoubleRange(name, value, value, true, true);
    }

    private Query createStringSearchQuery(String value) {
        if (IndexRepository.LuceneFieldDataType.STRING.equals(dataType) && EppDataLookupType.STRING.equals(lookupType)) {
            // Phrase query on the analyzed "f_" field; it is null when the text holds no word, so
            // a caller must handle a null query.
            return LuceneUtils.createPhraseQuery(this.lookupName, value);

        } else {
            // Other string cases look up one lowercased term on the untokenized field, e.g.
            // "ABC-1" searches the exact term "abc-1".
            return new TermQuery(new Term(this.lookupName, LuceneUtils.normalizeStringValue(value)));
        }
    }


    /**
     * LONG and DOUBLE need boxed Long and Double values exactly, unlike createFields where DOUBLE
     * takes any Number; INT also takes BigInteger.
     */
    public Query createSearchQuery(Object value) {
        switch (dataType) {
            case INT:
                return createIntSearchQuery(value);

            case LONG:
                return createLongSearchQuery((Long) value);

            case DOUBLE:
                return createDoubleSearchQuery((Double) value);

            default:
                return createStringSearchQuery((String) value);
        }
    }

    public String getSortingName() {
        return sortingName;
    }

    public String getLookupName() {
        return lookupName;
    }

}
