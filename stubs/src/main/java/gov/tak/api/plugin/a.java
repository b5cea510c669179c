// Stand-in for the host's service controller: hands the plug-in its context and the UI service.
package gov.tak.api.plugin;

import android.content.Context;

import atak.core.ajr;

import com.atak.plugins.impl.PluginContextProvider;

public class a {
    private final Context pluginContext;
    private final ajr uiService;

    public a(Context pluginContext, ajr uiService) {
        this.pluginContext = pluginContext;
        this.uiService = uiService;
    }

    /** The service of the given type, or null when this host has none. */
    public Object getService(Class<?> type) {
        if (type == PluginContextProvider.class) {
            return (PluginContextProvider) () -> pluginContext;
        }
        if (type == ajr.class) {
            return uiService;
        }
        return null;
    }
}
