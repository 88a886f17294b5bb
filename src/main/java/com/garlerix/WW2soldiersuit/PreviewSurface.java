package com.garlerix.WW2soldiersuit;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface that Preview hosts and the camera preview draws on.
 */
class PreviewSurface extends SurfaceView {

  PreviewSurface(Context context) {
    // No behaviour of its own; Preview sets its holder type and callbacks.
    super(context);
  }
}
