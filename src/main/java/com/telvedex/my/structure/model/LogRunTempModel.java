/*
 * Holds the values of one run being logged, selected distance, date, time and pace next to an
 * original set of the same three measures, in one object shared through sharedInstance. Numeric
 * fields start at 0 and the selected date starts at construction time. The getters and setters
 * only store and return values; nothing here derives pace from distance and time or keeps the two
 * sets in step. clearValue resets just the selected date.
 */
package com.telvedex.my.structure.model;

import java.util.Date;

public class LogRunTempModel {

	// Model variables
	private double mSelectedDistanceInMeters;
	private Date mSelectedDate;
	private int mSelectedTimeInSecond;
	private double mSelectedPaceInSecondPerKm;

	private double mOriginalDistanceInMeters;
	private int mOriginalTimeInSecond;
	private double mOriginalPaceInSecondPerKm;

	/**
	 * Created on the first sharedInstance call and returned on every later call; objects made with
	 * the public constructor are separate and don't share its values.
	 */
	private static LogRunTempModel instance = null;

	public LogRunTempModel() {
		// The selected date starts as the moment of construction, so getSelectedDate returns a
		// date unless a caller sets null.
		mSelectedDate = new Date();
	}

	public static LogRunTempModel sharedInstance() {
		if(instance == null) {
			instance = new LogRunTempModel();
		}

		return instance;
	}

	// Getter and Setter
	// For selected data
	public double getSelectedDistanceInMeters() {
		return mSelectedDistanceInMeters;
	}

	public void setSelectedDistanceInMeters(double selectedDistance) {
		this.mSelectedDistanceInMeters = selectedDistance;
	}

	public Date getSelectedDate() {
		return mSelectedDate;
	}

	public void setSelectedDate(Date selectedDate) {
		this.mSelectedDate = selectedDate;
	}

	public int getSelectedTimeInSecond() {
		return mSelectedTimeInSecond;
	}

	public void setSelectedTimeInSecond(int selectedTimeInSecond) {
		this.mSelectedTimeInSecond = selectedTimeInSecond;
	}

	public double getSelectedPaceInSecondPerKm() {
		return mSelectedPaceInSecondPerKm;
	}

	public void setSelectedPaceInSecondPerKm(double selectedPaceInSecondPerKm) {
		this.mSelectedPaceInSecondPerKm = selectedPaceInSecondPerKm;
	}

	// For original data
	public double getOriginalDistanceInMeters() {
		return mOriginalDistanceInMeters;
	}

	public void setOriginalDistanceInMeters(double originalDistanceInMeters) {
		this.mOriginalDistanceInMeters = originalDistanceInMeters;
	}

	public int getOriginalTimeInSecond() {
		return mOriginalTimeInSecond;
	}

	public void setOriginalTimeInSecond(int originalTimeInSecond) {
		this.mOriginalTimeInSecond = originalTimeInSecond;
	}

	public double getOriginalPaceInSecondPerKm() {
		return mOriginalPaceInSecondPerKm;
	}

	public void setOriginalPaceInSecondPerKm(double originalPaceInSecondPerKm) {
		this.mOriginalPaceInSecondPerKm = originalPaceInSecondPerKm;
	}

	public void clearValue() {
		// Only the selected date goes back to now; the selected distance, time and pace and every
		// original value keep what was last set.
		mSelectedDate = new Date();
	}
}
