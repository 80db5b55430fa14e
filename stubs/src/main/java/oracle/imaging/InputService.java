/*
 * Stand-in for oracle.imaging.InputService, which lists the imaging server's input definitions and
 * reads them; here they come from the folder stand-in's definitions file.
 */
package oracle.imaging;

import java.util.List;

public class InputService {

    private final ImagingStore store;

    InputService(ImagingStore store) {
        this.store = store;
    }

    public List<NameId> listInputs(Input.Ability ability) throws ImagingException {
        return store.listInputs();
    }

    /**
     * Finds the input definition by the id of the NameId.
     */
    public Input getInput(NameId inputId, Input.SectionSet sections) throws ImagingException {
        return store.getInput(inputId.getId());
    }
}
