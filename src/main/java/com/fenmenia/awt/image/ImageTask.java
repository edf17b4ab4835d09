/*
 * Base for image jobs: subclasses supply execute and createSource, release does nothing, and both
 * flags default to false.
 */
package com.fenmenia.awt.image;

import com.fenmenia.awt.Renderer;

public abstract class ImageTask {
    public abstract void execute();
    public abstract Renderer createSource();
    public void release() {}
    public boolean isCacheable() { return false; }
    public boolean isVolatile() { return false; }
}
