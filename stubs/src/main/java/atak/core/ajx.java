// Stand-in for the host's toolbar item listener: called when the item is tapped.
package atak.core;

public interface ajx {
    void a(ajw item);
}
