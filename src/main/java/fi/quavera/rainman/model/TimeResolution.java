/*
 * Holds a start time, end time and time step as public fields, compared field by field.
 */
package fi.quavera.rainman.model;

public class TimeResolution {
    public long startTime;
    public long endTime;
    public long timeStep;


    public TimeResolution() {
    }

    public TimeResolution(long start, long end, long step) {
        this.startTime = start;
        this.endTime = end;
        this.timeStep = step;
    }


    /**
     * Overloads rather than overrides equals(Object), so collections and Object.equals still
     * compare by identity.
     */
    public boolean equals( TimeResolution other ) {
        return this.startTime == other.startTime
                && this.endTime == other.endTime
                && this.timeStep == other.timeStep;
    }

}
