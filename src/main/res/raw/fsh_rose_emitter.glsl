#version 100
// Round points in the emitter colour shifted by each particle's shade (PolarRoseRenderer)
precision mediump float;

uniform vec3 uColour;

varying vec3 vShade;

void main() {
    if (length(gl_PointCoord - vec2(0.5)) > 0.5) {
        discard;
    }
    gl_FragColor = vec4(clamp(uColour + vShade, 0.0, 1.0), 1.0);
}
