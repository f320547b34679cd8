package com.tallezo.client.prettyprinter.template;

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
		return 88;
	}
}
