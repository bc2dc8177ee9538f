/** Every test here draws and decodes for real, in Robolectric's native graphics mode. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.belvimex.himnospoliciales;

import org.robolectric.annotation.GraphicsMode;
