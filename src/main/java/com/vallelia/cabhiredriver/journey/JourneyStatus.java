/*
 * Lists journey states, each paired with a capitalised status string, and offers a parser that
 * maps such text back to a constant.
 */
package com.vallelia.cabhiredriver.journey;

public enum JourneyStatus {
    Accepted("Accepted"),
    Allocated("Allocated"),
    Started("Started"),
    Enroute("Enroute"),
    EndTrip("Endtrip"),
    EndJourney("Endjourney"),
    PauseTrip("Pausetrip"),
    PauseJourney("Pausejourney"),
    ResumeTrip("Resumetrip"),
    ResumeJourney("Resumejourney"),
    INVALID("NA");

    /**
     * Matching is exact and case-sensitive, and only six strings are recognised: the pause and
     * resume strings, "NA" and any other text all return INVALID. A null argument throws
     * NullPointerException from the switch.
     */
    public static JourneyStatus fromString(String status) {
        switch (status) {
            case "Accepted":
                return Accepted;
            case "Allocated":
                return Allocated;
            case "Started":
                return Started;
            case "Enroute":
                return Enroute;
            case "Endtrip":
                return EndTrip;
            case "Endjourney":
                return EndJourney;
            default:
                return INVALID;

        }
    }

    JourneyStatus(String s) {
    }
}
