/*
 * Texture view that draws through a PolarRoseRenderer set when it is built.
 */
package com.dalralix.thewalk.ui.views;

import android.content.Context;

import com.dalralix.thewalk.ui.renderers.PolarRoseRenderer;

public class PolarRoseView extends GLTextureView {

  public PolarRoseView(Context context) {
    super(context);

    PolarRoseRenderer renderer = new PolarRoseRenderer(context);
    setRenderer(renderer);
  }
}
