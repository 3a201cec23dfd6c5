package experiment;

/**
 * Stand-in for the remote experiment (A/B test) service: this install is in no experiment.
 */
public final class ExperimentSwitch {
    private ExperimentSwitch() {
    }

    public static boolean isExperimentEnabled() {
        return false;
    }
}
