package applets.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;

import org.junit.jupiter.api.Test;

class MultiLineLabelTest {
	@Test
	void sizesFollowTheLinesOfTheText() {
		Frame frame = new Frame();
		try {
			MultiLineLabel label = new MultiLineLabel("\nshort\n\nthe longest line\n");
			frame.add("Center", label);
			frame.pack();
			FontMetrics fm = label.getFontMetrics(label.getFont());
			// the break at each end adds no line; the two adjacent breaks give an empty one
			Dimension min = label.getMinimumSize();
			assertEquals(3 * fm.getHeight(), min.height);
			assertEquals(fm.stringWidth("the longest line"), min.width);
			assertEquals(new Dimension(min.width + 40, min.height + 40), label.getPreferredSize());
		} finally {
			frame.dispose();
		}
	}
}
