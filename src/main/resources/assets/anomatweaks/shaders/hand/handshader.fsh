#version 330

uniform sampler2D ColorTexture;
uniform sampler2D DepthTexture;

layout(std140) uniform HandData {
    vec4 ScreenSize;
    vec4 HandColor;
    vec4 HandParams;
};

in vec2 texCoord;

out vec4 fragColor;

// Only pixels the hands wrote depth to are shaded (the hands are drawn after the depth buffer is cleared).
// HandParams: time, opacity, speed, mode (0 None, 1 Solid, then patterned modes that move with time).
void main() {
    float depth = texture(DepthTexture, texCoord).r;
    int mode = int(HandParams.w + 0.5);
    if (depth >= 1.0 || mode == 0) {
        discard;
    }
    vec3 scene = texture(ColorTexture, texCoord).rgb;
    float pattern = 1.0;
    if (mode > 1) {
        vec2 pixel = texCoord * ScreenSize.xy / 40.0;
        pattern = 0.55 + 0.45 * sin(pixel.x * float(mode) + pixel.y * 1.7 + HandParams.x * 3.0);
    }
    vec3 color = mix(scene, HandColor.rgb * pattern, HandColor.a);
    fragColor = vec4(color, HandParams.y);
}
