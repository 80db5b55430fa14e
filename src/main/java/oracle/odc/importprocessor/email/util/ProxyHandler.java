/*
 * Reads an optional proxy for Exchange Web Services from system properties once, when the class is
 * loaded, and keeps it in static fields. configureProxy then gives a WebProxy with that host and
 * port to an ExchangeService, but only if a non-blank host was found. The scheme is stored and
 * exposed but never passed to WebProxy. Properties set after loading take effect only if
 * initializeProxy is called again.
 */
package oracle.odc.importprocessor.email.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;

import org.apache.commons.lang3.StringUtils;

/**
 * This is a utility class to configure Proxy for the Exchange Service
 */
public class ProxyHandler {

    /** The LOGGER. */
    private static Logger LOGGER = Logger.getLogger(ProxyHandler.class.getName());
    
    /** The is proxy enabled. */
    private static boolean isProxyEnabled = false;
    /**
     * Set by initializeProxy only when a host is present; otherwise they stay null, null and 0.
     */
    private static String proxyHost;
    private static String proxyScheme;
    private static int proxyPort;

    /** The static block. */
    // initialize proxy on load
    static {
        // Catching Throwable keeps any failure from breaking class initialisation, which would
        // make every later use of the class fail; the proxy stays disabled instead.
        try {
            ProxyHandler.initializeProxy();
        } catch (Throwable e) {
            isProxyEnabled = false;
            LOGGER.log(Level.SEVERE, "Error configuring proxy", e);
        }
    }


    public static boolean isIsProxyEnabled() {
        return isProxyEnabled;
    }


    public static String getProxyHost() {
        return proxyHost;
    }

    public static String getProxyScheme() {
        return proxyScheme;
    }

    public static int getProxyPort() {
        return proxyPort;
    }

    private ProxyHandler() {
    }


    /**
     * Configure proxy.
     *
     * @param exchangeService the Exchange service
     */
    public static void configureProxy(ExchangeService exchangeService) {
        if (isProxyEnabled) {
            exchangeService.setWebProxy(new WebProxy(ProxyHandler.proxyHost, ProxyHandler.proxyPort));
        }
    }

        
    /**
     * Initializes the proxy
     */
    public static void initializeProxy() {

        // get proxy host and port info;
        String sysProxyHost = System.getProperty("exchange.proxyHost");
        // The scheme defaults to http when the property is unset; a host that is blank after
        // trimming counts as none.
        String sysProxyScheme = StringUtils.defaultString(System.getProperty("exchange.proxyScheme"), "http");
        
        if (sysProxyHost != null && sysProxyHost.trim().length() > 0) {
            ProxyHandler.proxyHost = sysProxyHost.trim();
            ProxyHandler.proxyScheme = sysProxyScheme.trim();
            
            try {
                // a missing port gives null, which parseInt rejects with NumberFormatException
                ProxyHandler.proxyPort = Integer.parseInt(StringUtils.trim(System.getProperty("exchange.proxyPort")));
            } catch (NumberFormatException e) {
                // Any port text that is not a plain integer, such as "80a", also falls back to 80.
                ProxyHandler.proxyPort = 80;
                LOGGER.warning("Using default proxy port 80");
            }
            isProxyEnabled = true;
            LOGGER.fine("Proxy set to host : " + ProxyHandler.proxyHost + " port : " + ProxyHandler.proxyPort);
        } else {
            LOGGER.fine("No proxy specified");
        }
    }

}
