#version 330

layout(std140) uniform Projection {
    mat4 ProjMat;
};

layout(std140) uniform SkyData {
    mat4 SkyModelView;
    mat4 SkyInverseModelView;
    vec4 SkyColor;
    float SkyMode;
    float SkyTime;
    vec2 SkyPadding;
};

in vec3 Position;
in vec4 Color;

out vec3 direction;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * SkyModelView * vec4(Position, 1.0);
    direction = normalize(Position);
    vertexColor = Color;
}
