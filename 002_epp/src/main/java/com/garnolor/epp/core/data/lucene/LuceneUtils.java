/*
 * Turns free text into a phrase query over one field, splitting it with the analyzer's word
 * tokenizer and lowercasing each word the way indexed string values are lowercased.
 */
package com.garnolor.epp.core.data.lucene;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;

public class LuceneUtils {

	public static Query createPhraseQuery(String attName, String phrase) {
		if (phrase == null) {
			return null;
		}
		List<String> tokens = new ArrayList<>();
		
		String parsed[] = TwoLevelAnalyzer.WORD_PROVIDER.tokenize(phrase);
		if (parsed != null) {
			for (String value : parsed) {
				tokens.add(normalizeStringValue(value));
			}
		}
		
		PhraseQuery pq = new PhraseQuery();
		// Text without any word characters, such as ", ;", yields null rather than an empty query.
		if (tokens.size() == 0) {
			return null;
		}
		for (String token : tokens) {
			pq.add(new Term(attName, token));
		}
		return pq;
	}

	public static String normalizeStringValue(String input) {
		if (input == null) {
			return null;
		}
		return input.toLowerCase();
	}
	
}
