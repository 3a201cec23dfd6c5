// Stand-in for the vendor haptic player's haptic.LinearMotorHelper (outside code): plays a
// waveform on the linear motor. The plain vibrator behind the stand-in LinearmotorVibrator plays
// the waveform's effect type; the shape arguments are the player's own and go unused here.
package haptic;

import com.oplus.os.LinearmotorVibrator;
import com.oplus.os.WaveformEffect;

public final class LinearMotorHelper {
    private LinearMotorHelper() {
    }

    public static void playWaveform(LinearmotorVibrator vibrator, int effectType, int intensity, int frequency,
                                    int attack, int duration, int delay, float scale) {
        vibrator.vibrate(new WaveformEffect.Builder().setEffectType(effectType).setAsynchronous(true).build());
    }
}
