/*
 * Implements every LayoutManager method as a no-op or fixed size, so a subclass overrides only the
 * callbacks it needs.
 */
package com.tallezo.mathdoc.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * Adaptor class that help simplify extension of the LayoutManager interface.
 */
public class WmiLayoutManagerAdapter implements LayoutManager
{
	public void addLayoutComponent(String name, Component comp) 
	{
	}
	
	public void layoutContainer(Container parent)
	{
	}
	
	public Dimension minimumLayoutSize(Container parent)
	{
		// Fixed 1x1 minimum regardless of the parent's children.
		return new Dimension(1, 1);
	}
	
	public Dimension preferredLayoutSize(Container parent)
	{
		// Fixed 100x100 preferred size; subclasses that size from their children must override
		// this.
		return new Dimension(100, 100);
	}
	
	public void removeLayoutComponent(Component comp)
	{
	}
}
