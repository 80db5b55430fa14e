/*
 * Stand-in for the train model of an ADF Controller task flow: the stops of a wizard in order.
 * Each stop's outcome is the name of its page (the view id's file name without folder and
 * extension), so the current stop is the one whose page the current view shows, and navigating to
 * a stop's outcome opens its page.
 */
package oracle.adf.controller;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;

public class TaskFlowTrainModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<TaskFlowTrainStopModel> stops;

    public TaskFlowTrainModel(List<TaskFlowTrainStopModel> stops) {
        this.stops = new ArrayList<TaskFlowTrainStopModel>(stops);
    }

    /**
     * The stop of the current view, or null when the current view is none of the stops.
     */
    public TaskFlowTrainStopModel getCurrentStop() {
        int index = currentIndex();
        return index < 0 ? null : stops.get(index);
    }

    /**
     * The outcome of the stop after the current one (the first stop when the current view is none
     * of them), or null at the last stop.
     */
    public String getNext() {
        int index = currentIndex();
        return index + 1 < stops.size() ? stops.get(index + 1).getOutcome() : null;
    }

    /**
     * The outcome of the stop before the current one, or null at the first stop (or when the
     * current view is none of them).
     */
    public String getPrevious() {
        int index = currentIndex();
        return index > 0 ? stops.get(index - 1).getOutcome() : null;
    }

    private int currentIndex() {
        UIViewRoot view = FacesContext.getCurrentInstance().getViewRoot();
        if (view == null || view.getViewId() == null) {
            return -1;
        }
        String page = view.getViewId();
        page = page.substring(page.lastIndexOf('/') + 1);
        int dot = page.lastIndexOf('.');
        if (dot >= 0) {
            page = page.substring(0, dot);
        }
        for (int i = 0; i < stops.size(); i++) {
            if (page.equals(stops.get(i).getOutcome())) {
                return i;
            }
        }
        return -1;
    }
}
