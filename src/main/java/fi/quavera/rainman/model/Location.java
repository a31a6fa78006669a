/*
 * Holds a named place whose lat and lon JSON fields map through Gson annotations, plus a projected
 * coordinate used for drawing and hit tests.
 */
package fi.quavera.rainman.model;

import com.google.gson.annotations.SerializedName;

import fi.quavera.rainman.map.model.Coordinates;

public class Location {
    long id;
    @SerializedName("lat")
    public double latitude;
    @SerializedName("lon")
    public double longitude;
    public String name;
    public String area = "";
    public Coordinates projCoord;

    public String getName() {
        return name;
    }

    public String getArea() { return area; }

    /**
     * Joins name and area with a comma, e.g. "Kallio, Helsinki"; a null or empty area gives the
     * name alone.
     */
    public String getTitle() {
        return area != null && area.length() > 0 ? (name + ", " + area) : name;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * Compares id, name, area and both coordinates exactly. projCoord is ignored, so the same
     * place with a different projection stays equal.
     */
    public boolean equals(Object o){
        if(o instanceof Location){
            Location l=(Location) o;
            return l.latitude==this.latitude && l.longitude==this.longitude && l.area.equals(this.area) && l.name.equals(this.name) && l.id == this.id;
        }else{
            return false;
        }
    }

    public void setProjectedCoordinates(Coordinates proj) {
        this.projCoord = proj;
    }

    public Coordinates getProjectedCoordinates() {
        return projCoord;
    }

    /**
     * Uses the same fields as equals, so equal locations hash alike. Longs and double bits fold to
     * int by XOR of their high and low halves.
     */
    public synchronized int hashCode() {
        int result = 17;
        result = 31*result + (int)(this.id ^ (this.id >>> 32));
        result = 31*result + (this.name == null?0:this.name.hashCode());
        result = 31*result + (this.area != null?this.area.hashCode():0);
        long bits = Double.doubleToLongBits(this.latitude);
        result = 31*result + (int)(bits ^ (bits >>> 32));
        bits = Double.doubleToLongBits(this.longitude);
        result = 31*result + (int)(bits ^ (bits >>> 32));
        return result;
    }

}
