// Stand-in for Forge 47 (stubs/): written from the mod's calls, not Forge's code.
package net.minecraftforge.common;

/**
 * Forge's own client options. The stand-in loader registers clientSpec (under a "forge"
 * ModContainer, file "forge-client.toml") before loading CLIENT configs; reading CLIENT values
 * earlier throws like any unloaded config.
 */
public class ForgeConfig {
    public static final Client CLIENT;
    public static final ForgeConfigSpec clientSpec;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        CLIENT = new Client(builder);
        clientSpec = builder.build();
    }

    public static class Client {
        /**
         * Only this option exists here, while Forge's client section defines many more.
         */
        public final ForgeConfigSpec.BooleanValue experimentalForgeLightPipelineEnabled;

        Client(ForgeConfigSpec.Builder builder) {
            builder.push("client");
            builder.comment("Use the experimental Forge block lighting pipeline instead of the vanilla one.");
            experimentalForgeLightPipelineEnabled = builder.define("experimentalForgeLightPipelineEnabled", false);
            builder.pop();
        }
    }
}
