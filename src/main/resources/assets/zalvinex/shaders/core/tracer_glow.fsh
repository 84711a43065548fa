#version 150

uniform sampler2D DiffuseSampler;

in vec2 texCoord;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    vec4 color = texture(DiffuseSampler, texCoord) * vertexColor;
    if (color.a < 0.004) {
        discard;
    }
    fragColor = color;
}
