#version 100
// A polar rose r = cos(k theta) of points (PolarRoseRenderer), growing with uTime
uniform mat4 uProjectionMatrix;
uniform float uK;
uniform float uTime;

attribute float aTheta;
attribute vec3 aShade;

varying vec3 vShade;

void main() {
    float r = uTime * cos(uK * aTheta);
    gl_Position = uProjectionMatrix * vec4(r * sin(aTheta), r * cos(aTheta), 0.0, 1.0);
    gl_PointSize = 16.0;
    vShade = aShade;
}
