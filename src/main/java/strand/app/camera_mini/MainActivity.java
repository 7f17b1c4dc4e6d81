/*
 * Runs the camera app's single full-screen activity. onCreate stores the display size, context and
 * resources in MiniCameraUtils statics, builds the root layout and preview, and opens the camera.
 * It then attaches the banner and icon ad views, creating them only once and reusing them through
 * the AdState.AdSlots statics. dispatchKeyEvent consumes every key: BACK asks before exiting and
 * MENU opens the camera menu. An uncaught exception, or destroying the activity, leads to
 * MiniCameraUtils.exitApp.
 */
package strand.app.camera_mini;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

public class MainActivity extends Activity {

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // While the file picker runs, BACK only sets verbose. Otherwise it asks before exiting.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (FilePicker.running) {
                MiniCameraUtils.verbose = true;
            } else {
                new AlertDialog.Builder(MiniCameraUtils.appContext).setMessage(MiniCameraUtils.chooseStringByLanguage("終了しますか？", "Exit?")).setPositiveButton(MiniCameraUtils.chooseStringByLanguage("はい", "Yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        MiniCameraUtils.exitApp();
                    }
                }).setNegativeButton(MiniCameraUtils.chooseStringByLanguage("いいえ", "No"), null).show();
            }
        }
        // Every key event is consumed. On key-up, only MENU acts, and the system never handles BACK
        // itself.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                default:
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    CameraPanel.showMenu();
                    return true;
            }
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The previous default handler is saved so the new handler can pass each crash on to it.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // The volatile flag limits exitApp to the first crash, even if exceptions arrive on
            // several threads.
            private volatile boolean handled = false;

            @Override
            public final void uncaughtException(Thread thread, Throwable th) {
                try {
                    if (!this.handled) {
                        this.handled = true;
                        th.getMessage();
                        MiniCameraUtils.exitApp();
                    }
                } finally {
                    // Runs in finally, so the saved handler receives every crash even if exitApp
                    // throws.
                    defaultUncaughtExceptionHandler.uncaughtException(thread, th);
                }
            }
        });
        Window window = getWindow();
        // requestFeature must come before setContentView.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (MiniCameraUtils.activity != null) {
            // Any earlier instance still held in MiniCameraUtils.activity is finished, so only one
            // activity stays alive.
            MiniCameraUtils.activity.finish();
        }
        Locale locale = Locale.JAPAN;
        // Only a device language of Japanese turns English off. Every other language gets the
        // English strings.
        if (locale.getLanguage().equals(Locale.getDefault().getLanguage())) {
            MiniCameraUtils.useEnglish = false;
        } else {
            MiniCameraUtils.useEnglish = true;
        }
        // Falls back to the internal data directory only when external storage reports
        // MEDIA_UNMOUNTED.
        File dataDirectory = Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED) ? Environment.getDataDirectory() : Environment.getExternalStorageDirectory();
        MiniCameraUtils.setRootDirectory(dataDirectory.toString());
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        MiniCameraUtils.activity = this;
        MiniCameraUtils.appContext = this;
        MiniCameraUtils.resources = getResources();
        // screenSize is the shorter side and buttonSize is 1/8 of it. A 1080x1920 screen gives
        // 1080, 1920, 1080, 1920 and 135.
        MiniCameraUtils.screenWidth = displayMetrics.widthPixels;
        MiniCameraUtils.screenHeight = displayMetrics.heightPixels;
        MiniCameraUtils.screenSize = Math.min(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight);
        MiniCameraUtils.screenLongSide = Math.max(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight);
        MiniCameraUtils.buttonSize = MiniCameraUtils.screenSize / 8;
        MiniCameraUtils.rootLayout = new FrameLayout(this);
        TextView textView = new TextView(MiniCameraUtils.appContext);
        // This full-screen black TextView is added first, so it paints the background behind every
        // later view.
        textView.setBackgroundColor(Color.BLACK);
        MiniCameraUtils.rootLayout.addView(textView, new FrameLayout.LayoutParams(MiniCameraUtils.screenWidth, MiniCameraUtils.screenHeight));
        // Settings and helpers are prepared before setContentView, and the camera is opened only
        // after the layout is on screen.
        MiniCameraUtils.loadSettings();
        ProgressDialogHelper.reset();
        DualProgressDialog.noop();
        ImageUtils.initPaints();
        CameraPreview.createPreviewView();
        setContentView(MiniCameraUtils.rootLayout);
        FilePicker.loadIcons();
        CameraPanel.openCamera();
        FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The banner is built only once. A later activity first removes its container from the
        // previous root, because a view with a parent cannot be added to a second one.
        if (AdState.AdSlots.adView == null) {
            AdState.AdSlots.adView = new net.nend.android.h(MiniCameraUtils.appContext, "YOUR_NEND_BANNER_API_KEY");
            AdState.AdSlots.adContainer = new FrameLayout(MiniCameraUtils.appContext);
            AdState.AdSlots.adContainer.addView(AdState.AdSlots.adView);
        } else if (AdState.AdSlots.adParent != null) {
            AdState.AdSlots.adParent.removeView(AdState.AdSlots.adContainer);
        }
        AdState.AdSlots.adParent = MiniCameraUtils.rootLayout;
        AdState.AdSlots.adParent.addView(AdState.AdSlots.adContainer, bannerParams);
        AdState.AdSlots.adView.a();
        // A square slot of buttonSize pixels in the bottom-right corner.
        FrameLayout.LayoutParams slotParams = new FrameLayout.LayoutParams(MiniCameraUtils.buttonSize, MiniCameraUtils.buttonSize, Gravity.BOTTOM | Gravity.RIGHT);
        if (AdState.AdSlots.iconLoader == null) {
            AdState.AdSlots.iconContainer = new FrameLayout(MiniCameraUtils.appContext);
            ImageView imageView = new ImageView(MiniCameraUtils.appContext);
            imageView.setImageResource(R.drawable.btn_waku1);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(slotParams.width, slotParams.height);
            frameParams.gravity = Gravity.LEFT | Gravity.TOP;
            AdState.AdSlots.iconContainer.addView(imageView, frameParams);
            // The icon fills 90% of the slot and is centred by equal margins. With a buttonSize of
            // 135, the icon is 121 pixels and each margin is (135 - 121) / 2 = 7.
            int iconWidth = (int) (slotParams.width * 0.9f);
            int iconHeight = (int) (slotParams.height * 0.9f);
            AdState.AdSlots.iconView = new net.nend.android.b(MiniCameraUtils.appContext);
            AdState.AdSlots.iconView.setTitleVisible(false);
            AdState.AdSlots.iconView.setIconSpaceEnabled(false);
            FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(iconWidth, iconHeight);
            iconParams.gravity = Gravity.LEFT | Gravity.TOP;
            iconParams.leftMargin = (slotParams.width - iconWidth) / 2;
            iconParams.topMargin = (slotParams.height - iconHeight) / 2;
            AdState.AdSlots.iconContainer.addView(AdState.AdSlots.iconView, iconParams);
            net.nend.android.a iconLoader = new net.nend.android.a(MiniCameraUtils.appContext, "YOUR_NEND_ICON_API_KEY");
            AdState.AdSlots.iconLoader = iconLoader;
            net.nend.android.b icon = AdState.AdSlots.iconView;
            // Register the icon view with the loader
            if (icon != null && iconLoader.a_4.size() < 8 && !iconLoader.a_4.contains(icon)) {
                if (iconLoader.b) {
                    iconLoader.a();
                }
                iconLoader.c = true;
                iconLoader.a_4.add(icon);
                // The loader is set as the icon view's listener, which links the view back to the
                // loader that now lists it.
                icon.setListner(iconLoader);
            }
        } else if (AdState.AdSlots.iconParent != null) {
            AdState.AdSlots.iconParent.removeView(AdState.AdSlots.iconContainer);
        }
        AdState.AdSlots.iconParent = MiniCameraUtils.rootLayout;
        // As with the banner, the reused icon container is attached to the current root layout,
        // pinned to the bottom-right slot.
        AdState.AdSlots.iconParent.addView(AdState.AdSlots.iconContainer, slotParams);
        AdState.AdSlots.iconLoader.a();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the activity shuts down the whole app, not just this screen.
        MiniCameraUtils.exitApp();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Every touch not handled by a child view is consumed here.
        return true;
    }
}
