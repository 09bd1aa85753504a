// Stand-in for Minecraft 1.20.1 (stubs/): written from the mod's calls, not the game's code.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/**
 * Holds the main camera and the game's core shaders. The stand-in loads none of the game's core
 * shaders, so each getter returns its own field, which stays null.
 */
public class GameRenderer {
    /**
     * In the game, reloading resources loads the core shaders and assigns these fields, so after
     * the first load their getters return loaded shaders; in this stub no code assigns them, so
     * every getter here, the particle shader's included, returns null for the whole run.
     */
    private static ShaderInstance particleShader;
    private static ShaderInstance shader172640;
    private static ShaderInstance shader172643;
    private static ShaderInstance shader172646;
    private static ShaderInstance shader172649;
    private static ShaderInstance shader172652;
    private static ShaderInstance shader172655;
    private static ShaderInstance shader172661;
    private static ShaderInstance shader172664;
    private static ShaderInstance shader172667;
    private static ShaderInstance shader172673;
    private static ShaderInstance shader172676;
    private static ShaderInstance shader172679;
    private static ShaderInstance shader172682;
    private static ShaderInstance shader172685;
    private static ShaderInstance shader172688;
    private static ShaderInstance shader172694;
    private static ShaderInstance shader172700;
    private static ShaderInstance shader172703;
    private static ShaderInstance shader172749;
    private static ShaderInstance shader172750;
    private static ShaderInstance shader234223;
    private static ShaderInstance shader269563;

    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    /** lightTexture */
    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** getMainCamera */
    public Camera m_109153_() {
        return mainCamera;
    }

    /** getParticleShader */
    public static ShaderInstance m_172829_() {
        return particleShader;
    }

    public static ShaderInstance m_172640_() {
        return shader172640;
    }

    public static ShaderInstance m_172643_() {
        return shader172643;
    }

    public static ShaderInstance m_172646_() {
        return shader172646;
    }

    public static ShaderInstance m_172649_() {
        return shader172649;
    }

    public static ShaderInstance m_172652_() {
        return shader172652;
    }

    public static ShaderInstance m_172655_() {
        return shader172655;
    }

    public static ShaderInstance m_172661_() {
        return shader172661;
    }

    public static ShaderInstance m_172664_() {
        return shader172664;
    }

    public static ShaderInstance m_172667_() {
        return shader172667;
    }

    public static ShaderInstance m_172673_() {
        return shader172673;
    }

    public static ShaderInstance m_172676_() {
        return shader172676;
    }

    public static ShaderInstance m_172679_() {
        return shader172679;
    }

    public static ShaderInstance m_172682_() {
        return shader172682;
    }

    public static ShaderInstance m_172685_() {
        return shader172685;
    }

    public static ShaderInstance m_172688_() {
        return shader172688;
    }

    public static ShaderInstance m_172694_() {
        return shader172694;
    }

    public static ShaderInstance m_172700_() {
        return shader172700;
    }

    public static ShaderInstance m_172703_() {
        return shader172703;
    }

    public static ShaderInstance m_172749_() {
        return shader172749;
    }

    public static ShaderInstance m_172750_() {
        return shader172750;
    }

    public static ShaderInstance m_234223_() {
        return shader234223;
    }

    public static ShaderInstance m_269563_() {
        return shader269563;
    }
}
