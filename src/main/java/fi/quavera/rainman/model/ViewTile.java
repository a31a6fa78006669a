package fi.quavera.rainman.model;

/**
 * A tile as placed on the view; only listed by MapView and MapThread.
 */
public class ViewTile {
}
