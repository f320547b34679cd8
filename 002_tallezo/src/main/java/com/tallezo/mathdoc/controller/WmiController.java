/*
 * Groups the key, mouse, mouse-motion and mouse-wheel AWT listeners so that a single implementing
 * object supplies all four kinds of input handling.
 */
package com.tallezo.mathdoc.controller;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public interface WmiController 
{

	public KeyListener getKeyListener();

	public MouseListener getMouseListener();

	public MouseMotionListener getMouseMotionListener();

	public MouseWheelListener getMouseWheelListener();

}
