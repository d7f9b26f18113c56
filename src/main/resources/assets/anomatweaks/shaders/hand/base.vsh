#version 330

// The hand shader draws one quad already in clip space (-1..1), so the position passes straight through.
in vec3 Position;

out vec2 texCoord;

void main() {
    gl_Position = vec4(Position.xy, 0.0, 1.0);
    texCoord = Position.xy * 0.5 + 0.5;
}
