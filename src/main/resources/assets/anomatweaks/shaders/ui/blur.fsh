#version 330 core

// One direction of a separable Gaussian blur. The result is opaque: it stands for the screen behind a panel.
uniform sampler2D Source;
uniform vec2 Direction;
uniform float Sigma;
uniform int Radius;

out vec4 fragColor;

void main() {
    vec2 uv = gl_FragCoord.xy / vec2(textureSize(Source, 0));
    vec3 sum = texture(Source, uv).rgb;
    float total = 1.0;
    for (int i = 1; i <= Radius; i++) {
        float weight = exp(-0.5 * float(i * i) / (Sigma * Sigma));
        vec2 offset = Direction * float(i);
        sum += (texture(Source, uv + offset).rgb + texture(Source, uv - offset).rgb) * weight;
        total += 2.0 * weight;
    }
    fragColor = vec4(sum / total, 1.0);
}
