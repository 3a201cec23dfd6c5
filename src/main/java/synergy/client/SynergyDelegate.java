/*
 * Callbacks for a synergy client closing, becoming ready and changing its enabled state.
 */
package synergy.client;

public interface SynergyDelegate {
    void onClose();

    void onReady();

    void onSynergyEnabledChanged(boolean enabled);
}
