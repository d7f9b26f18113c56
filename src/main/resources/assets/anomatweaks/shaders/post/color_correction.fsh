#version 330

uniform sampler2D InSampler;

layout(std140) uniform ColorCorrectionConfig {
    float Brightness;
    float Contrast;
    float Saturation;
};

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 color = texture(InSampler, texCoord);
    vec3 rgb = color.rgb * Brightness;
    rgb = (rgb - 0.5) * Contrast + 0.5;
    float luma = dot(rgb, vec3(0.2126, 0.7152, 0.0722));
    rgb = mix(vec3(luma), rgb, Saturation);
    fragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);
}
