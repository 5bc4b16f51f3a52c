/*
 * Holds one account's identity, links, profile settings and units as public fields with no logic;
 * ints start at 0, booleans at false and strings at null until a caller fills them.
 */
package com.telvedex.my.structure.model;

public class MAAccount {

	public int accountId;
	public int v2Id;
	public String firstName;
	public String lastName;
	public String email;
	public String serviceType;
	public String serviceLink;
	public String profileLink;
	public String runsLink; // Log run history
	public String currentPlanLink;
	public String createdAt;
	public boolean isProfilePublic;
	public String profileUrl;
	public String gearLink;
	public String planCourse;
	public String previewUrl;
	public String siteUrl;
	public boolean emailConfirmed;
	public String gender;
	public String heightUnits;
	public int height;
	public String location;
	public String locale;
	public String distanceUnits;
	public String birthDate;
	public int runDistance;
	public String weightUnits;
	public int weight;
	public String icalLink;
	public String authToken;
	public String updatedAt;
	/**
	 * The four temp fields form a second set beside firstName, lastName, gender and birthDate;
	 * nothing in this class copies between the two sets.
	 */
	public String tempFirstName;
	public String tempLastName;
	public String tempGender;
	public String tempBirthDate;
}
