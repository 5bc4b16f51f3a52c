package com.telvedex.my.structure.utility;

/** Screen triggers, passed as Serializable "trigger" extras and compared with ==. */
public final class Constants {

    private Constants() {
    }

    /**
     * Comparing with == holds even after a Serializable round trip, because deserializing an enum
     * returns the same constant.
     */
    public enum ActivityMainTrigger {
        kActivityMain_FromAppEntry
    }

    public enum LogARunTrigger {
        kLogARun_FromActivity, kLogARun_FromActivityEdit, kLogARun_FromPlan, kLogARun_FromRun
    }

    public enum LogARestTrigger {
        kLogARest_FromActivityEdit, kLogARest_FromPlan, kLogARest_FromRun
    }
}
