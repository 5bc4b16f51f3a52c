/*
 * Holds the answers a user gives when asking for a running plan: personal data, race goal, current
 * ability and schedule choices. These are public fields, and each enum has a Nil value meaning not
 * set yet. Callers fill the fields directly, reset them with clearSavedValues, and duplicate a
 * model through the copy constructor or copyFromPlanRequestModel. The stored Context is used only
 * to turn race and ability enums into localized strings. The two minimum-date methods take the
 * race type, and in one case the ability type, look up a course in the SharedWorker course
 * dictionary, and return the earliest race date it allows.
 */
package com.telvedex.my.structure.model;

import android.content.Context;

import com.telvedex.my.R;
import com.telvedex.my.library.DateUtility;

import java.util.Date;

public class PlanRequestModel
{
    //region PlanRequestModelEnums

    public enum Gender
    {
        kGender_Nil, // Not Set Yet
        kGender_Guy,
        kGender_Girl;
    }

    public enum AbilityType
    {
        kAbilityType_Nil, // Not Set Yet
        kAbilityType_Marathon,
        kAbilityType_Half,
        kAbilityType_10km,
        kAbilityType_5km,
        kAbilityType_60minutes,
        kAbilityType_30minutes,
        kAbilityType_20minutes;
    }

    public enum TrainingReason
    {
        kTrainingReason_Nil, // Not Set Yet
        kTrainingReason_ForRace,
        kTrainingReason_ImproveMySkills;
    }

    public enum RaceType
    {
        kRaceType_Nil, // Not Set Yet
        kRaceType_Marathon,
        kRaceType_Half,
        kRaceType_10km,
        kRaceType_5km,
        kRaceType_10miles,
        kRaceType_5miles;
    }
    public enum TrainingIntensity
    {
        kTrainingIntensity_Nil, // Not Set Yet
        kTrainingIntensity_Mild,
        kTrainingIntensity_Promising,
        kTrainingIntensity_Difficult;
    }
    /**
     * Unlike the other enums, Nil comes last here, so ordinals run from 0 for Sunday to 6 for
     * Saturday, with 7 for Nil.
     */
    public enum LongRunDayOfWeek
    {
        kLongRunDayOfWeek_Sunday,
        kLongRunDayOfWeek_Monday,
        kLongRunDayOfWeek_Tuesday,
        kLongRunDayOfWeek_Wednesday,
        kLongRunDayOfWeek_Thursday,
        kLongRunDayOfWeek_Friday,
        kLongRunDayOfWeek_Saturday,
        kLongRunDayOfWeek_Nil;
    }
    //endregion
    //region PlanComparisonModelFields
    private Context mContext;
    public String firstName = "";
    public String lastName = "";
    public Date birthDay = null;
    /**
     * age has no initializer, so a new model holds 0, and clearSavedValues does not touch it, so
     * it keeps whatever value it had before a reset.
     */
    public int age;
    /**
     * gender, intensity and longRunDayOfWeek have no initializer and stay null until
     * clearSavedValues or a copy sets them; a switch on a null enum throws NullPointerException.
     */
    public Gender gender;
    public TrainingReason trainingReason = TrainingReason.kTrainingReason_Nil;
    public RaceType raceType = RaceType.kRaceType_Nil;
    public Date  raceDate = null;
    /**
     * Each time part holds 0 in a new model, while clearSavedValues writes -1 into it; the ability
     * time parts below follow the same rule.
     */
    public int   raceTargetTimeHour;
    public int   raceTargetTimeMinute;
    public int   raceTargetTimeSecond;
    public AbilityType abilityType = AbilityType.kAbilityType_Nil;
    public int raceAbilityTimeHour;
    public int raceAbilityTimeMinute;
    public int raceAbilityTimeSecond;
    /**
     * Holds 0 in a new model; clearSavedValues sets it to 4.
     */
    public int numOfRuns;
    public TrainingIntensity intensity;
    public LongRunDayOfWeek longRunDayOfWeek;
    // Time Shifted?
    public int shift;
    // Some Day Specified?
    public boolean isSomedaySpecified;
    //endregion

    public PlanRequestModel(Context context) {
        // Only the Context is stored, so numOfRuns and every time part stay 0 and the other fields
        // keep their initializers until clearSavedValues or a copy fills them.
        mContext = context;
    }

