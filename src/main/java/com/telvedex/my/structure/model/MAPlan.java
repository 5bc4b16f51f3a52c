package com.telvedex.my.structure.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * menus and phases are keyed by string code; plannedRuns may be null on a plan made with the
 * no-argument constructor.
 */
public class MAPlan {

	public String courseCode;
	public Date startDate;
	public Date eventDate;
	public HashMap<String, MAMenu> menus;
	public HashMap<String, MAPhase> phases;
	public ArrayList<MADay> plannedRuns;
	public int predictedTimeInSeconds;
	
	public int fastDistance;

	public MAPlan() {
	}

	// Shallow copy of the given plan
	public MAPlan(MAPlan plan) {
		this.courseCode = plan.courseCode;
		this.eventDate = plan.eventDate;
		this.fastDistance = plan.fastDistance;
		this.menus = plan.menus;
		this.phases = plan.phases;

		// The list is new, so adding or removing days leaves the source unchanged, but each MADay,
		// the maps and the dates are still shared. A plan with no list yet gives an empty one.
		this.plannedRuns = new ArrayList<MADay>();
		if (plan.plannedRuns != null) {
			for (MADay day : plan.plannedRuns) {
				this.plannedRuns.add(day);
			}
		}

		this.startDate = plan.startDate;
		this.predictedTimeInSeconds = plan.predictedTimeInSeconds;
	}
}
