/*
 * Handles a tap in the app settings menu by switching on the tapped view's id, where ids 0 to 5
 * each open an option dialog. The options are language, default play rate, the high and low
 * strength presets, square output and processing speed. Each choice writes a static field on
 * MiniCameraUtils, CameraPanel or BlurFilter before saveSettings is called. Dismissing an option
 * dialog without choosing changes nothing and leaves the settings dialog open.
 */
package strand.app.camera_mini;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Click handler for the app settings menu. Each choice saves the settings, closes
 * MiniCameraUtils.dialog and calls CameraPanel.showSettings.
 */
final class SettingsMenuClickListener
        implements View.OnClickListener {
    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case 0:
                final String[] languageNames = {
                        "日本語 / Japanese",
                        "English / 英語"
                };
                new AlertDialog.Builder(MiniCameraUtils.appContext)
                        .setTitle("Language")
                        .setCancelable(true)
                        .setItems(languageNames, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The flag is cleared first and set only for index 1, so index 0
                                // selects Japanese.
                                MiniCameraUtils.useEnglish = false;
                                if (which == 1) {
                                    MiniCameraUtils.useEnglish = true;
                                }
                                MiniCameraUtils.saveSettings();
                                MiniCameraUtils.dialog.dismiss();
                                CameraPanel.showSettings();
                            }
                        }).show();
                return;
            case 1:
                // fps変更
                String[] frameRateMenuArray = new String[31];
                for (int i = 1; i < 31; i++) {
                    frameRateMenuArray[i] = (31 - i) + "fps";
                }
                frameRateMenuArray[0] = "60fps (!)";
                new AlertDialog.Builder(MiniCameraUtils.appContext)
                        .setItems(frameRateMenuArray, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Index i gives 31 - i, so index 1 gives 30 and index 30 gives 1.
                                // Index 0 first gives 31 and is then overridden to 60. The frame
                                // preview starts from this rate.
                                CameraPanel.defaultPlayRate = 31 - which;
                                if (which == 0) {
                                    CameraPanel.defaultPlayRate = 60;
                                }
                                MiniCameraUtils.saveSettings();
                                MiniCameraUtils.dialog.dismiss();
                                CameraPanel.showSettings();
                            }
                        }).show();
                return;
            case 2:
                // The labels are 0 to 100 in order, so parsing a label gives the same number as
                // its index. This preset is the starting hue of a preview when its folder is
                // marked outdoor.
                final String[] highStrengthNames = new String[101];
                for (int i = 0; i < 101; i++) {
                    highStrengthNames[i] = String.valueOf(i);
                }
                new AlertDialog.Builder(MiniCameraUtils.appContext)
                        .setTitle(MiniCameraUtils.chooseStringByLanguage(
                                "初期設定: 55", "Default: 55"))
                        .setItems(highStrengthNames, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                BlurFilter.highStrength = Integer.valueOf(highStrengthNames[which]);
                                MiniCameraUtils.saveSettings();
                                MiniCameraUtils.dialog.dismiss();
                                CameraPanel.showSettings();
                            }
                        }).show();
                return;
            case 3:
                // Same 0–100 list as case 2. This preset is the starting hue when the folder is
                // not marked outdoor.
                final String[] lowStrengthNames = new String[101];
                for (int i = 0; i < 101; i++) {
                    lowStrengthNames[i] = String.valueOf(i);
                }
                new AlertDialog.Builder(MiniCameraUtils.appContext)
                        .setTitle(MiniCameraUtils.chooseStringByLanguage(
                                "初期設定: 15", "Default: 15"))
                        .setItems(lowStrengthNames, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                BlurFilter.lowStrength = Integer.valueOf(lowStrengthNames[which]);
                                MiniCameraUtils.saveSettings();
                                MiniCameraUtils.dialog.dismiss();
                                CameraPanel.showSettings();
                            }
                        }).show();
                return;

            case 4:
                new AlertDialog.Builder(MiniCameraUtils.appContext)
                        .setItems(new String[]{"ON", "OFF"}, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Cleared first and set only for index 0 ("ON").
                                CameraPanel.squareOutput = false;
                                if (which == 0) {
                                    CameraPanel.squareOutput = true;
                                }
                                MiniCameraUtils.saveSettings();
                                MiniCameraUtils.dialog.dismiss();
                                CameraPanel.showSettings();
                            }
                        }).show();
                return;
            case 5:
                String message = MiniCameraUtils.chooseStringByLanguage(
                        "撮影後、変換できずに強制終了する場合は「普通」を選んでください。",
                        "If app crush then select [Normal].");
                // "Hi-speed" clears normalSpeed and "Normal" sets it. The frame preview passes
                // this flag to BlurFilter.applyBlur. The message advises choosing Normal if the
                // app closes after shooting without converting.
                new AlertDialog.Builder(MiniCameraUtils.appContext)
                        .setMessage(message)
                        .setPositiveButton(MiniCameraUtils.chooseStringByLanguage(
                                "高速", "Hi-speed"), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                CameraPanel.normalSpeed = false;
                                MiniCameraUtils.saveSettings();
                                MiniCameraUtils.dialog.dismiss();
                                CameraPanel.showSettings();
                            }
                        }).setNegativeButton(MiniCameraUtils.chooseStringByLanguage(
                        "普通", "Normal"), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        CameraPanel.normalSpeed = true;
                        MiniCameraUtils.saveSettings();
                        MiniCameraUtils.dialog.dismiss();
                        CameraPanel.showSettings();
                    }
                }).show();
                return;
            // Any other id is ignored.
            default:
                return;
        }
    }
}
