// Stands in for Fabric's Kit (io.fabric.sdk.android), which no registry here serves: a component
// that Fabric.with keeps, such as Crashlytics.
package io.fabric.sdk.android;

/**
 * Unlike Fabric's, declares no abstract methods.
 */
public abstract class Kit {
}
