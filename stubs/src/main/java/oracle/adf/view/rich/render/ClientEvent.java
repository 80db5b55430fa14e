/*
 * Stand-in for oracle.adf.view.rich.render.ClientEvent: an event sent from the browser page to a
 * server listener, with its named parameters.
 */
package oracle.adf.view.rich.render;

import java.util.Map;

public class ClientEvent {

    private final Map<String, Object> parameters;

    public ClientEvent(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
