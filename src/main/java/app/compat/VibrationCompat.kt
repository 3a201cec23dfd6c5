/*
 * Wraps linear-motor vibration and vendor feature queries behind methods typed Any?, so callers
 * need not reference the vendor classes. Each call picks its path through
 * ApiSelector.selectByFeatureFlag, so the choice is made again every time. The vibrator from
 * getVibratorCompat and the effect from createEffectCompat are meant to be passed to
 * vibrateCompat.
 */
package app.compat

import com.velvatra.common.MyApplication
import com.velvatra.common.utils.VersionUtils
import com.oplus.os.WaveformEffect as HeytapWaveformEffect
import com.oplus.content.OplusFeatureConfigManager
import com.oplus.os.LinearmotorVibrator
import com.oplus.os.WaveformEffect
import feature.FeatureQuery
import cloud.CloudDriveNotifier

abstract class VibrationCompat {
    companion object Api {
        /** The companion under the name ModelUtils and VibratorUtil use. */
        @JvmField
        val api: Api = this

        /**
         * On level 31 or higher this returns the service only when it is a LinearmotorVibrator and
         * null otherwise; below 31 it always returns null, so callers must handle null.
         */
        fun getVibratorCompat(): Any? {
            return ApiSelector.selectByFeatureFlag(
                { getLinearMotorVibrator() },
                { getLinearMotorFallback() }
            )
        }

        /**
         * effectType goes straight to setEffectType. HeytapWaveformEffect is an import alias of
         * the same com.oplus.os.WaveformEffect class, so both paths build that type, and only the
         * level 31 path sets asynchronous.
         */
        fun createEffectCompat(effectType: Int): Any? {
            return ApiSelector.selectByFeatureFlag(
                { createWaveformEffect(effectType) },
                { createHeytapWaveform(effectType) }
            )
        }

        fun hasFeature(featureKey: String): Boolean {
            return ApiSelector.selectByFeatureFlag(
                { hasOplusFeature(featureKey) },
                { hasHeytapFeature(featureKey) }
            ) as Boolean
        }

        /**
         * Checks level 30, not the level 31 the other methods use, so on level 30 this reports
         * support while every other call here takes the old path.
         */
        fun isDeviceSupported(): Boolean = VersionUtils.isSdkAtLeast30()

        fun vibrateCompat(vibrator: Any?, waveform: Any?) {
            ApiSelector.selectByFeatureFlag(
                { vibrateOplus(waveform, vibrator) },
                { vibrateHeytap(waveform, vibrator) }
            )
        }

        private fun getLinearMotorVibrator(): Any? {
            val vibrator = MyApplication.getContext()
                .getSystemService("linearmotor")
            return if (vibrator is LinearmotorVibrator) {
                vibrator
            } else {
                null
            }
        }

        private fun getLinearMotorFallback(): Any? {
            // The service is looked up, but no legacy vibrator is handed out.
            MyApplication.getContext().getSystemService("linearmotor")
            return null
        }

        private fun createWaveformEffect(strength: Int): Any? {
            return WaveformEffect.Builder()
                .setEffectType(strength)
                .setAsynchronous(true)
                .build()
        }

        private fun createHeytapWaveform(strength: Int): Any? {
            return HeytapWaveformEffect.Builder()
                .setEffectType(strength)
                .build()
        }

        private fun hasOplusFeature(name: String): Boolean {
            return OplusFeatureConfigManager.getInstance().hasFeature(name)
        }

        private fun hasHeytapFeature(name: String): Boolean {
            return FeatureQuery.of(MyApplication.getContext()).query(name)
        }

        /**
         * A null vibrator, which getVibratorCompat can return, fails the cast here before any
         * vibration starts.
         */
        private fun vibrateOplus(effect: Any?, vibrator: Any?) {
            (vibrator as LinearmotorVibrator).vibrate(effect as WaveformEffect)
        }

        private fun vibrateHeytap(effect: Any?, vibrator: Any?) {
            effect as HeytapWaveformEffect
            CloudDriveNotifier.handle(vibrator!!)
            throw NullPointerException()
        }
    }
}
