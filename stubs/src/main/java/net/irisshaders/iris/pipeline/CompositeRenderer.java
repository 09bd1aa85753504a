// Stand-in for Oculus (Iris API, stubs/): written from the mod's calls, not Oculus's code.
package net.irisshaders.iris.pipeline;

/** Runs a pack's deferred or composite passes. */
public class CompositeRenderer {
}
