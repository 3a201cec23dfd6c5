/*
 * Plays short haptic feedback through a vibrator object obtained from VibrationCompat.api. The
 * vibrator held in linearMotorVibrator is fetched on first use and reused by vibrateByLinearMotor
 * and playHapticEffect, while vibrateDefault fetches a fresh one on each call. Effect values come
 * from ApiSelector.selectByFeatureFlag, which picks between a fixed value and a WaveformEffect
 * constant. On SDK 34 or later with a wide screen, playHapticEffect plays a custom waveform, and
 * vibrateIfEnabled vibrates only when the system haptic setting is on.
 */
package com.velvatra.common.utils;

import android.provider.Settings;

import com.velvatra.common.MyApplication;
import com.oplus.os.LinearmotorVibrator;
import app.compat.ApiSelector;
import app.compat.FeatureCompat;
import app.compat.VibrationCompat;
import haptic.LinearMotorHelper;

public final class VibratorUtil {
    /**
     * Stays null while getVibratorCompat returns null, so each later call tries the lookup again.
     */
    public static Object linearMotorVibrator;

    public static final VibratorUtil INSTANCE = new VibratorUtil();

    private VibratorUtil() {
    }

    public static final boolean isHapticFeedbackEnabled() {
        // A missing setting reads as 0; only exactly 1 counts as enabled.
        return Settings.System.getInt(MyApplication.getAppContext().getContentResolver(), "haptic_feedback_enabled", 0) == 1;
    }

    public static final void vibrateIfEnabled() {
        if (FeatureCompat.INSTANCE.isSdk34OrLater() && FeatureCompat.isWideScreen() && isHapticFeedbackEnabled()) {
            FileManagerLog.debugWithTag("VibratorUtil", "is support linear motor vibrator");
            vibrateDefault();
        }
    }

    public static final void vibrateByLinearMotor(int effect) {
        if (linearMotorVibrator == null) {
            linearMotorVibrator = VibrationCompat.api.getVibratorCompat();
        }
        Object vibrator = linearMotorVibrator;
        if (vibrator != null) {
            VibrationCompat.Api api = VibrationCompat.api;
            api.vibrateCompat(vibrator, api.createEffectCompat(effect));
            FileManagerLog.debugWithTag("VibratorUtil", "vibrateByLinearMotor");
        }
    }

    public static final void vibrateDefault() {
        VibrationCompat.Api api = VibrationCompat.api;
        Object vibrator = api.getVibratorCompat();
        if (vibrator != null) {
            // This vibrator is fetched on every call and is not stored in linearMotorVibrator.
            api.vibrateCompat(vibrator, api.createEffectCompat(((Number) ApiSelector.selectByFeatureFlag(() -> getDefaultVibrationValue(), () -> getFallbackVibrationValue())).intValue()));
            FileManagerLog.debugWithTag("VibratorUtil", "vibrateByLinearmotor");
        }
    }

    public static final Integer getDefaultVibrationValue() {
        return 50;
    }

    public static final Integer getFallbackVibrationValue() {
        return com.heytap.addon.os.WaveformEffect.VIBRATION_VALUE;
    }

    public static final void playHapticEffect() {
        if (FeatureCompat.INSTANCE.isSdk34OrLater() && FeatureCompat.isWideScreen()) {
            try {
                if (linearMotorVibrator == null) {
                    linearMotorVibrator = VibrationCompat.api.getVibratorCompat();
                }
                Object vibrator = linearMotorVibrator;
                // Only a LinearmotorVibrator plays the waveform; any other object leaves the call
                // with no effect.
                LinearmotorVibrator motorVibrator = vibrator instanceof LinearmotorVibrator ? (LinearmotorVibrator) vibrator : null;
                if (motorVibrator != null) {
                    LinearMotorHelper.playWaveform(motorVibrator, 1, 80, 8000, 1200, 1600, 0, 1.0f);
                }
            } catch (Exception e) {
                // Exceptions are caught only on this waveform path; the vibrateByLinearMotor path
                // below has no catch.
                FileManagerLog.errorWithTag("VibratorUtil", "get haptic player failed. error = " + e.getMessage());
            }
        } else {
            vibrateByLinearMotor(((Number) ApiSelector.selectByFeatureFlag(() -> getDefaultEffectValue(), () -> getFallbackEffectValue())).intValue());
        }
    }

    public static final Integer getDefaultEffectValue() {
        return 0;
    }

    public static final Integer getFallbackEffectValue() {
        return com.heytap.addon.os.WaveformEffect.EFFECT_VALUE;
    }
}
