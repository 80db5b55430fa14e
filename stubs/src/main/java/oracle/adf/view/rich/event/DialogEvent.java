/*
 * Stand-in for oracle.adf.view.rich.event.DialogEvent: the answer a user gave in a dialog, handed
 * to a dialog listener.
 */
package oracle.adf.view.rich.event;

public class DialogEvent {

    /**
     * The dialog's buttons.
     */
    public enum Outcome {
        ok, yes, no
    }

    private final Outcome outcome;

    public DialogEvent(Outcome outcome) {
        this.outcome = outcome;
    }

    public Outcome getOutcome() {
        return outcome;
    }
}