    /**
     * Builds a second model, bound to the given Context, with the same field values. Only
     * references are assigned, so both models share the same Date objects, and changing one in
     * place shows in both. A null source throws NullPointerException.
     */
    public PlanRequestModel(Context context, PlanRequestModel planRequestModel)
    {
        mContext = context;

        this.firstName          = planRequestModel.firstName;
        this.lastName           = planRequestModel.lastName;
        this.birthDay           = planRequestModel.birthDay;
        this.age                = planRequestModel.age;
        this.gender             = planRequestModel.gender;
        this.trainingReason     = planRequestModel.trainingReason;
        this.raceType           = planRequestModel.raceType;
        this.raceDate           = planRequestModel.raceDate;
        this.raceTargetTimeHour    = planRequestModel.raceTargetTimeHour;
        this.raceTargetTimeMinute  = planRequestModel.raceTargetTimeMinute;
        this.raceTargetTimeSecond  = planRequestModel.raceTargetTimeSecond;
        this.abilityType        = planRequestModel.abilityType;
        this.raceAbilityTimeHour   = planRequestModel.raceAbilityTimeHour;
        this.raceAbilityTimeMinute = planRequestModel.raceAbilityTimeMinute;
        this.raceAbilityTimeSecond = planRequestModel.raceAbilityTimeSecond;
        this.numOfRuns           = planRequestModel.numOfRuns;
        this.intensity           = planRequestModel.intensity;
        this.longRunDayOfWeek    = planRequestModel.longRunDayOfWeek;
        this.shift             = planRequestModel.shift;
        this.isSomedaySpecified  = planRequestModel.isSomedaySpecified;
    }

    /**
     * Overwrites every data field from the source but keeps this model's own Context. Like the
     * copy constructor it shares the source's Date objects, and its field list has to stay in step
     * with the constructor's when a field is added.
     */
    public void copyFromPlanRequestModel(PlanRequestModel planRequestModel)
    {
        this.firstName          = planRequestModel.firstName;
        this.lastName           = planRequestModel.lastName;
        this.birthDay           = planRequestModel.birthDay;
        this.age                = planRequestModel.age;
        this.gender             = planRequestModel.gender;
        this.trainingReason     = planRequestModel.trainingReason;
        this.raceType           = planRequestModel.raceType;
        this.raceDate           = planRequestModel.raceDate;
        this.raceTargetTimeHour    = planRequestModel.raceTargetTimeHour;
        this.raceTargetTimeMinute  = planRequestModel.raceTargetTimeMinute;
        this.raceTargetTimeSecond  = planRequestModel.raceTargetTimeSecond;
        this.abilityType        = planRequestModel.abilityType;
        this.raceAbilityTimeHour   = planRequestModel.raceAbilityTimeHour;
        this.raceAbilityTimeMinute = planRequestModel.raceAbilityTimeMinute;
        this.raceAbilityTimeSecond = planRequestModel.raceAbilityTimeSecond;
        this.numOfRuns          = planRequestModel.numOfRuns;
        this.intensity          = planRequestModel.intensity;
        this.longRunDayOfWeek   = planRequestModel.longRunDayOfWeek;
        this.shift            = planRequestModel.shift;
        this.isSomedaySpecified = planRequestModel.isSomedaySpecified;
    }


    /**
     * Puts the model back to its form defaults: empty names, Nil enums, -1 for every target and
     * ability time part, 4 runs, Promising intensity, long run on Sunday, no shift and no
     * specified day. For example, a model with raceType Half and numOfRuns 6 comes back with
     * raceType Nil and numOfRuns 4.
     */
    public void clearSavedValues()
    {
        this.firstName = "";
        this.lastName = "";
        this.birthDay = null;
        this.gender = Gender.kGender_Nil;
        this.trainingReason = TrainingReason.kTrainingReason_Nil;
        this.raceType = RaceType.kRaceType_Nil;
        this.raceDate = null;
        this.raceTargetTimeHour = -1;
        this.raceTargetTimeMinute = -1;
        this.raceTargetTimeSecond = -1;
        this.abilityType = AbilityType.kAbilityType_Nil;
        this.raceAbilityTimeHour = -1;
        this.raceAbilityTimeMinute = -1;
        this.raceAbilityTimeSecond = -1;
        this.numOfRuns = 4;
        this.intensity = TrainingIntensity.kTrainingIntensity_Promising;
        this.longRunDayOfWeek = LongRunDayOfWeek.kLongRunDayOfWeek_Sunday;
        this.shift = 0;
        this.isSomedaySpecified = false;
    }


    /**
     * Maps a race type to its localized display string through the stored Context. Nil gives an
     * empty string, and a null argument throws NullPointerException at the switch.
     */
    public String raceStringFromRaceType(RaceType raceType) {

        /*
            Get Correct Race String
         */
        String temp = "";

        switch (raceType) {
            case kRaceType_Nil:
                temp = "";
                break;
            case kRaceType_Marathon:
                temp = mContext.getString(R.string.Full_marathon);
                break;
            case kRaceType_Half:
                temp = mContext.getString(R.string.Half_marathon);
                break;
            case kRaceType_5km:
                temp = mContext.getString(R.string.U_5K);
                break;
            case kRaceType_10km:
                temp = mContext.getString(R.string.U_10K);
                break;
            case kRaceType_5miles:
                temp = mContext.getString(R.string.U_5_miles);
                break;
            case kRaceType_10miles:
                temp = mContext.getString(R.string.U_10_miles);
                break;

            default:
                temp = "";
                break;
        }

        return temp;
    }

