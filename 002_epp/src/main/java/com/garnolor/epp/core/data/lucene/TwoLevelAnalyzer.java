/*
 * Splits text into whole words and into the parts of each word between '.', '-', '_' and
 * apostrophes. On the first incrementToken call the tokenizer reads all input and splits it into
 * words via WORD_PROVIDER. It then expands one word at a time into a queue: the word as L1TOKEN,
 * then its level-2 parts, each emitted lowercased, one per call.
 */
package com.garnolor.epp.core.data.lucene;

import com.garnolor.dqc.commons.util.StringUtil;
import com.garnolor.dqc.commons.util.reflect.WrappingRuntimeException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

public class TwoLevelAnalyzer extends Analyzer {

	/**
	 * Shared by WORD_PROVIDER, which treats these characters as part of words, and by
	 * isLevel2Separator, which trims and splits at them, so changing the array changes both.
	 */
	private static char[] LEVEL2_SEPARATORS = new char[] {'.', '-', '_', '\''};

	public static final WordTokenProvider WORD_PROVIDER = new WordTokenProvider(LEVEL2_SEPARATORS);

	public static class WordTokenProvider {
		private final char[] extraTokenCharacters;

		public WordTokenProvider(char[] extraTokenCharacters) {
			this.extraTokenCharacters = extraTokenCharacters;
		}

		/**
		 * Word characters are letters and digits by Character.isLetterOrDigit plus the extra
		 * characters; anything else, such as a space or comma, ends the current word.
		 */
		private boolean isWordChar(char c) {
			if (Character.isLetterOrDigit(c)) {
				return true;
			}
			for (char lc : extraTokenCharacters) {
				if (c == lc) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Strips separators from both ends using LEVEL2_SEPARATORS rather than this provider's own
		 * extra characters, e.g. "-foo.bar_" becomes "foo.bar".
		 */
		private String trimExtraChars(String input) {
			int len = input.length();
			// trim the start of the string
			int startTrim;
			for (startTrim = 0; startTrim < len; startTrim++) {
				if (!isLevel2Separator(input.charAt(startTrim))) {
					break;
				}
			}
			// trim the end of the string
			int stopTrim;
			for (stopTrim = len; stopTrim > startTrim; stopTrim--) {
				if (!isLevel2Separator(input.charAt(stopTrim - 1))) {
					break;
				}
			}
			return StringUtil.trimToNull(input.substring(startTrim, stopTrim));
		}

		/**
		 * Collects runs of word characters, trims each one and drops any for which trimToNull
		 * gives null; e.g. "Hello, foo.bar-" yields ["Hello", "foo.bar"], with case kept.
		 */
		public String[] tokenize(String value) {
			List<String> tokens = new ArrayList<>();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < value.length(); i++) {
				char c = value.charAt(i);
				if (isWordChar(c)) {
					sb.append(c);
				} else {
					if (sb.length() > 0) {
						// some token
						String trimmed = trimExtraChars(sb.toString());
						if (trimmed != null) {
							tokens.add(trimmed);
						}
						sb.setLength(0);
					}
				}
			}
			if (sb.length() > 0) {
				String trimmed = trimExtraChars(sb.toString());
				if (trimmed != null) {
					tokens.add(trimmed);
				}
			}
			return tokens.toArray(new String[tokens.size()]);
		}
	}


	@Override
	protected TokenStreamComponents createComponents(String fieldName) {
		SecondLevelTokenizer tokenizer = new SecondLevelTokenizer();
		return new TokenStreamComponents(tokenizer);
	}

	private static String asString(Reader aReader) throws IOException {
		char[] buffer = new char[1024];
		int read = 0;
		StringBuilder sb = new StringBuilder();
		while ((read = aReader.read(buffer, 0, 1024)) > 0) {
			sb.append(buffer, 0, read);
		}
		return sb.toString();
	}

	private static class Variant {
		private String type;
		private String value;

		private Variant(String type, String value) {
			super();
			this.type = type;
			this.value = value;
		}
	}


