#version 330

layout(std140) uniform SkyData {
    mat4 SkyModelView;
    mat4 SkyInverseModelView;
    vec4 SkyColor;
    float SkyMode;
    float SkyTime;
    vec2 SkyPadding;
};

layout(std140) uniform AuroraData {
    float AuroraTime;
    float ScreenWidth;
    float ScreenHeight;
    float AuroraPadding0;
    float AuroraSpeed;
    float AuroraStars;
    float AuroraGlow;
    float AuroraPadding1;
    vec4 AuroraColor;
};

in vec3 direction;
in vec4 vertexColor;

out vec4 fragColor;

// A dark night sky with a waving band of light above the horizon and a sprinkle of stars.
void main() {
    vec3 dir = normalize(direction);
    float t = AuroraTime * AuroraSpeed;
    vec3 color = mix(vec3(0.01, 0.02, 0.05), SkyColor.rgb * 0.2, clamp(dir.y, 0.0, 1.0));
    if (dir.y > 0.0) {
        float wave = sin(dir.x * 6.0 + t * 0.6) * 0.15 + sin(dir.z * 9.0 - t * 0.4) * 0.1;
        float band = exp(-pow((dir.y - 0.35 - wave) * 8.0, 2.0)) * AuroraGlow;
        float sparkle = fract(sin(dot(floor(dir * 400.0), vec3(12.9898, 78.233, 37.719))) * 43758.5453);
        color += AuroraColor.rgb * band + vec3(step(1.0 - 0.002 * AuroraStars, sparkle));
    }
    fragColor = vec4(color, 1.0) * vertexColor;
}
