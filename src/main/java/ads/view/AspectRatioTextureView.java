/*
 * A TextureView that, once given a positive width-to-height ratio, shrinks or stretches its
 * measured size to that ratio according to resizeMode. onMeasure compares the ratio with the size
 * the parent offered, adjusts one side, and measures again with exact specs. After each measure it
 * fills the shared AspectRatioNotifier and posts it at most once per pending run, so the listener
 * later receives the target ratio, the measured ratio and whether a resize was needed.
 */
package ads.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public final class AspectRatioTextureView extends TextureView {

    /**
     * Relative deviation allowed before resizing: a target within 1% of the measured ratio keeps
     * the measured size.
     */
    private static final float MAX_ASPECT_RATIO_DEFORMATION_FRACTION = 0.01f;

    /**
     * 0 fits inside, 1 keeps the width, 2 keeps the height, 4 covers; any other value keeps the
     * measured size.
     */
    public int resizeMode = 0;
    public float videoAspectRatio =0;
    public AspectRatioListener listener;
    public final AspectRatioNotifier updater = new AspectRatioNotifier();

    /** Notified when the aspect ratio is changed. */
    public interface AspectRatioListener {

        /**
         * Called when the aspect ratio is changed.
         *
         * @param targetAspectRatio The aspect ratio set on this view.
         * @param naturalAspectRatio The aspect ratio of the measured view.
         * @param aspectRatioMismatch Whether the view was resized to the target aspect ratio.
         */
        void onAspectRatioChanged(float targetAspectRatio, float naturalAspectRatio, boolean aspectRatioMismatch);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float widthHeightRatio) {
        // Layout is requested only on a real change, so setting the same value again causes no new
        // measure pass.
        if (videoAspectRatio != widthHeightRatio) {
            videoAspectRatio = widthHeightRatio;
            requestLayout();
        }
    }

    public void setAspectRatioListener(AspectRatioListener listener) {
        this.listener = listener;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setResizeMode(int resizeMode) {
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (videoAspectRatio <= 0) {
            // Aspect ratio not set.
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        float viewAspectRatio = (float) width / height;
        // Positive when the target is wider than the space. Example: a target of 16/9 ≈ 1.778 in a
        // 1000x1000 measure gives 0.778, so mode 0 sets the height to 1000 / 1.778 = 562.
        float aspectDeformation = videoAspectRatio / viewAspectRatio - 1;

        if (Math.abs(aspectDeformation) <= MAX_ASPECT_RATIO_DEFORMATION_FRACTION) {
            // We're within the allowed tolerance.
            updater.videoAspectRatio = videoAspectRatio;
            updater.naturalAspectRatio = viewAspectRatio;
            updater.aspectRatioMismatch = false;
            // The flag coalesces notifications: while one post is pending, later measures only
            // overwrite the values it will report.
            if (!updater.aspectRatioChanged) {
                updater.aspectRatioChanged = true;
               updater.view.post(updater);
            }
            return;
        }

        switch (resizeMode) {
            case 0:
                // Fit inside the measured bounds.
                if (aspectDeformation > 0) {
                    height = (int) (width / videoAspectRatio);
                } else {
                    width = (int) (height * videoAspectRatio);
                }
                break;
            case 1:
                // Keep the width, adjust the height.
                height = (int) (width / videoAspectRatio);
                break;
            case 2:
                // Keep the height, adjust the width.
                width = (int) (height * videoAspectRatio);
                break;
            case 4:
                // Cover the measured bounds.
                if (aspectDeformation > 0) {
                    width = (int) (height * videoAspectRatio);
                } else {
                    height = (int) (width / videoAspectRatio);
                }
                break;
            default:
                // Other modes keep the measured size.
                break;
        }

        updater.videoAspectRatio = videoAspectRatio;
        updater.naturalAspectRatio = viewAspectRatio;
        updater.aspectRatioMismatch = true;
        if (!updater.aspectRatioChanged) {
            updater.aspectRatioChanged = true;
            updater.view.post(updater);
        }

        // Calling super again with EXACTLY specs makes the adjusted width and height the final
        // measured size.
        int exactWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int exactHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        super.onMeasure(exactWidthSpec, exactHeightSpec);
    }

    public final class AspectRatioNotifier implements Runnable {

        public final AspectRatioTextureView view;

        public float videoAspectRatio;
        public float naturalAspectRatio;
        public boolean aspectRatioMismatch;

        public boolean aspectRatioChanged;

        public AspectRatioNotifier() {
            this.view = AspectRatioTextureView.this;
        }

        @Override
        public void run() {
            // Clearing the flag first lets a measure during or after the callback post a fresh
            // notification.
            aspectRatioChanged = false;
            AspectRatioListener listener = view.listener;
            if (listener == null) {
                return;
            }
           listener.onAspectRatioChanged(videoAspectRatio, naturalAspectRatio, aspectRatioMismatch);
        }
    }
}
