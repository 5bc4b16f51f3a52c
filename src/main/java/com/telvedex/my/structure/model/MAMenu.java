/*
 * Holds a menu's code, name, description and short name as public strings.
 */
package com.telvedex.my.structure.model;

public class MAMenu {

	public String code;
	public String name;
	public String description;
	public String shortName;

}
