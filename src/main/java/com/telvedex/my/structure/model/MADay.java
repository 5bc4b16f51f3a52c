/*
 * Describes one planned day: its indexes, dates, day flags, distance, paces, codes and the run
 * logged for it.
 */
package com.telvedex.my.structure.model;

import java.util.ArrayList;
import java.util.Date;

public class MADay {

	/**
	 * Only the day flags and run are set; paces, dates and codes stay null until assigned.
	 */
	public MADay() {
		this.isToday = false;
		this.isTomorrow = false;
		run = null;
	}

	public int index;
    public int phaseIndex;

    public Date date;
    public Date originalDate;
    public String dateString;
    public boolean isFuture;
    public boolean isToday;
    public boolean isTomorrow;

    public double distanceInMeters;
    public ArrayList<Integer> paces;
    public String link;
    public String phaseCode;
    public String menuCode;

    public MARun run;

}
