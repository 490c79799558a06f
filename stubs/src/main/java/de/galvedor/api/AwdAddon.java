/* Stand-in for the AWD core plugin's addon base class, not the real API: the core creates the addon, hands in its context and enables it. */
package de.galvedor.api;

public abstract class AwdAddon {
    private AddonContext ctx;

    public final void setContext(AddonContext ctx) { this.ctx = ctx; }

    protected final AddonContext ctx() { return ctx; }

    public abstract void onEnable();
}
