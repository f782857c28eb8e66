package xtc.driver;

import java.io.Serializable;

/**
 * the base information object interface
 * 
 *
 */
public interface InfoObject extends Serializable{}
