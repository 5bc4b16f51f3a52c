/*
 * Holds a phase's code, name and description as public strings.
 */
package com.telvedex.my.structure.model;

public class MAPhase {

	public String code;
	public String name;
	public String description;

}
