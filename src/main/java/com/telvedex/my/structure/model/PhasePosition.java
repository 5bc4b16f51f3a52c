/*
 * Pairs a phase code with a date; both fields start null.
 */
package com.telvedex.my.structure.model;

import java.util.Date;

public class PhasePosition {

	public String phaseCode;
	public Date date;

}
