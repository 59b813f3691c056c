#version 330

// The voice blob behind the stop button: passes each corner of the filled square on in GUI
// coordinates, where the fragment shader finds it in the WaveformParams rectangle.

layout(std140) uniform Projection {
    mat4 ProjMat;
};

in vec3 Position;
in vec4 Color;

out vec2 guiPosition;
out vec4 vertexColor;

void main() {
    gl_Position = ProjMat * vec4(Position, 1.0);
    guiPosition = Position.xy;
    vertexColor = Color;
}
