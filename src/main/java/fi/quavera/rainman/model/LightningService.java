package fi.quavera.rainman.model;

public class LightningService extends RainmanService {
    public static final String LOCATION_PARAMS = "fmisid,wmo,lpnn,lat";
    int timestep;
    int timesteps;

    /**
     * Returns time step in milliseconds.
     *
     * @return time step in milliseconds
     */
    public int getTimeStep() {
        // timestep is stored in seconds; for example, 300 gives 300000.
        return timestep*1000;
    }
}
