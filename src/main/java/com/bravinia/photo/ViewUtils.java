/*
 * Static helpers for views: screen size and dp conversion, reading and parsing integers from text
 * views, hiding or toggling the soft keyboard, canned scale and fade animations, and height
 * animations that expand or collapse a view. The expand and collapse helpers form a chain:
 * toggleExpand chooses by visibility, expandView and collapseView measure the view and hand a 400
 * ms target height to the animators, and collapse hides the view at the end so the next toggle
 * expands it. The class holds no fields, so calls share no state.
 */
package com.bravinia.photo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class ViewUtils {
  public static int getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  public static int getScreenHeight(Context context) {
    return context.getResources().getDisplayMetrics().heightPixels;
  }

  public static int dpToPx(Context ctx, float dp) {
    float scale = ctx.getResources().getDisplayMetrics().density;
    // Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3 dp at density
    // 1.5 gives 4.5 + 0.5 = 5.0, hence 5, where plain truncation would give 4.
    return (int) (dp * scale + 0.5f);
  }

  public static int parseIntOrDefault(String input) {
    // Only unsigned digits reach parseInt, so a real result is never negative and -1 marks empty,
    // non-digit or overflowing input such as "9999999999", which passes isDigitsOnly but makes
    // parseInt throw.
    int result = -1;

    if (!TextUtils.isEmpty(input) && TextUtils.isDigitsOnly(input)) {
      try {
        result = Integer.parseInt(input);
      } catch (NumberFormatException ex) {
        ex.printStackTrace();
      }
    }
    return result;
  }

  public static Drawable getDrawable2(Context ctx, int id) {
    return ctx.getResources().getDrawable(id);
  }

  public static AnimationSet createScaleUpAnimation() {
    // Passing true makes the child animations share the set's interpolator, so the accelerate
    // curve set below drives the scale.
    boolean isAnimationSet = true;
    AnimationSet set = new AnimationSet(isAnimationSet);

    int duration = 1000;
    // Grows from 1x to 1.5x over one second; both pivots are 0 times the parent size, so the view
    // scales from its own top-left corner, and fill-after keeps the enlarged size after the end.
    ScaleAnimation scaleAnim =
      new ScaleAnimation(1.0f, 1.5f, 1.0f, 1.5f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);

    scaleAnim.setDuration(duration);
    set.addAnimation(scaleAnim);
    set.setFillAfter(true);
    set.setInterpolator(new AccelerateInterpolator(1.0f));

    return set;
  }

  public static void toggleKeyboard(Activity activity) {

    View view = activity.getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      // toggleSoftInput flips the keyboard's current state; nothing happens unless some view in
      // the activity has focus.
      imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }
  }

  public static void hideKeyboardOnTouchOutside(Activity activity, MotionEvent event) {

    // Only the down event is tested, comparing the touch's raw coordinates with the focused
    // field's global visible rectangle; touches inside the field leave focus and keyboard as they
    // are.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      View v = activity.getCurrentFocus();
      if (v instanceof EditText) {
        Rect outRect = new Rect();
        v.getGlobalVisibleRect(outRect);
        if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
          v.clearFocus();
          InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
      }
    }
  }

  /**
   * create fade-in effect
   */
  public static void fadeInView(final View view) {
    view.clearAnimation();
    // Starts at half opacity and runs 120 ms; fill-after holds the final value until
    // onAnimationEnd clears the animation.
    AlphaAnimation fadeFrom = new AlphaAnimation(0.5f, 1.2f);
    fadeFrom.setDuration(120);
    fadeFrom.setFillEnabled(true);
    fadeFrom.setFillAfter(true);
    view.startAnimation(fadeFrom);
    fadeFrom.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Clearing the animation drops the held fill state so the view draws with its own alpha
        // again.
        animation.cancel();
        view.clearAnimation();
      }
    });
  }

  /**
   * expand/collapse view
   *
   * @param duration in millis
   */
  public static void animateViewHeight(final View _view, int duration, int targetHeight) {
    // The start height is read before the view is made visible, and visibility is set first so
    // every height step is drawn.
    int prevHeight = _view.getHeight();
    _view.setVisibility(View.VISIBLE);
    ValueAnimator _animator = ValueAnimator.ofInt(prevHeight, targetHeight);
    _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame writes the height into the layout params and requests layout, so the view
        // must already have layout params.
        _view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        _view.requestLayout();
      }
    });
    _animator.setInterpolator(new DecelerateInterpolator());
    _animator.setDuration(duration);
    _animator.start();
  }

  public static AnimationSet createScaleDownAnimation() {
    boolean isAnimationSet = true;
    AnimationSet set = new AnimationSet(isAnimationSet);

    int duration = 1000;
    int delay = 1000;
    ScaleAnimation scaleAnim =
      new ScaleAnimation(1.5f, 1.0f, 1.5f, 1.0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);

    // The shrink waits one second, then runs one second, returning from 1.5x to 1x as the reverse
    // of createScaleUpAnimation.
    scaleAnim.setStartOffset(delay);
    scaleAnim.setDuration(duration);
    set.addAnimation(scaleAnim);
    set.setFillAfter(true);
    set.setInterpolator(new AccelerateInterpolator(1.0f));

    return set;
  }

  public static String getText(TextView view) {
    // A null view yields an empty string rather than null, which isTextBlank relies on.
    String text = "";
    if (view != null) {
      text = view.getText().toString();
    }
    return text;
  }

  public static boolean isTextBlank(TextView view) {
    return TextUtils.isEmpty(getText(view));
  }

  public static int parseTextInt(TextView view) {
    int result = -1;
    if (view != null) {
      String text = view.getText().toString();
      // There is no empty check here; isDigitsOnly returns true for an empty string, so parseInt
      // throws and the catch leaves -1.
      if (TextUtils.isDigitsOnly(text)) {
        try {
          result = Integer.parseInt(text);
        } catch (NumberFormatException ex) {
          ex.printStackTrace();
        }
      }
    }
    return result;
  }

  public static void hideKeyboard(Activity activity) {
    if (activity != null) {
      InputMethodManager imn =
        (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
      // The keyboard is hidden only when a focused view with a window token exists, but the soft
      // input mode is set either way, so the keyboard stays hidden when the window later gains
      // focus.
      if (activity.getCurrentFocus() != null && activity.getCurrentFocus().getWindowToken() != null) {
        imn.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
      }
      if (activity.getWindow() != null) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      }
    }
  }

  /**
   * expand/collapse view
   *
   * @param duration in millis
   */
  public static ValueAnimator animateViewHeightDecelerate(final View _view, int duration, int targetHeight) {
    // Unlike animateViewHeight this leaves visibility alone and returns the animator so callers
    // can attach listeners, as collapseView does.
    int prevHeight = _view.getHeight();

    ValueAnimator _animator = ValueAnimator.ofInt(prevHeight, targetHeight);
    _animator.setInterpolator(new DecelerateInterpolator());

    _animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        _view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
        _view.requestLayout();
      }
    });
    _animator.setInterpolator(new DecelerateInterpolator());
    _animator.setDuration(duration);
    _animator.start();
    return _animator;
  }

  /**
   * Toggle view visibility
   */
  public static boolean toggleVisibility(View v) {
    // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE; the result is true when
    // the view ends up visible.
    switch (v.getVisibility()) {
      case View.VISIBLE:
        v.setVisibility(View.GONE);
        break;
      case View.GONE:
      default:
        v.setVisibility(View.VISIBLE);
        break;
    }
    return v.getVisibility() == View.VISIBLE;
  }

  public static boolean isEmpty(TextView v) {
    return TextUtils.isEmpty(v.getText().toString());
  }

  public static void expandView(final View view) {
    // Measuring with an unspecified spec lets the view report its full content height, which
    // becomes the expansion target.
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    animateViewHeight(view, 400, view.getMeasuredHeight());
  }

  public static void collapseView(final View view) {
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    // Animates down to 0, then hides the view so that toggleExpand expands it next.
    animateViewHeightDecelerate(view, 400, 0).addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
      }
    });
  }

  public static void toggleExpand(View view) {
    // INVISIBLE falls to the default branch and expands, like GONE.
    switch (view.getVisibility()) {
      case View.VISIBLE:
        collapseView(view);
        break;
      case View.GONE:
      default:
        expandView(view);
        break;
    }
  }
}
