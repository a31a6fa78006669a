/*
 * Renders one map tile into an Android bitmap by loading shapefile layers for the tile's bounding
 * box and drawing them in a fixed order, so later layers paint over earlier ones. The render
 * method picks either a border overlay or a base map from the ShapeLayer settings, and picks its
 * layer files by zoom level. For each layer it asks ShapefileReader for shapes and turns them into
 * one Path with drawPartTree, using pixel coordinates within the tile. Border tiles at zoom 2 and
 * above also get place labels. collectPlaceNames measures and positions each label and stores its
 * box in the NamedLocation's rect. renderCollectedPlaceNames then draws the labels that do not
 * overlap, so the two calls must run in that order for the same tile.
 */
package fi.quavera.rainman.map.source;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import fi.quavera.rainman.map.model.BoundingBox;
import fi.quavera.rainman.map.model.GeoPoint;
import fi.quavera.rainman.map.model.ShapeFile;
import fi.quavera.rainman.map.model.ShapePart;
import fi.quavera.rainman.map.model.Tile;
import fi.quavera.rainman.model.NamedLocation;
import fi.quavera.rainman.model.ShapeLayer;
import fi.quavera.rainman.util.ShapefileReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One Paint is reused through a whole render call, so each layer sets every Paint property it
 * relies on before drawing.
 */
public class ShapeTileSource {

    public static final String LOG_TAG = "ShapeTileSource";

    /**
     * These colours are static and the constructor assigns them, so building any instance resets
     * the colours that all instances use.
     */
    public static int waterColor;
    public static int lakeColor;
    public static int lake2Color;
    public static int countryBorderColor;
    public static int countryFillColor;
    public static int roadsColor;
    public static int provinceColor;
    public static int municipalityColor;

    /**
     * The constructor assigns only some of the topo colours; the rest keep the int default of 0.
     * Only the ones it assigns are read by render.
     */
    public static int topo100Color;
    public static int topo200Color;

    public static int topo300Color;
    public static int topo400Color;
    public static int topo500Color;
    public static int topo600Color;
    public static int topo700Color;
    public static int topo800Color;
    public static int topo900Color;
    public static int topo1000Color;
    public static int topo1500Color;
    public static int topo2000Color;
    public static int topo3000Color;

    public boolean roads = true;
    public boolean municipality = true;
    public boolean province = true;
    public boolean names = true;

    /**
     * The colours are fully opaque ARGB values and are set on every construction, overwriting
     * whatever was in the static fields before.
     */
    public ShapeTileSource() {
        waterColor = Color.argb(255, 224, 242, 247);
        lakeColor = Color.argb(255, 208, 240, 250);
        lake2Color = Color.argb(255, 197, 228, 255);
        countryBorderColor = Color.argb(255, 97, 74, 67);
        countryFillColor = Color.argb(255, 254, 252, 233);
        roadsColor =  Color.argb(255, 179, 199, 210);
        provinceColor = Color.argb(255, 77, 54, 47);
        municipalityColor = Color.argb(255, 77, 54, 47);

        topo100Color = Color.argb(255, 250, 245, 225);
        topo200Color = Color.argb(255, 245, 237, 217);
        topo300Color = Color.argb(255, 240, 230, 206);
        topo500Color = Color.argb(255, 227, 212,177);
        topo700Color = Color.argb(255, 214, 196, 154);
        topo1000Color =  Color.argb(255, 191, 189, 172);
        topo1500Color = Color.argb(255, 209, 206, 199);
        topo2000Color = Color.argb(255, 223, 222, 217);
    }

