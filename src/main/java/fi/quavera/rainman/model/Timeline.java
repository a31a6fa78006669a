/*
 * Builds an evenly spaced array of millisecond instants from start to end at the given minute
 * step, and snaps dates onto it. Input with a null calendar, a non-positive step or a start after
 * the end leaves valid false and the array unset. In that case both lookups return null.
 */
package fi.quavera.rainman.model;

import java.util.Calendar;
import java.util.Date;

public class Timeline {
    private boolean valid = false;
    private Calendar startCal;
    private Calendar endCal;
    private int timestepInMinutes;
    private long start;
    private long end;
    private long length;
    private int numberOfSteps;

    private long [] steps;

    public Timeline(Calendar pStartCal, Calendar pEndCal, int pTimestepInMinutes) {
        // A start equal to the end is valid and yields a single step.
        if(pStartCal != null && pEndCal != null && pTimestepInMinutes > 0 && !pStartCal.after(pEndCal)) {
            valid = true;
        }

        startCal = pStartCal;
        endCal = pEndCal;
        timestepInMinutes = pTimestepInMinutes;

        if(valid ) {
            start = startCal.getTimeInMillis();
            end = endCal.getTimeInMillis();

            length = end-start;

            // The last step is the last whole step up to the end, which is included when the
            // length divides evenly; e.g. 0–60 min at 15 gives 5 steps, and 0–70 min also gives 5,
            // ending at 60.
            numberOfSteps = (int)(length/(timestepInMinutes * 60 * 1000)) + 1; // includes start

            steps = new long[numberOfSteps];

            for(int i = 0; i < numberOfSteps; i++){
                if(i == 0){
                    steps[i] = start;
                }
                else{
                    // Each step adds the fixed interval to the one before, so the last element may
                    // fall short of end when the length does not divide evenly.
                    steps[i] = steps[i-1] + (timestepInMinutes * 60 * 1000);
                }
            }
        }
    }

    public Calendar getStartCal() {
        return startCal;
    }

    public Calendar getEndCal() {
        return endCal;
    }

    public int getTimestepInMinutes() {
        return timestepInMinutes;
    }


    /**
     * Example: with steps at 0, 15 and 30 minutes, 20 gives 15, anything at or after 30 gives 30,
     * and anything before 0 gives null.
     */
    public Date getCurrentOrPreviousStep(Date date) {
        if(date == null || !valid) return null;

        long dateLong = date.getTime();

        if(dateLong < steps[0]) return null;

        for(int i = 1; i < numberOfSteps; i++){
            if(steps[i] > dateLong) return new Date(steps[i-1]);
        }

        return new Date(steps[numberOfSteps-1]);
    }

    /**
     * A date exactly on a step returns the following step, e.g. 15 gives 30. The last step maps to
     * itself, a date before the first step gives the first step, and a date past the last gives
     * null.
     */
    public Date getNextStep(Date date) {
        if(date == null || !valid) return null;

        long dateLong = date.getTime();

        if(dateLong > steps[numberOfSteps-1]) return null;
        if(dateLong < steps[0]) return new Date(steps[0]);

        for(int i = 0; i < numberOfSteps; i++){
            if(steps[i] > dateLong) return new Date(steps[i]);
        }

        return new Date(steps[numberOfSteps-1]);
    }
}
