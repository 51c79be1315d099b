/*
 * Shows a "try again" panel inside a container layout and reports when its button is pressed. With
 * failLayoutStatus false, show() inflates fail_layout, adds it to the container, animates it in
 * and wires the button; with it true, show() only makes the supplied RelativeLayout visible again
 * with the same entry animation. Pressing the button animates the panel out, hides it once the
 * animation ends and passes it to the delegate, so it can later be given to a new instance as
 * _failLayoutR with the status set to true.
 */
package com.brareza.doorehami.customclasses;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brareza.doorehami.R;
import com.brareza.doorehami.customviews.TypefacedButton;

public class ShowFailLayout {

    Context context;

    boolean failLayoutStatus = false;
    RelativeLayout infailLayoutR;
    LinearLayout failLayout;

    public interface ClickedTryAgainI {
        void ClickedTryAgain(RelativeLayout failLayoutR);
    }

    public ClickedTryAgainI delegate = null;

    public ShowFailLayout(Context _context, LinearLayout _failLayout,
                          boolean _failLayoutStatus, RelativeLayout _failLayoutR) {
        // Throws ClassCastException if the context does not implement ClickedTryAgainI.
        this.delegate = (ClickedTryAgainI) _context;
        this.context = _context;
        this.failLayoutStatus = _failLayoutStatus;
        this.failLayout = _failLayout;
        this.infailLayoutR = _failLayoutR;
    }

    public void show() {
        final Animation inAnim = AnimationUtils.loadAnimation(context, R.anim.notification_in);
        final Animation outAnim = AnimationUtils.loadAnimation(context, R.anim.notification_out);

        if (!failLayoutStatus) {
            View failLayoutV = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.fail_layout, null);
            final RelativeLayout failLayoutR = (RelativeLayout) failLayoutV.findViewById(R.id.again_try_layout);
            TypefacedButton tryAgain = (TypefacedButton) failLayoutV.findViewById(R.id.again_try);
            // Each show() call in this mode adds another copy of the panel to the container.
            failLayout.addView(failLayoutV);

            failLayoutV.setVisibility(View.VISIBLE);
            failLayoutV.startAnimation(inAnim);

            tryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The listener is attached in the same click handler, before the animation
                    // plays on a later frame, so onAnimationEnd still hides the panel.
                    failLayoutR.startAnimation(outAnim);
                    outAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            failLayoutR.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    // Runs right away, not after the exit animation ends, so the delegate receives
                    // a panel that is still visible.
                    delegate.ClickedTryAgain(failLayoutR);
                }
            });
        }
        else if (infailLayoutR != null) {
            // With the status true and no panel supplied, show() does nothing.
            infailLayoutR.setVisibility(View.VISIBLE);
            infailLayoutR.startAnimation(inAnim);
        }

    }
}