    /**
     * Returns a new tile bitmap. A layer whose file loads as null is logged and skipped, and
     * drawing goes on with the next layer. Branch choice: isBorder draws stroked borders plus
     * optional names. Otherwise the lake-colour background is drawn first, then land, elevation
     * bands, water, roads and admin lines. At zoom below 2 the large-scale files and a shorter
     * layer list are used.
     */
    public Bitmap render(ShapefileReader reader, Tile tile, String shapesDir, ShapeLayer shapeSettings) {

        // Each timer subtracts the clock before a step and adds it after, so it builds up the
        // elapsed milliseconds over all the steps it wraps.
        long TotalRenderTime = 0;
        long TotalReadTime = 0;
        long bitmapTime = 0;

        long all = System.currentTimeMillis();

        Paint paint = new Paint();

        bitmapTime -= System.currentTimeMillis();
        Bitmap b;
        // Border tiles use ARGB_4444, which has an alpha channel, so pixels that get no strokes
        // stay transparent. Base tiles use RGB_565, which has no alpha, and are fully painted by
        // the lake-colour fill.
        if(shapeSettings.isBorder) {
            b = Bitmap.createBitmap(Tile.TILE_SIZE, Tile.TILE_SIZE, Bitmap.Config.ARGB_4444);
        } else {
            b = Bitmap.createBitmap(Tile.TILE_SIZE, Tile.TILE_SIZE, Bitmap.Config.RGB_565);
        }
        bitmapTime += System.currentTimeMillis();

        Canvas cp = new Canvas(b);
        cp.drawColor(Color.TRANSPARENT);

        paint.setAntiAlias(true);

        // These are degrees per pixel in each direction. For example, a box 10 degrees wide over a
        // 250-pixel tile gives 0.04 degrees per pixel. drawPartTree divides by these values to
        // turn coordinates into pixels, so a zero-size box would give a zero divisor.
        float x_pixel = (tile.getBoundingBox().getLonMax() - tile.getBoundingBox().getLonMin()) / Tile.TILE_SIZE;
        float y_pixel = (tile.getBoundingBox().getLatMax() - tile.getBoundingBox().getLatMin()) / Tile.TILE_SIZE;
        // The same variable holds each layer in turn; every layer overwrites it before use.
        ShapeFile shapes = null;

        if(shapeSettings.isBorder) {
            // Zoom levels 0 and 1 read the large-scale border file. Higher zooms read the detailed
            // file and may add place names.
            if (tile.getZoomLevel() < 2) {

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "country_borders_large_scale", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                // On a null result only a log line is written. drawPartTree then returns null and
                // the draw below is skipped.
                if(shapes == null) {
                    Log.d(LOG_TAG, "Border file is null");
                }
                paint.setColor(countryBorderColor);
                paint.setStrokeWidth(1.5f);
                paint.setStyle(Paint.Style.STROKE);

                // The stroke is 1.5 pixels wide, and anti-aliasing is on, so border lines are
                // drawn smooth over the transparent background.
                Path path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

            } else {

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "country_borders", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Border file is null");
                }
                paint.setColor(countryBorderColor);
                paint.setStrokeWidth(1.5f);
                paint.setStyle(Paint.Style.STROKE);

                Path path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                // Names need FILL style, because the border stroke style set above would draw
                // labels as outlines.
                if(tile.getZoomLevel() > 1 && shapeSettings.isNames()) {

                    paint.setStyle(Paint.Style.FILL);
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

                    ArrayList<NamedLocation> locations;
                    // Label tiers are added as zoom rises. At zoom 2 only tier 1 is used, and at
                    // zoom 4 tiers 1 to 3 are used. The list keeps tier order, so lower tiers
                    // claim label space first when labels overlap.
                    locations = collectPlaceNames(NamedLocationSource.namedLocations_1, tile, cp, paint);
                    if(tile.getZoomLevel() > 2 ) {
                        locations.addAll(collectPlaceNames(NamedLocationSource.namedLocations_2, tile, cp, paint));
                    }
                    if(tile.getZoomLevel() > 3 ) {
                        locations.addAll(collectPlaceNames(NamedLocationSource.namedLocations_3, tile, cp, paint));
                    }
                    if(tile.getZoomLevel() > 4 ) {
                        locations.addAll(collectPlaceNames(NamedLocationSource.namedLocations_4, tile, cp, paint));
                    }
                    if(tile.getZoomLevel() > 5 ) {
                        locations.addAll(collectPlaceNames(NamedLocationSource.namedLocations_5, tile, cp, paint));
                    }
                    // Placing labels happens before drawing them: collectPlaceNames has already
                    // written each label's on-tile box into its rect.
                    TotalRenderTime -= System.currentTimeMillis();
                    renderCollectedPlaceNames(locations, tile, cp, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }
            }
        } else {

            // Painting the whole tile in lake colour first means any area that no land polygon
            // covers shows as water.
            cp.drawColor(lakeColor);

            if (tile.getZoomLevel() < 2) {

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "country_large_scale", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Country file is null");
                }
                // Land is filled before water so that the water layer cuts lakes and seas out of
                // the land.
                paint.setColor(countryFillColor);
                paint.setStyle(Paint.Style.FILL);

                Path path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    cp.drawPath(path, paint);
                }

                // The large-scale branch draws no elevation bands or admin lines; only land, major
                // water and optional roads are drawn.
                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "major_water_europe", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Lake file is null");
                }
                paint.setColor(lakeColor);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                if(shapeSettings.isRoads()) {

                    TotalReadTime -= System.currentTimeMillis();
                    shapes = reader.loadShapeFileForBoundingBox(shapesDir, "roads_large_scale", tile.getBoundingBox());
                    TotalReadTime += System.currentTimeMillis();

                    if(shapes == null) {
                        Log.d(LOG_TAG, "Roads file is null");
                    }
                    paint.setColor(roadsColor);
                    paint.setStyle(Paint.Style.STROKE);
                    // At these zoom levels roads use a single 1-pixel line from one file.
                    paint.setStrokeWidth(1);

                    path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                    if (cp != null && path != null) {
                        TotalRenderTime -= System.currentTimeMillis();
                        cp.drawPath(path, paint);
                        TotalRenderTime += System.currentTimeMillis();
                    }

                }

            } else {
                // Detailed base map: land first, then elevation bands from lowest to highest. Each
                // higher band is drawn over the lower ones, so the highest band that covers a
                // point sets its colour.
                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "country", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Country file is null");
                }
                paint.setColor(countryFillColor);
                paint.setStyle(Paint.Style.FILL);

                Path path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                // Only the bands 100, 200, 300, 500, 700, 1000, 1500 and 2000 are loaded; each is
                // filled with its matching static colour.
                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "topo100", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Topo file is null");
                }
                paint.setColor(topo100Color);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "topo200", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Topo file is null");
                }
                paint.setColor(topo200Color);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "topo300", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Topo file is null");
                }
                paint.setColor(topo300Color);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "topo500", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Topo file is null");
                }
                paint.setColor(topo500Color);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "topo700", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Topo file is null");
                }
                paint.setColor(topo700Color);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "topo1000", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Topo file is null");
                }
                paint.setColor(topo1000Color);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "topo1500", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Topo file is null");
                }
                paint.setColor(topo1500Color);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "topo2000", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Topo file is null");
                }
                paint.setColor(topo2000Color);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    TotalRenderTime -= System.currentTimeMillis();
                    cp.drawPath(path, paint);
                    TotalRenderTime += System.currentTimeMillis();
                }

                // Water is drawn after all elevation bands, so water areas cover any band fill
                // beneath them.
                TotalReadTime -= System.currentTimeMillis();
                shapes = reader.loadShapeFileForBoundingBox(shapesDir, "major_water_europe", tile.getBoundingBox());
                TotalReadTime += System.currentTimeMillis();

                if(shapes == null) {
                    Log.d(LOG_TAG, "Water file is null");
                }
                paint.setColor(lakeColor);
                paint.setStyle(Paint.Style.FILL);

                path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                if (cp != null && path != null) {
                    cp.drawPath(path, paint);
                }

                // The extra lake layer adds detail only above zoom 3, in the same colour as the
                // major water.
                if(tile.getZoomLevel() > 3) {
                    TotalReadTime -= System.currentTimeMillis();
                    shapes = reader.loadShapeFileForBoundingBox(shapesDir, "lake", tile.getBoundingBox());
                    TotalReadTime += System.currentTimeMillis();

                    if(shapes == null) {
                        Log.d(LOG_TAG, "Lake file is null");
                    }
                    paint.setColor(lakeColor);
                    paint.setStyle(Paint.Style.FILL);

                    path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                    if (cp != null && path != null) {
                        TotalRenderTime -= System.currentTimeMillis();
                        cp.drawPath(path, paint);
                        TotalRenderTime += System.currentTimeMillis();
                    }
                }

                // Road classes are stroked 3, 2 and 1 pixels wide in that order, so the thinner
                // classes are drawn on top of the wider ones.
                if(shapeSettings.isRoads()) {

                    TotalReadTime -= System.currentTimeMillis();
                    shapes = reader.loadShapeFileForBoundingBox(shapesDir, "roads1", tile.getBoundingBox());
                    TotalReadTime += System.currentTimeMillis();

                    if(shapes == null) {
                        Log.d(LOG_TAG, "Roads file is null");
                    }
                    paint.setColor(roadsColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3);

                    path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                    if (cp != null && path != null) {
                        TotalRenderTime -= System.currentTimeMillis();
                        cp.drawPath(path, paint);
                        TotalRenderTime += System.currentTimeMillis();
                    }

                    TotalReadTime -= System.currentTimeMillis();
                    shapes = reader.loadShapeFileForBoundingBox(shapesDir, "roads2", tile.getBoundingBox());
                    TotalReadTime += System.currentTimeMillis();

                    if(shapes == null) {
                        Log.d(LOG_TAG, "Roads file is null");
                    }
                    paint.setColor(roadsColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);

                    path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                    if (cp != null && path != null) {
                        TotalRenderTime -= System.currentTimeMillis();
                        cp.drawPath(path, paint);
                        TotalRenderTime += System.currentTimeMillis();
                    }

                    TotalReadTime -= System.currentTimeMillis();
                    shapes = reader.loadShapeFileForBoundingBox(shapesDir, "roads3", tile.getBoundingBox());
                    TotalReadTime += System.currentTimeMillis();

                    if(shapes == null) {
                        Log.d(LOG_TAG, "Roads file is null");
                    }
                    paint.setColor(roadsColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1);

                    path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                    if (cp != null && path != null) {
                        TotalRenderTime -= System.currentTimeMillis();
                        cp.drawPath(path, paint);
                        TotalRenderTime += System.currentTimeMillis();
                    }
                }

                // Municipality borders appear only above zoom 2, while province borders below
                // appear from zoom 2 up. Both use the same colour and dash pattern.
                if(shapeSettings.isMunicipality()) {
                    if( tile.getZoomLevel() > 2 ) {
                        TotalReadTime -= System.currentTimeMillis();
                        shapes = reader.loadShapeFileForBoundingBox(shapesDir, "kunta1", tile.getBoundingBox());
                        TotalReadTime += System.currentTimeMillis();

                        if(shapes == null) {
                            Log.d(LOG_TAG, "Kunta file is null");
                        }
                        paint.setColor(municipalityColor);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(1);

                        // The dash pattern is 5 pixels on and 5 off, starting 3 pixels into the
                        // pattern.
                        paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 3));

                        path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                        if (cp != null && path != null) {
                            TotalRenderTime -= System.currentTimeMillis();
                            cp.drawPath(path, paint);
                            TotalRenderTime += System.currentTimeMillis();
                        }
                        // The path effect must be cleared because the Paint is shared; otherwise
                        // any later stroke would also be dashed.
                        paint.setPathEffect(null);
                    }
                }

                if(shapeSettings.isProvince()) {
                    if( tile.getZoomLevel() > 1 ) {
                        TotalReadTime -= System.currentTimeMillis();
                        shapes = reader.loadShapeFileForBoundingBox(shapesDir, "maaku1", tile.getBoundingBox());
                        TotalReadTime += System.currentTimeMillis();

                        if(shapes == null) {
                            Log.d(LOG_TAG, "Maakunta file is null");
                        }
                        paint.setColor(provinceColor);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(1);

                        DashPathEffect eff = new DashPathEffect(new float[]{5, 5}, 3);
                        paint.setPathEffect(eff);

                        path = drawPartTree(tile, shapes, x_pixel, y_pixel);
                        if (cp != null && path != null) {
                            TotalRenderTime -= System.currentTimeMillis();
                            cp.drawPath(path, paint);
                            TotalRenderTime += System.currentTimeMillis();
                        }
                        // Cleared for the same reason as above, so that a Paint reused after this
                        // point draws solid lines.
                        paint.setPathEffect(null);
                    }
                }
            }

        }

        // The bitmap is returned with everything drawn into it through the Canvas.
        return b;
    }

    /**
     * Builds one Path holding every part of the shapefile, with one sub-path per part. Returns
     * null when tile or shape is null, which callers use as the signal to draw nothing. Each
     * part's buffer is read from position 0 as part.count pairs of floats, x (longitude) then y
     * (latitude). A part must hold at least one pair, because the first pair is read before the
     * loop.
     */
    public Path drawPartTree(Tile tile, ShapeFile shape, float x_pixel, float y_pixel) {

        Path mPath = null;

        if(tile != null && shape != null) {

            mPath = new Path();

            // Pixel x is measured from the western edge and pixel y from the northern edge,
            // because canvas y grows downward while latitude grows upward.
            float xDelta = tile.getBoundingBox().lonMin;
            float yDelta = tile.getBoundingBox().latMax;

            int i = 0;

            ShapePart part;
            int index = 0;
            // Only the first getCount() entries of the parts array are used.
            while(i < shape.getCount()) {

                part = shape.getParts()[i];

                ByteBuffer buffer = part.points;

                // Resetting the position lets each part be read from its start, whatever an
                // earlier reader left in the buffer.
                index = 0;
                buffer.position(index);

                float x,y,x1,y1;

                // First point starts the sub-path, the rest are joined to it
                x = (int)((buffer.getFloat()-xDelta) / x_pixel);
                // The int casts round each coordinate toward zero, to a whole pixel. For example,
                // with lonMin 20, latMax 70 and 0.04 degrees per pixel, the point (21.0, 69.0)
                // maps to pixel (25, 25).
                y = (int)((yDelta-buffer.getFloat()) / y_pixel);
                mPath.moveTo(x, y);

                // Each further point is joined with a straight segment. The sub-path is not closed
                // here; fill styles close it implicitly when drawing.
                for (int j=1; j<part.count; j++) {
                    x1 = (int)((buffer.getFloat()-xDelta) / x_pixel);
                    y1 = (int)((yDelta-buffer.getFloat()) / y_pixel);
                    mPath.lineTo(x1,y1);
                }
                i++;
            }
        }
        return mPath;
    }

    /**
     * Returns true when rect overlaps none of the boxes in rects, including when the list is
     * empty. It stops at the first overlap found.
     */
    boolean rectNotPainted(Rect rect, ArrayList<Rect>rects) {
        boolean notPainted = true;
        for(Rect r : rects) {
            if(rect.intersect(r)) {
                notPainted = false;
                break;
            }
        }
        return notPainted;
    }

    /**
     * Draws labels greedily in list order. A label is drawn only if its box overlaps no label
     * drawn before it in this call, so earlier entries win. Each label gets a white box at alpha
     * 120 behind its text. Returns the same canvas it was given.
     */
    public Canvas renderCollectedPlaceNames(ArrayList<NamedLocation> locations, Tile tile, Canvas cp, Paint paint) {

        // A null or empty list, or a missing canvas or tile, draws nothing and returns cp
        // unchanged.
        if(locations != null && !locations.isEmpty() && cp != null && tile != null) {

            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            // The text size must match the 25 used when collectPlaceNames measured the boxes, or
            // the drawn text would not fit its rect.
            paint.setTextSize(25f);

            ArrayList<Rect> paintedRects = new ArrayList<>();

            for(NamedLocation location : locations) {

                if(rectNotPainted(location.rect, paintedRects)) {

                    paint.setColor(Color.argb(120, 255, 255, 255));
                    // The backdrop extends the label box by 2 pixels on the left, right and bottom
                    // sides.
                    Rect a = new Rect(location.rect.left - 2, location.rect.top, location.rect.right + 2, location.rect.bottom + 2);
                    cp.drawRect(a, paint);

                    paint.setColor(Color.BLACK);
                    // With CENTER alignment, x is the middle of the text, and rect.bottom is used
                    // as the text baseline.
                    cp.drawText(location.getName(), location.rect.centerX(), location.rect.bottom, paint);

                    // The stored box, without the 2-pixel padding, is what later labels are tested
                    // against.
                    paintedRects.add(location.rect);
                }
            }
        }
        return cp;
    }

    /**
     * Picks the locations whose projected point lies inside the tile. For each one it measures the
     * name and replaces location.rect with the label's pixel box, with its bottom at the point.
     * The box is shifted where needed so it stays inside the tile's top, left and right edges.
     * Returns a new list, which is empty when the input is null or empty or when cp or tile is
     * null.
     */
    public ArrayList<NamedLocation> collectPlaceNames(NamedLocation locations[], Tile tile, Canvas cp, Paint paint) {

        ArrayList<NamedLocation> tilePlaces = new ArrayList<>();

        if(locations != null && locations.length != 0 && cp != null && tile != null) {

            BoundingBox bb = tile.getBoundingBox();
            // Text settings are set here because getTextBounds measures with the Paint's current
            // size.
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(25f);

            NamedLocation location;
            for(int i=0; i<locations.length; i++) {

                location = locations[i];

                GeoPoint point = location.getProjectedPoint();
                // Points outside the tile are skipped, so a label near an edge is kept only on the
                // tile that contains its anchor point.
                if(bb.contains(point)) {

                    // getTextBounds writes into the existing location.rect, so that rect must be
                    // non-null. Only its width and height are used below.
                    paint.getTextBounds(location.getName(), 0, location.getName().length(), location.rect);

                    int x_pixel = tile.getLongitudeInPixels(point.longitude);
                    int y_pixel = tile.getLatitudeInPixels(point.latitude);

                    int width = location.rect.width();
                    int height = location.rect.height();

                    // A label that would rise above row 0 is pushed down until its top sits at row
                    // 0.
                    if((y_pixel - height) < 0) {
                        y_pixel = height;
                    }
                    // Horizontal clamping, for example with a label 60 pixels wide: an anchor at x
                    // 10 moves to 30, so the box spans 0 to 60. An anchor at 500 moves to 481, so
                    // the box ends at 511.
                    if((x_pixel - width/2) < 0) {
                        x_pixel = width/2;
                    }
                    if((x_pixel + width/2) > 511) {
                        x_pixel = 511-(width/2);
                    }

                    // A new Rect replaces the shared location's box, so each call overwrites any
                    // box left there by an earlier tile.
                    location.rect = new Rect(x_pixel - width/2, y_pixel - height, x_pixel + width/2, y_pixel);
                    tilePlaces.add(location);
                }
            }
        }
        // The list holds the same NamedLocation objects as the input array, not copies, in the
        // input order.
        return tilePlaces;
    }
}
