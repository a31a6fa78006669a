@GraphicsMode(GraphicsMode.Mode.NATIVE)
package fi.quavera.rainman;

import org.robolectric.annotation.GraphicsMode;
