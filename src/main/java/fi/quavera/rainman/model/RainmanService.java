/*
 * Holds a service's name and base URL as public fields.
 */
package fi.quavera.rainman.model;

public class RainmanService {
    public String name;
    public String baseUrl;
}
