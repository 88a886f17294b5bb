/*
 * Shows a camera preview in a layout group holding one child surface, picks preview and picture
 * sizes from the lists the camera reports, and passes surface events on to a PreviewListener. A
 * camera comes in through setCamera or attachCamera, which caches the supported sizes and requests
 * layout. The next onMeasure chooses the sizes, reports the preview size to the listener and
 * writes both sizes into the camera parameters. surfaceCreated binds the camera to the holder,
 * surfaceChanged reapplies the parameters and starts the preview, and surfaceDestroyed stops it.
 */
package com.garlerix.WW2soldiersuit;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

class Preview extends ViewGroup implements SurfaceHolder.Callback {
  private final String TAG = "Preview";

  private boolean ready = false;
  List<Size> supportedPreviewSizes;
  List<Size> supportedPictureSizes;

  PreviewSurface preview;
  Camera camera;
  SurfaceHolder holder;
  Size previewSize;
  Size pictureSize;

  private PreviewListener listener = null;
  // determine preview size
  private Size chooseSize(List<Size> sizes, int width, int height) {
    double targetRatio = (double)width / height;
    Size sz = null;
    if (sizes == null)
        return null;
    double diff = Double.MAX_VALUE;

    double minDiff = Double.MAX_VALUE;
    for (Size size: sizes) {
      double ratio =  (double)size.width / size.height;
      if (Math.abs(ratio - targetRatio) <= 0.1) {
          if (Math.abs(size.height - height) < minDiff) {
              sz = size;
              minDiff = Math.abs(size.height - height);
          }
      }
    }
    if (sz == null) {
      for (Size size: sizes) {
        if (Math.abs(size.height - height) < diff) {
            sz = size;
            diff = Math.abs(size.height - height);
        }
      }
    }
  return sz;
}

    /**
     * Keeps the last size in list order whose float ratio equals width/height exactly and whose
     * area exceeds 700*1040 = 728000 pixels, and returns null if none qualifies. Example: for
     * 1280x720, both 1920x1080 (2073600 pixels) and 1280x720 (921600) pass, while 1024x576
     * (589824) fails.
     */
    private Size chooseSizeForPicture(List<Size> sizes, int width, int height) {
        float ratio = (float) width / (float) height;
        Size sz = null;
        for (Size size: sizes) {
            float currentRatio = (float) size.width / size.height;
            if (currentRatio == ratio && size.width * size.height > (700*1040)) {
                sz = size;
            }
        }
        return sz;
    }

  private final int onState = 1;
  private final int offState = 0;

  Preview(Context context, PreviewListener _listener) {
    super(context);
    listener = _listener;
    preview = new PreviewSurface(context);
    addView(preview);

    holder = preview.getHolder();
    holder.addCallback(this);
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
  }

  // set camera and request available preview sizes
  public void setCamera(Camera camera) {
      this.camera = camera;
      if (this.camera != null) {
          this.camera.setDisplayOrientation(90);
          supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
          supportedPictureSizes = camera.getParameters().getSupportedPictureSizes();
          requestLayout();
      }
  }

  // make SurfaceView ready to take pictures
  public void attachCamera(Camera mCamera) {
      setCamera(mCamera);
  	try { // try to set SurfaceView as destination of prepreview and pictures
          // A failing setPreviewDisplay is only logged, so attachCamera returns normally with the
          // camera set but not bound to the holder.
          mCamera.setPreviewDisplay(holder);
      } catch (IOException exception) {
        Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
      }
  }

  @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // if we have children...
    if (changed && getChildCount() > 0) {
      final View child = getChildAt(0);

      final int width = r - l;
      final int height = b - t;

      // Because these equal the parent's own size, the test below is false and the else branch
      // fills the parent. For a 1080x1920 view, scaledChildHeight = 1920*1080/1080 = 1920, so the
      // child spans 0 to 1920.
      int previewWidth = width;
      int previewHeight = height;

      // Center the child SurfaceView within the parent.
      if (width * previewHeight > height * previewWidth) {
        final int scaledChildWidth = previewWidth * height / previewHeight;
        child.layout((width - scaledChildWidth) / 2, 0,
            (width + scaledChildWidth) / 2, height);
      } else {
        final int scaledChildHeight = previewHeight * width / previewWidth;
        child.layout(0, (height - scaledChildHeight) / 2,
            width, (height + scaledChildHeight) / 2);
      }
    }
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
    final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
    setMeasuredDimension(width, height);

    if (supportedPreviewSizes != null) {
      // Height and width are passed in swapped order. A 1080x1920 view therefore searches for a
      // ratio of 1920/1080 and for heights near 1080.
      previewSize = chooseSize(supportedPreviewSizes, height, width);
      pictureSize = chooseSizeForPicture(supportedPictureSizes, previewSize.width, previewSize.height);
      // The listener gets the chosen size and the measured view size before the camera check, so
      // it is told even when camera is null.
      listener.onPreviewSizeChosen(previewSize, width, height);
      if(camera == null)
          return;

      Camera.Parameters parameters = null;

      // If getParameters throws, parameters stays null and the next block fails into its own
      // catch, so no size reaches the camera.
      try {
          parameters = camera.getParameters();
          camera.setDisplayOrientation(90);
          parameters.setPreviewSize(previewSize.width, previewSize.height);
      } catch(Exception e) {
          e.printStackTrace();
      }

      try {
          if (pictureSize != null) {
              parameters.setPictureSize(pictureSize.width, pictureSize.height);
          } else {
              parameters.setPictureSize(1280, 720);
          }
          camera.setParameters(parameters);
      } catch(Exception e) {
          e.printStackTrace();
      }
    }
  }

  /**
   * previewSize must already have been set by onMeasure, because it is used unchecked once a
   * camera is present. The parameters are set before startPreview so the preview starts with the
   * chosen sizes.
   */
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    if( camera == null )
        return;

      Camera.Parameters parameters = camera.getParameters();
      camera.setDisplayOrientation(90);
      parameters.setPreviewSize(previewSize.width, previewSize.height);

      try {
          if (pictureSize != null) {
              parameters.setPictureSize(pictureSize.width, pictureSize.height);
          } else {
              parameters.setPictureSize(1280, 720);
          }
          requestLayout();
          camera.setParameters(parameters);
      } catch(Exception e) {
          e.printStackTrace();
      }

      // Important: Call startPreview() to start updating the preview
      // surface. Preview must be started before you can take a picture.
      camera.startPreview();

    listener.onSurfaceChanged(holder, format, w, h);
  }

  public void surfaceCreated(SurfaceHolder holder) {
      try {
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                // The one-shot callback fires for one frame only. It reports 0 and a null path and
                // does not pass the frame data on.
                camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                    public void onPreviewFrame(byte[] _data, Camera _camera) {
                        listener.onFrameAvailable(0, null);
                    } // onPreviewFrame(...)
                });
            }

            preview.setWillNotDraw(false);
        } catch (IOException exception) {
            Log.e(TAG, "IOException caused by setPreviewDisplay()", exception);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null)
            camera.stopPreview();
    }

    public interface PreviewListener {
        public void onSurfaceChanged(SurfaceHolder holder,int format, int width, int height);
        public void onPreviewSizeChosen(Camera.Size size,int width, int height);
        public void onFrameAvailable(int state, String fullPath);
    }
}
