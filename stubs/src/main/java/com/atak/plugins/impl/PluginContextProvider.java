// Stand-in for the host's provider of the plug-in's own context.
package com.atak.plugins.impl;

import android.content.Context;

public interface PluginContextProvider {
    Context getPluginContext();
}
