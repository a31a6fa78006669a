/*
 * Derives the lightning layer's time window from its LightningService. The end is the current UTC
 * time rounded down to a ten-minute mark, the start lies timestep times timesteps seconds earlier,
 * and the step is timestep in milliseconds. Each getter rebuilds this window from the clock, so
 * separate calls made across a ten-minute boundary can disagree.
 */
package fi.quavera.rainman.model;

import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class LightningLayer extends Layer {
    private TimeResolution resolutionData;
    public static final String LOG_TAG = "LightningLayer";
    private LightningService lightningService;

    public LightningLayer(LightningService service) {
        super();
        name = "lightning";
        lightningService = service;
    }

    public LightningService getLightningService() {
        return lightningService;
    }

    public void setLightningService(LightningService lightningService) {
        this.lightningService = lightningService;
    }

    private TimeResolution getTimeResolutionData() {
        if (lightningService != null) {
            resolutionData = null;
            Log.d(LOG_TAG, "timeResolution=" + lightningService.timestep + ", " + lightningService.timesteps);
            if (resolutionData == null) {
                resolutionData = new TimeResolution();
                resolutionData.timeStep = lightningService.timestep*1000;
                Calendar endDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                endDate.set(Calendar.MILLISECOND, 0);
                endDate.set(Calendar.SECOND, 0);
                // Rounds the minutes down to a multiple of ten, so 14:37:52.400 becomes
                // 14:30:00.000.
                endDate.set(Calendar.MINUTE, endDate.get(Calendar.MINUTE) - endDate.get(Calendar.MINUTE)%10);
                resolutionData.endTime = endDate.getTimeInMillis();
                // startDate is the same Calendar as endDate, so endTime must be read before the
                // shift. With timestep 300 and timesteps 12 the start is 3600 s earlier, at 13:30.
                Calendar startDate = endDate;
                startDate.add(Calendar.SECOND, -(lightningService.timestep*lightningService.timesteps));
                resolutionData.startTime = startDate.getTimeInMillis();

                Log.d(LOG_TAG, "parsed start=" + resolutionData.startTime
                        + ", end=" + resolutionData.endTime
                        + ", step=" + resolutionData.timeStep);
            }
            return resolutionData;
        }
        return null;
    }

    public long getStartTime() {
        return getTimeResolutionData().startTime;
    }

    public long getEndTime() {

        return getTimeResolutionData().endTime;
    }

    public long getTimeStep() {
        return getTimeResolutionData().timeStep;
    }
}
