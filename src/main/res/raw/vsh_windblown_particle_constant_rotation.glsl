#version 100
// Fog, wind clouds and leaves (WeatherWindblownProgram). Each particle follows a cubic Bezier
// curve from its start to its end position over its lifespan, turning at a constant rate.
// a_Origin is its corner, already scaled and turned to the start angle. Times are in
// microseconds; a_AngleDelta is in radians per second.
uniform mat4 u_MVPMatrix;
uniform float u_CurrentTime;

attribute vec2 a_Origin;
attribute vec2 a_TextureCoord;
attribute vec2 a_StartPosition;
attribute vec2 a_EndPosition;
attribute vec2 a_BezStartPosition;
attribute vec2 a_BezEndPosition;
attribute float a_Born;
attribute float a_Lifespan;
attribute float a_Alpha;
attribute float a_AngleDelta;

varying vec2 v_TextureCoord;
varying float v_Alpha;

void main() {
    float age = u_CurrentTime - a_Born;
    float t = age / max(a_Lifespan, 1.0);
    // Slots of particles not alive now collapse to a point
    float alive = step(0.0, t) * step(t, 1.0);

    float u = 1.0 - t;
    vec2 position = u * u * u * a_StartPosition
            + 3.0 * u * u * t * a_BezStartPosition
            + 3.0 * u * t * t * a_BezEndPosition
            + t * t * t * a_EndPosition;

    float angle = a_AngleDelta * age / 1000000.0;
    float c = cos(angle);
    float s = sin(angle);
    vec2 corner = vec2(c * a_Origin.x - s * a_Origin.y, s * a_Origin.x + c * a_Origin.y) * alive;

    v_TextureCoord = a_TextureCoord;
    v_Alpha = a_Alpha * alive;
    gl_Position = u_MVPMatrix * vec4(position + corner, 0.0, 1.0);
}
