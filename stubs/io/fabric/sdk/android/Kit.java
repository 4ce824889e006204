// Stand-in for the crash-report service's kit base type.
package io.fabric.sdk.android;

public abstract class Kit {
}
