#version 330

layout(std140) uniform SkyData {
    mat4 SkyModelView;
    mat4 SkyInverseModelView;
    vec4 SkyColor;
    float SkyMode;
    float SkyTime;
    vec2 SkyPadding;
};

in vec3 direction;
in vec4 vertexColor;

out vec4 fragColor;

// Mode 0, the gradient dome: a pale horizon that deepens towards the zenith and darkens below it.
void main() {
    float height = clamp(normalize(direction).y, -1.0, 1.0);
    vec3 horizon = mix(SkyColor.rgb, vec3(1.0), 0.35);
    vec3 color = height >= 0.0 ? mix(horizon, SkyColor.rgb * 0.6, height) : mix(horizon, SkyColor.rgb * 0.3, -height);
    fragColor = vec4(color, 1.0) * vertexColor;
}
