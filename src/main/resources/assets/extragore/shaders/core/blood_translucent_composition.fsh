#version 150

uniform sampler2D OpaqueDepth;
uniform sampler2D TranslucentDepth;
uniform sampler2D SceneDepth;

out vec4 fragColor;

// BloodDepths: x is the depth that hides blood, then the opaque, translucent-terrain and scene
// depths. Translucent terrain hides no blood (its peeled layers are laid over the blood instead), so
// where the scene still has the translucent terrain's depth the opaque depth stands; whatever was
// drawn over the terrain since keeps its own depth.
void main() {
    ivec2 pixel = ivec2(gl_FragCoord.xy);
    float opaque = texelFetch(OpaqueDepth, pixel, 0).r;
    float translucent = texelFetch(TranslucentDepth, pixel, 0).r;
    float scene = texelFetch(SceneDepth, pixel, 0).r;
    fragColor = vec4(scene < translucent ? scene : opaque, opaque, translucent, scene);
}
