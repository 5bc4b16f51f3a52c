/*
 * Holds a course code, its link, a today string and five minDate strings, all public.
 */
package com.telvedex.my.structure.model;

public class MACourse {

	public String code;
	public String link;
	public String todayString;
	public String minDateForBegginer1;
	public String minDateForBegginer2;
	public String minDateForBegginer3;
	public String minDateForBegginer4;
	public String minDateForExperienced;

}
