/*
 * Wraps a bitmap and draws it either whole at the origin or with a source rectangle scaled into
 * one tile-sized square.
 */
package fi.quavera.rainman.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import fi.quavera.rainman.map.model.Tile;

public class TileBitmap {
   Rect source;
    Bitmap bitmap;
    static Rect tileRect = new Rect(0,0,Tile.TILE_SIZE,Tile.TILE_SIZE);


    public TileBitmap(Bitmap b) {
        if (b == null) {
            // IllegalAccessError is an Error, so catching Exception will not stop it.
            throw new IllegalAccessError("Bitmap cannot be null");
        }
        bitmap = b;
    }

    public TileBitmap(Bitmap b, Rect source) {
        if (b == null) {
            throw new IllegalAccessError("Bitmap cannot be null");
        }
        bitmap = b;
        this.source = source;
    }

    public void drawToCanvas(Canvas c) {
        if (source == null) {
            c.drawBitmap(bitmap, 0,0,null);
        } else {
            // tileRect is static, shared by all instances, and spans 0 to Tile.TILE_SIZE on both
            // axes.
            c.drawBitmap(bitmap, source, tileRect ,null);
        }
    }
}
