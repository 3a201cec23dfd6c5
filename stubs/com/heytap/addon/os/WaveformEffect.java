// Stand-in for the vendor vibrator addon's com.heytap.addon.os.WaveformEffect (outside code, the
// older form of com.oplus.os.WaveformEffect): the default vibration strength and effect type that
// VibratorUtil uses below Android 12. Only the members called.
package com.heytap.addon.os;

public final class WaveformEffect {
    public static final int VIBRATION_VALUE = 50;
    public static final int EFFECT_VALUE = 0;

    private WaveformEffect() {
    }
}