    /**
     * Maps an ability type to a localized string in the same way, and Nil gives an empty string.
     * Marathon, Half, 5km and 10km use the same string resources as the race types of those names.
     */
    public String abilityStringFromAbilityType(AbilityType abilityType)
    {
        /*
            Get Correct Ability String
         */
        String temp = "";

        switch (abilityType) {
            case kAbilityType_Nil:
                temp = "";
                break;
            case kAbilityType_Marathon:
                temp = mContext.getString(R.string.Full_marathon);
                break;
            case kAbilityType_Half:
                temp = mContext.getString(R.string.Half_marathon);
                break;
            case kAbilityType_5km:
                temp = mContext.getString(R.string.U_5K);
                break;
            case kAbilityType_10km:
                temp = mContext.getString(R.string.U_10K);
                break;
            case kAbilityType_60minutes:
                temp = mContext.getString(R.string.U_30_60);
                break;
            case kAbilityType_30minutes:
                temp = mContext.getString(R.string.U_20_30);
                break;
            case kAbilityType_20minutes:
                temp = mContext.getString(R.string.less_than_20_minutes);
                break;

            default:
                temp = "";
                break;
        }

        return temp;
    }




    // Minimum date of the selected race course for experienced runners.
    public Date minimumDateForExperience(SharedWorker sharedWorker) {

        Date temp = new Date();

        MACourse race = null;

        // When raceType is Nil, or the dictionary has no entry for its key, race stays null and
        // the current time is kept.
        if (sharedWorker.coursesDictionary != null)
        {
            // Each race type maps to a fixed dictionary key, for example kRaceType_10miles to 10mi
            // and kRaceType_Marathon to full. minimumDateCalculation uses the same table, so a key
            // change has to be made in both. A null raceType throws NullPointerException here.
            switch(this.raceType)
            {
                case kRaceType_Marathon:
                    race = sharedWorker.coursesDictionary.get("full");
                    break;

                case kRaceType_Half:
                    race = sharedWorker.coursesDictionary.get("half");
                    break;

                case kRaceType_10km:
                    race = sharedWorker.coursesDictionary.get("10km");
                    break;

                case kRaceType_5km:
                    race = sharedWorker.coursesDictionary.get("5km");
                    break;

                case kRaceType_10miles:
                    race = sharedWorker.coursesDictionary.get("10mi");
                    break;

                case kRaceType_5miles:
                    race = sharedWorker.coursesDictionary.get("5mi");
                    break;

                default:
                    race = null;
                    break;
            }

            // Only minDateForExperienced is read, parsed with the yyyy-MM-dd pattern, so the
            // result does not depend on abilityType.
            if (race != null)
                temp = DateUtility.dateFromString(race.minDateForExperienced, "yyyy-MM-dd");
        }

        return temp;
    }



    // Minimum date of the selected race course, depending on the ability type.
    public Date minimumDateCalculation(SharedWorker sharedWorker) {

        // Returned as the current time when coursesDictionary is null or no course matches;
        // otherwise it is replaced by one of four dates of the matched course.
        Date temp = new Date();

        MACourse race = null;

        // A null sharedWorker throws NullPointerException here, and a null raceType throws at the
        // switch below.
        if (sharedWorker.coursesDictionary != null)
        {
            switch(this.raceType)
            {
                case kRaceType_Marathon:
                    race = sharedWorker.coursesDictionary.get("full");
                    break;

                case kRaceType_Half:
                    race = sharedWorker.coursesDictionary.get("half");
                    break;

                case kRaceType_10km:
                    race = sharedWorker.coursesDictionary.get("10km");
                    break;

                case kRaceType_5km:
                    race = sharedWorker.coursesDictionary.get("5km");
                    break;

                case kRaceType_10miles:
                    race = sharedWorker.coursesDictionary.get("10mi");
                    break;

                case kRaceType_5miles:
                    race = sharedWorker.coursesDictionary.get("5mi");
                    break;

                default:
                    race = null;
                    break;
            }
            // Without a course for the race type (Nil, or a key the list lacks) the current time
            // is kept, as above.
            if (race == null)
                return temp;

            // Any ability not listed here, such as Marathon, 5km or Nil, uses the experienced date.
            switch(this.abilityType)
            {
                // The three time-based abilities pick a beginner date: 20minutes reads
                // minDateForBegginer1, 30minutes reads minDateForBegginer2 and 60minutes reads
                // minDateForBegginer3. For example, raceType Half with ability 30minutes parses
                // the half course's minDateForBegginer2 as yyyy-MM-dd.
                case kAbilityType_60minutes:
                    temp = DateUtility.dateFromString(race.minDateForBegginer3, "yyyy-MM-dd");
                    break;

                case kAbilityType_30minutes:
                    temp = DateUtility.dateFromString(race.minDateForBegginer2, "yyyy-MM-dd");
                    break;

                case kAbilityType_20minutes:
                    temp = DateUtility.dateFromString(race.minDateForBegginer1, "yyyy-MM-dd");
                    break;

                default:
                    temp = DateUtility.dateFromString(race.minDateForExperienced, "yyyy-MM-dd");
                    break;
            }
        }

        return temp;
    }



}
