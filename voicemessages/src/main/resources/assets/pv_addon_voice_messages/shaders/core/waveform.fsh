#version 330

// The voice blob: a solid disc of CircleSize (the button) in the middle of the OuterSize square,
// ringed by a translucent blob whose rim, in eight segments, swells with the amplitude.
// WaveformParams is filled by WaveformUniforms.write in this order.

layout(std140) uniform WaveformParams {
    vec4 RadiiA;    // rim radii of segments 0-3, each 0..1
    vec4 RadiiB;    // rim radii of segments 4-7
    vec4 Scalars;   // amplitude 0..1, outer size, circle size, blob alpha
    vec4 Rect;      // the square on screen: x, y, width, height
};

in vec2 guiPosition;
in vec4 vertexColor;

out vec4 fragColor;

const float TAU = 6.28318530718;
const int SEGMENTS = 8;

float rimRadius(int segment) {
    segment = segment % SEGMENTS;
    return segment < 4 ? RadiiA[segment] : RadiiB[segment - 4];
}

void main() {
    // -1..1 across the square, 0 in its middle.
    vec2 point = (guiPosition - Rect.xy) / Rect.zw * 2.0 - 1.0;
    float distance = length(point);

    float amplitude = Scalars.x;
    float circle = Scalars.z / Scalars.y;
    float blobAlpha = Scalars.w;

    // The rim between two segments blends their radii smoothly.
    float around = fract(atan(point.y, point.x) / TAU) * float(SEGMENTS);
    int segment = int(floor(around));
    float rim = mix(rimRadius(segment), rimRadius(segment + 1), smoothstep(0.0, 1.0, fract(around)));

    float blob = circle + (1.0 - circle) * amplitude * rim;
    float edge = fwidth(distance);
    float alpha = distance <= circle
        ? 1.0 - smoothstep(circle - edge, circle, distance) * (1.0 - blobAlpha)
        : blobAlpha * (1.0 - smoothstep(blob - edge, blob, distance));

    if (alpha <= 0.0) {
        discard;
    }
    fragColor = vec4(vertexColor.rgb, vertexColor.a * alpha);
}
