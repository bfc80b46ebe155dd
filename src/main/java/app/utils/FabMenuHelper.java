/*
 * Builds a circular floating action menu of three text buttons around a trigger button and
 * animates an overlay view in step with it. setupMenu must run before closeMenu or the public
 * fields are used, because it creates floatingMenu and addPhotosButton and stores the container.
 * Taps on the sub-buttons are forwarded to a MenuActionListener. When the menu opens or closes,
 * the trigger turns between 0 and 45 degrees, and the container is shown or hidden with a circular
 * reveal on Lollipop and later or a fade animation on older versions.
 */
package app.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.inno.imagelocker.R;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.orhanobut.logger.Logger;

public class FabMenuHelper {

    /**
     * Assigned only in setupMenu and null until then; it is kept as a field so that outside code
     * can reach the add-from-phone button.
     */
    public TextView addPhotosButton;
    public FloatingActionMenu floatingMenu;
    /**
     * The overlay that is revealed on open and hidden on close; setupMenu stores it here, while
     * the state listener uses the final parameter, which is the same object.
     */
    public View menuContainer;

    /**
     * Animates the menu shut, which fires onMenuClosed below; floatingMenu is null until setupMenu
     * has run.
     */
    public void closeMenu() {
        floatingMenu.close(true);
    }

    /**
     * Each sub-button maps to one listener callback: camera to onOpenCamera, new folder to
     * onNewAlbum, and phone to onAddPhotos.
     */
    public void setupMenu(Activity activity, Button triggerButton, final View menuContainer, final MenuActionListener listener) {
        this.menuContainer = menuContainer;

        FrameLayout.LayoutParams params;
        TextView importCameraButton = new TextView(activity);
        importCameraButton.setBackgroundResource(R.drawable.import_camera_button);
        importCameraButton.setText(R.string.add_from_camera);
        importCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOpenCamera();
            }
        });
        TextView importCreateNewAlbumButton = new TextView(activity);
        importCreateNewAlbumButton.setBackgroundResource(R.drawable.import_new_album_button);
        importCreateNewAlbumButton.setText(R.string.create_new_folder);
        importCreateNewAlbumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewAlbum();
            }
        });
        addPhotosButton = new TextView(activity);
        addPhotosButton.setBackgroundResource(R.drawable.import_add_photos_button);
        addPhotosButton.setText(R.string.add_from_phone);
        addPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddPhotos();
            }
        });
        // One wrap-content params object is shared by all three buttons, so each sizes to its own
        // background and text.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        importCameraButton.setLayoutParams(params);
        importCreateNewAlbumButton.setLayoutParams(params);
        addPhotosButton.setLayoutParams(params);
        Logger.i("" + activity.getResources().getString(R.string.fab_radious));
        // The sub-buttons are spread on an arc from 180 to 270 degrees around triggerButton, in
        // the order they are added; fab_radious must hold a whole-number string, since
        // Integer.parseInt throws on anything else.
        floatingMenu = new FloatingActionMenu.Builder(activity)
                .setStartAngle(180)
                .setEndAngle(270)
                .setRadius(Integer.parseInt(activity.getResources().getString(R.string.fab_radious)))
                .addSubActionView(importCameraButton)
                .addSubActionView(importCreateNewAlbumButton)
                .addSubActionView(addPhotosButton)
                .attachTo(triggerButton)
                .build();

        floatingMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // The rotation is reset to 0 first because a single-value ObjectAnimator starts
                // from the current value, so every opening animates 0 to 45 even if an earlier
                // animation was cut short.
                triggerButton.setRotation(0);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 45);
                ObjectAnimator.ofPropertyValuesHolder(triggerButton, pvhR).start();

                Logger.i("onMenuOpened");
                // ViewAnimationUtils.createCircularReveal exists only from API 21, so older
                // devices fall back to the fade_in view animation.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // The reveal is centred on the container's bottom-right corner; for a
                    // 1080x1920 container the circle grows from radius 0 at (1080, 1920) to radius
                    // 1920.
                    int cx = menuContainer.getWidth();
                    int cy = menuContainer.getHeight();
                    int radius = Math.max(menuContainer.getWidth(), menuContainer.getHeight());
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, 0, radius);
                    // The view is made visible before start so that the growing circle is drawn
                    // from the first frame.
                    menuContainer.setVisibility(View.VISIBLE);
                    anim.setDuration(150);
                    anim.start();

                } else {
                    menuContainer.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                    menuContainer.startAnimation(anim);
                }
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                // This mirrors the opening case: the trigger is pinned at 45 so that every close
                // animates 45 back to 0.
                triggerButton.setRotation(45);
                PropertyValuesHolder pvhR = PropertyValuesHolder.ofFloat(View.ROTATION, 0);
                ObjectAnimator.ofPropertyValuesHolder(triggerButton, pvhR).start();

                Logger.i("onMenuClosed");
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    int cx = menuContainer.getWidth();
                    int cy = menuContainer.getHeight();
                    int radius = Math.max(menuContainer.getWidth(), menuContainer.getHeight());
                    // The same corner and radius as on open, run in reverse from the full radius
                    // down to 0.
                    Animator anim =
                            ViewAnimationUtils.createCircularReveal(menuContainer, cx, cy, radius, 0);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The view is hidden only when the shrink finishes, so the closing
                            // circle stays visible while it animates; a cancelled animation leaves
                            // the view visible.
                            menuContainer.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    // The view is kept visible for the shrink, which starts from the full radius.
                    menuContainer.setVisibility(View.VISIBLE);
                    anim.start();
                } else {
                    Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            menuContainer.setVisibility(View.INVISIBLE);
                            // Clearing the finished fade_out removes it from the view, so the
                            // view's INVISIBLE state takes over from the animation.
                            menuContainer.clearAnimation();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    menuContainer.startAnimation(anim);
                }
            }
        });
    }

    /**
     * The three callbacks are invoked on the sub-button click handlers built in setupMenu, one
     * callback per button.
     */
    public interface MenuActionListener {
        void onNewAlbum();

        void onAddPhotos();

        void onOpenCamera();
    }
}
