/*
 * A FrameLayout that inflates the common_progress layout into itself and keeps its progressImg
 * view spinning with the circle_anim animation from construction on.
 */
package com.mimenix.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.hailuolive.R;

public class CommonProgressBar extends FrameLayout {
    public CommonProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.common_progress, this);
        View view = findViewById(R.id.progressImg);
        Animation rotateAnim = AnimationUtils.loadAnimation(context, R.anim.circle_anim);
        LinearInterpolator interpolator = new LinearInterpolator();
        // A linear interpolator makes the rotation run at constant speed, whatever the animation
        // resource specifies.
        rotateAnim.setInterpolator(interpolator);
        view.startAnimation(rotateAnim);
    }
}
