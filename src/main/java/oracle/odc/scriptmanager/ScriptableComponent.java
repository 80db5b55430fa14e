/*
 * A component that can run capture scripts. Implementations are found through ServiceLoader; the
 * script manager keeps those whose product ID names a supported feature, and the admin console
 * lists them by component name.
 */
package oracle.odc.scriptmanager;

public interface ScriptableComponent {

    /**
     * The product ID the component's scripts are kept under; it is also the feature ID checked
     * with the system manager.
     */
    public String getProductID();

    /**
     * The name shown for the component in the admin console.
     */
    public String getComponentName();
}
