/*
 * Creates controllers so callers obtain input listeners without naming a concrete controller
 * class.
 */
package com.tallezo.mathdoc.controller;

public interface WmiControllerBuilder 
{

	public WmiController createController();

}
