package com.tallezo.client.prettyprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TTYFormatterTest {
	// .m text of x/y, x^2, sin(x), matrix([[1,2],[3,4]]) and abc0 + ... + abc11
	static final String FRACTION = "*&%\"xG\"\"\"%\"yG!\"\"";
	static final String POWER = ")%\"xG\"\"#";
	static final String FUNCTION = "-%$sinG6#%\"xG";
	// 0.25e12^x: a float base the printer draws as 2.5 10^11
	static final String FLOAT_POWER = ")$\"#D\"#5%\"xG";
	// the float 1.e10 (mantissa 1, exponent 10)
	static final String FLOAT_ONE_DIGIT = "$\"\"\"\"#5";
	static final String MATRIX = "-%'matrixG6#7$7$\"\"\"\"\"#7$\"\"$\"\"%";
	// matrix([[1,2,3],[1/2,x,y^2]]) as the kernel writes it: each list holds one expression sequence
	static final String KERNEL_MATRIX = "-%'matrixG6#7#6$7#6%\"\"\"\"\"#\"\"$7#6%#\"\"\"\"\"#%\"xG)%\"yG\"\"#";
	// matrix([[]]): a matrix whose single row is empty
	static final String EMPTY_ROW_MATRIX = "-%'matrixG6#7#7\"";
	static final String LONG_SUM = ",:%%abc0G\"\"\"%%abc1G\"\"\"%%abc2G\"\"\"%%abc3G\"\"\"%%abc4G\"\"\"%%abc5G\"\"\""
			+ "%%abc6G\"\"\"%%abc7G\"\"\"%%abc8G\"\"\"%%abc9G\"\"\"%&abc10G\"\"\"%&abc11G\"\"\"";
	// (x + 1) / (abc0 + ... + abc11): a denominator too wide for a fraction bar
	static final String WIDE_QUOTIENT = "*&,&%\"xG\"\"\"\"\"\"\"\"\"\"\"\"" + LONG_SUM + "!\"\"";
	// x^2 + x^3 + ... + x^9
	static final String POWER_SUM = ",2)%\"xG\"\"#\"\"\")%\"xG\"\"$\"\"\")%\"xG\"\"%\"\"\")%\"xG\"\"&\"\"\")%\"xG\"\"'\"\"\""
			+ ")%\"xG\"\"(\"\"\")%\"xG\"\")\"\"\")%\"xG\"\"*\"\"\"";

	// -(x+y): a sum of one term, itself a sum, with coefficient -1
	static final String NEGATED_SUM = ",$,&%\"xG\"\"\"%\"yG\"\"\"!\"\"";

	// x - 1/2 (y - z): a sum with the rational coefficient -1/2 on a term that is itself a sum
	static final String HALVED_DIFFERENCE = ",&%\"xG\"\"\",&%\"yGF$%\"zG!\"\"#F(\"\"#";

	// (x < y) = true: an equation whose left side is a relation
	static final String RELATION_EQUATION = "/2%\"xG%\"yG%%trueG";

	// the string "The quick brown fox jumps over the lazy dog"
	static final String TEXT = "QLThe~quick~brown~fox~jumps~over~the~lazy~dog6\"";

	// verylongidentifiername1 + x: a name wider than the screen as the first term
	static final String LONG_NAME_SUM = ",&%8verylongidentifiername1G\"\"\"%\"xG\"\"\"";
	// [verylongidentifiername1, x]
	static final String LONG_NAME_LIST = "7#6$%8verylongidentifiername1G%\"xG";

	// Diff(f(x), x, x) as the kernel writes it: the second x a back reference to the first
	static final String SECOND_DERIVATIVE = "-%%DiffG6%-%\"fG6#%\"xGF(F(";

	// Int(f(x), x = 0 .. 1, y = 0 .. 2): an integral with a third argument
	static final String INTEGRAL_WITH_THIRD_ARGUMENT = "-%$IntG6%-%\"fG6#%\"xG/F(;\"\"!\"\"\"/%\"yG;F+\"\"#";

	// <,>((x, y), z): a vector shorthand whose first argument is an expression sequence
	static final String VECTOR_OF_SEQUENCE = "-%$<,>G6$6$%\"xG%\"yG%\"zG";

	// A union B and {a, b} minus B: set operators, whose names are keywords, applied as functions
	static final String UNION = "-%&unionG6$%\"AG%\"BG";
	static final String SET_MINUS = "-%&minusG6$<#6$%\"aG%\"bG%\"BG";

	static Dag parse(String dotm) throws Exception {
		return DagBuilder.createDag(dotm.getBytes("ISO-8859-1"));
	}

	/** The non-blank output lines, without their common indent and trailing blanks. */
	static List<String> display(String dotm, int width) throws Exception {
		TTYFormatter f = new TTYFormatter();
		f.setCenterIndent(false);
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		f.display(DagBuilder.normalize(parse(dotm)), writer, width);
		writer.flush();
		List<String> lines = new ArrayList<>();
		for (String line : out.toString().split("\n")) {
			if (!line.trim().isEmpty()) {
				lines.add(line.replaceAll("\\s+$", ""));
			}
		}
		return lines;
	}

	@Test
	void displaysDagsFromDotMAsTwoDimensionalText() throws Exception {
		assertEquals(List.of("x", "-", "y"), display(FRACTION, 79));
		assertEquals(List.of(" 2", "x"), display(POWER, 79));
		assertEquals(List.of("          x", "/      11\\", "\\2.5 10  /"), display(FLOAT_POWER, 79));
		assertEquals(List.of("     10", "1. 10"), display(FLOAT_ONE_DIGIT, 79));
		assertEquals(List.of("sin(x)"), display(FUNCTION, 79));
		assertEquals(List.of("-(x + y)"), display(NEGATED_SUM, 79));
		assertEquals(List.of("(x < y) = true"), display(RELATION_EQUATION, 79));
		assertEquals(List.of("    1", "x - - (y - z)", "    2"), display(HALVED_DIFFERENCE, 79));
		assertEquals(List.of("  2", " d", "---- f(x)", "   2", " dx"), display(SECOND_DERIVATIVE, 79));
		assertEquals(List.of("Int(f(x), x = 0 .. 1, y = 0 .. 2)"), display(INTEGRAL_WITH_THIRD_ARGUMENT, 79));
		assertEquals(List.of("A union B"), display(UNION, 79));
		assertEquals(List.of("{a, b} minus B"), display(SET_MINUS, 79));
		assertEquals(List.of("<x, y, z>"), display(VECTOR_OF_SEQUENCE, 79));
		assertEquals(List.of("[1  2]", "[    ]", "[3  4]"), display(MATRIX, 79));
		assertEquals(List.of("[1  2  3 ]", "[        ]", "[1      2]", "[-  x  y ]", "[2       ]"), display(KERNEL_MATRIX, 79));
		assertEquals(List.of("[]"), display(EMPTY_ROW_MATRIX, 79));

		// a string wrapped after a word goes on with the next word, the blank not repeated
		assertEquals(List.of("\"The quick brown fox jumps", "  over the lazy dog\""), display(TEXT, 30));
		// a name too wide for any row starts on the first row, which is not left blank
		assertEquals(List.of("verylongid\\", "  entifier\\", "  name1 + x"), display(LONG_NAME_SUM, 12));
		assertEquals(List.of("[", "  verylong\\", "  identifi\\", "  ername1,", "  x]"), display(LONG_NAME_LIST, 12));

		List<String> rows = display(LONG_SUM, 30);
		assertTrue(rows.size() > 1, rows.toString());
		StringBuilder joined = new StringBuilder();
		for (String row : rows) {
			assertTrue(row.length() < 30, row);
			joined.append(row.replace(" ", ""));
		}
		assertEquals("abc0+abc1+abc2+abc3+abc4+abc5+abc6+abc7+abc8+abc9+abc10+abc11", joined.toString());

		assertEquals(List.of("(x + 1)/(abc0 + abc1 + abc2 + abc3 + abc4 + abc5 + abc6 + abc7 + abc8 + abc9 + abc10 + abc11)"),
				display(WIDE_QUOTIENT, 79));
	}

	@Test
	void fractionAndPowerBoxesHaveTheirSizesAndBaselines() throws Exception {
		TTYFormatter f = new TTYFormatter();
		// x/y: numerator, bar and denominator on three rows, the baseline on the bar
		LayoutBox fraction = f.format(parse(FRACTION), "", 79);
		assertEquals(1.0, fraction.getWidth());
		assertEquals(3.0, fraction.getHeight());
		assertEquals(1.0, fraction.getBaseline());

		// x^2: the exponent one row up to the right of the base, the baseline on the base's row
		LayoutBox power = f.format(parse(POWER), "", 79);
		assertEquals(2.0, power.getWidth());
		assertEquals(2.0, power.getHeight());
		assertEquals(1.0, power.getBaseline());
		assertEquals(1.0, power.getChild(0).getYorig());
		assertEquals(1.0, power.getChild(1).getXorig());
		assertEquals(0.0, power.getChild(1).getYorig());
	}

	@Test
	void lineBreakerBreaksASumAfterTheLastOperatorThatFitsAndKeepsEachPowerOnOneRow() throws Exception {
		// x^2 + ... + x^9 at width 17: a row ends once the next box no longer fits strictly
		// inside the width, continuation rows are indented, and each exponent stays over its base
		assertEquals(List.of(
				" 2    3    4",
				"x  + x  + x  +",
				"   5    6    7",
				"  x  + x  + x",
				"      8    9",
				"   + x  + x"), display(POWER_SUM, 17));
	}
}
