// Stand-in for Fabric (io.fabric.sdk.android): a kit that can be handed to Fabric.with. Nothing is reported anywhere.
package io.fabric.sdk.android;

public abstract class Kit {
}
