#version 150

uniform sampler2D DiffuseSampler;
uniform sampler2D HeatSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float cold = dot(texture(DiffuseSampler, texCoord).rgb, vec3(0.299, 0.587, 0.114)) * 0.45;
    float heat = texture(HeatSampler, texCoord).r;
    fragColor = vec4(vec3(max(cold, heat)), 1.0);
}
