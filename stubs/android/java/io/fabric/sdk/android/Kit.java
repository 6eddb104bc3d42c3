// Stand-in for Fabric's Kit (crash-reporting plug-in base type): marker type accepted by Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
