#version 330 core

// Draws a clip layer (premultiplied alpha) through a rounded-rectangle mask with an anti-aliased edge.
// Rect is x, y, width, height in framebuffer pixels with y up; Radii are top-left, top-right, bottom-right, bottom-left.
uniform sampler2D Layer;
uniform vec4 Rect;
uniform vec4 Radii;

out vec4 fragColor;

void main() {
    vec2 halfSize = Rect.zw * 0.5;
    vec2 q = gl_FragCoord.xy - (Rect.xy + halfSize);
    float radius = q.x < 0.0 ? (q.y > 0.0 ? Radii.x : Radii.w) : (q.y > 0.0 ? Radii.y : Radii.z);
    vec2 k = abs(q) - halfSize + radius;
    float distance = min(max(k.x, k.y), 0.0) + length(max(k, 0.0)) - radius;
    float coverage = clamp(0.5 - distance, 0.0, 1.0);
    fragColor = texture(Layer, gl_FragCoord.xy / vec2(textureSize(Layer, 0))) * coverage;
}
