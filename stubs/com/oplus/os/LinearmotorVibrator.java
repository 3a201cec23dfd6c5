// Stand-in for the vendor platform SDK's com.oplus.os.LinearmotorVibrator (the "linearmotor"
// system service, outside code). A device without the motor never hands one out; this plays a
// waveform effect on the ordinary vibrator.
package com.oplus.os;

import android.os.VibrationEffect;
import android.os.Vibrator;

public class LinearmotorVibrator {
    private final Vibrator vibrator;

    public LinearmotorVibrator(Vibrator vibrator) {
        this.vibrator = vibrator;
    }

    public void vibrate(WaveformEffect effect) {
        vibrator.vibrate(VibrationEffect.createPredefined(effect.getEffectType()));
    }
}
