/*
 * Builds a document with one paragraph per given line under a write lock and runs the keyword
 * extractor on it. The space-separated result must start with the version keyword, and the other
 * words are compared as a set.
 */
package com.tallezo.mathdoc.collaboration.cloud.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class WmiKeywordExtractorTest {

	/**
	 * Each string becomes one paragraph with a single text child. The extractor runs while the
	 * lock is held, and the finally releases it even if building or extracting throws.
	 */
	private static String keywords(String... lines) throws Exception {
		WmiMathDocumentModel doc = new WmiMathDocumentModel();
		WmiModelLock.writeLock(doc, true);
		try {
			for (String line : lines) {
				WmiParagraphModel paragraph = new WmiParagraphModel(doc);
				paragraph.appendChild(new WmiTextModel(doc, line));
				doc.appendChild(paragraph);
			}
			return new WmiKeywordExtractor().getKeywords(doc);
		} finally {
			WmiModelLock.writeUnlock(doc);
		}
	}

	@Test
	void keywordsAreTheDocumentsUncommonWordsAfterTheVersionKeyword() throws Exception {
		// "f(x)=x^2-1," becomes fxx2-1: the brackets, equals sign, caret and comma go, but the
		// minus stays; "a.b" becomes "ab" and is dropped as too short.
		String k = keywords("The roots of f(x)=x^2-1, and THE Matrix.", "matrix; a.b is ok", "no");
		String[] words = k.split(" ");
		assertEquals(WmiKeywordExtractor.MAPLE_VERSION_KEYWORD, words[0]);
		// punctuation is removed inside words too, words of two letters or less and common words
		// (in any case) are dropped, and case variants are kept apart
		Set<String> expected = new HashSet<String>(Arrays.asList("roots", "fxx2-1", "Matrix", "matrix"));
		assertEquals(expected, new HashSet<String>(Arrays.asList(words).subList(1, words.length)));
	}

	@Test
	void aDocumentWithoutTextGivesOnlyTheVersionKeyword() throws Exception {
		// With no paragraphs, the result is the keyword followed by one trailing space.
		assertEquals(WmiKeywordExtractor.MAPLE_VERSION_KEYWORD + " ", keywords());
	}
}
