package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * Special Function Template for mathematical divergence, laid out like the gradient with the
 * divergence operator.
 *
 * This template requires the Symbol font. In the event
 * that the Symbol font is not present, no layout
 * is created here.
 */
public class DivergenceTemplate extends GradientTemplate {
	public int getType() {
		return NotationLayoutBox.NB_DIVERGENCE;
	}
}
