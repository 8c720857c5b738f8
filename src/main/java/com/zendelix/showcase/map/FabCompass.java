package com.zendelix.showcase.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.mountnpass.R;

/**
 * A custom {@link FrameLayout} that acts as a compass. It contains a {@link FloatingActionButton} that shows the
 * compass rotation and an outer image that shows the map rotation.
 */
public class FabCompass extends FrameLayout {

    private Rect margins;
    private FloatingActionButton fab;
    private ImageView outerImage;

    private boolean scaledDown;

    public FabCompass(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Called from the constructor; the outer image stays hidden until the first map rotation
     * positions and shows it.
     */
    private void init(Context context) {
        margins = new Rect();
        scaledDown = false;
        inflate(context, R.layout.view_fab_compass, this);

        fab = findViewById(R.id.fab);
        outerImage = findViewById(R.id.image_view_outer);
        outerImage.setVisibility(GONE);
        // The finger lands on the inner button; its click is this compass's own.
        fab.setOnClickListener(v -> {
            if (isClickable()) {
                performClick();
            }
        });
    }

    private void scaleDown() {
        // The flag keeps repeated rotation updates from restarting the same scale animation.
        if (!scaledDown) {
            fab.animate()
                    .scaleX(0.75f)
                    .scaleY(0.75f)
                    .start();
            scaledDown = true;
        }
    }

    private void scaleUp() {
        if (scaledDown) {
            fab.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .start();
            scaledDown = false;
        }
    }

    public boolean isScaledDown() {
        return scaledDown;
    }

    /**
     * This rotates the compass to the desired angle. This represents the rotation of the camera.
     *
     * @param rotation The desired angle in degrees.
     */
    public void setCompassRotation(int rotation) {
        fab.setRotation(rotation);
    }

    /**
     * This rotates the outer compass. If the absolute angle is not zero modulo 360 degrees, the compass button is
     * scaled down. Otherwise it is scaled back up.
     *
     * @param direction The desired angle in degrees.
     */
    public void setMapRotation(int direction) {
        // Margins are reapplied on every rotation, before the image turns, so the outer image
        // follows the button's current position.
        applyOuterMargins();
        outerImage.setRotation(direction);
        // Any multiple of 360 counts as unrotated, so 0, 360 and -720 restore full size while 90
        // shrinks the button.
        if (Math.abs(direction) % 360 == 0) {
            scaleUp();
        } else {
            scaleDown();
        }
    }

    private void applyOuterMargins() {
        // Let the button fill in the rect used to position the outer image
        this.fab.getContentRect(margins);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) outerImage.getLayoutParams();
        layoutParams.setMarginStart(margins.left);
        layoutParams.topMargin = margins.top;
        // Reassigning the params makes the changed margins take effect on the next layout.
        outerImage.setLayoutParams(layoutParams);
        outerImage.setVisibility(VISIBLE);
    }

    /**
     * Colors the background of {@link #fab}
     */
    @Override
    public void setBackgroundTintList(ColorStateList stateList) {
        // Only the button is tinted; this layout's own background tint is left as is.
        fab.setBackgroundTintList(stateList);
    }
}
