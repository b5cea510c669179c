// Stand-in for the host's plug-in interface: the host calls onStart and onStop.
package gov.tak.api.plugin;

public interface IPlugin {
    void onStart();

    void onStop();
}