	private static boolean isLevel2Separator(char c) {
		for (char lc : LEVEL2_SEPARATORS) {
			if (c == lc) {
				return true;
			}
		}
		return false;
	}


	private static class SecondLevelTokenizer extends Tokenizer {
		
		private static final String TOKEN_TYPE_L1TOKEN = "L1TOKEN";
		private static final String TOKEN_TYPE_L2TOKEN = "L2TOKEN";


		/**
		 * Words of the current input, built lazily; position is the index of the word last
		 * expanded, starting at -1 so the first advance lands on 0.
		 */
		private String[] tokens = null;
		private int position = -1;

		private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
		private final PositionIncrementAttribute posIncrAtt = addAttribute(PositionIncrementAttribute.class);
		private final TypeAttribute typeAtt = addAttribute(TypeAttribute.class);
		private List<Variant> variants = new ArrayList<>();


		/**
		 * Returns each prefix ending before a separator, then each piece between separators that
		 * differs from its prefix; e.g. "foo.bar-baz" gives ["foo", "foo.bar", "bar", "baz"], and
		 * a word without separators gives nothing.
		 */
		private Collection<String> parseL2(String value) {
			List<String> left = new ArrayList<>();
			List<String> comps = new ArrayList<>();

			StringBuilder sb = new StringBuilder();
			int wordLen = value.length(); 
			int lastPos = 0;
			for (int i = 0; i < wordLen; i++) {
				char c = value.charAt(i);
				if (isLevel2Separator(c) && sb.length() > 0) {
					// some level-2 token
					String sum = sb.toString();
					left.add(sum);
					String comp = StringUtil.trimToNull(sb.substring(lastPos, i));
					if (comp != null && !comp.equals(sum)) {
						comps.add(comp);
					}
					lastPos = i + 1;
				}
				sb.append(c);
			}
			// The last piece after the final separator is added here because no separator follows
			// it; lastPos 0 means the word had no separator.
			if (lastPos > 0 && lastPos < (wordLen - 1)) {
				String comp = StringUtil.trimToNull(sb.substring(lastPos, wordLen));
				if (comp != null) {
					comps.add(comp);
				}
			}

			left.addAll(comps);
			return left;
		}



		private boolean nextToken() {
			if (++position < tokens.length) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Advances to the next word and queues it as L1TOKEN followed by its level-2 parts; past
		 * the last word it queues nothing.
		 */
		private void generateVariants() throws IOException {
			if (!nextToken()) {
				return;
			}
			String sValue = tokens[position];

			// new level-1 token
			variants.add(new Variant(TOKEN_TYPE_L1TOKEN, sValue));

			//  level-2 tokens
			for (String l2v : parseL2(sValue)) {
				variants.add(new Variant(TOKEN_TYPE_L2TOKEN, l2v));
			}
		}


		@Override
		public boolean incrementToken() throws IOException {
            // The whole input is read and split once per stream, on the first call after
            // construction or reset.
            if (tokens == null) {
                String inputString = asString(input);
                tokens = WORD_PROVIDER.tokenize(inputString);
            }

            clearAttributes();
            try {
                if (variants.isEmpty()) {
                    generateVariants();

                    if (variants.isEmpty()) {
                        tokens = null;
                        return false;
                    }
                }

                // Taking from the front keeps the word ahead of its parts, which the zero position
                // increment of the parts relies on.
                Variant variant = variants.remove(0);
                String token = LuceneUtils.normalizeStringValue(variant.value);
                termAtt.append(token);
                typeAtt.setType(variant.type);
                // A level-1 word advances the position by one, and its level-2 pieces stay at
                // the word's position, so a phrase query on the words still matches.
                posIncrAtt.setPositionIncrement(TOKEN_TYPE_L2TOKEN.equals(variant.type) ? 0 : 1);

                return true;

            } catch (IOException e) {
                throw new WrappingRuntimeException("Error tokenizing the stream", e);
            }
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            tokens = null;
            position = -1;
            variants.clear();
        }
    }
}
