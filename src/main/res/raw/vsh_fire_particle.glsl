#version 100
// Smoke, flames and sparks (FireParticleProgram). Each particle rises by a_Height over its
// lifespan while drifting at a_Velocity (units per second) along a_DriftAngle (from the y axis),
// grows by a_ScaleDelta times its size, turns by a_AngleDelta and fades in and out. a_Origin is
// its corner, already scaled and turned. u_CurrentTime and a_Born are in microseconds, a_Lifespan
// in seconds.
uniform mat4 u_MVPMatrix;
uniform float u_CurrentTime;

attribute vec2 a_Origin;
attribute vec2 a_TextureCoord;
attribute vec2 a_StartPosition;
attribute float a_Velocity;
attribute float a_DriftAngle;
attribute float a_Born;
attribute float a_AngleDelta;
attribute float a_Alpha;
attribute float a_ScaleDelta;
attribute float a_Lifespan;
attribute float a_Height;

varying vec2 v_TextureCoord;
varying float v_Alpha;

void main() {
    float age = (u_CurrentTime - a_Born) / 1000000.0;
    float progress = age / max(a_Lifespan, 0.001);
    // Slots of particles not alive now collapse to a point
    float alive = step(0.0, progress) * step(progress, 1.0);

    vec2 drift = a_Velocity * age * vec2(sin(a_DriftAngle), cos(a_DriftAngle));
    vec2 position = a_StartPosition + drift + vec2(0.0, a_Height * progress);

    float angle = a_AngleDelta * progress;
    float c = cos(angle);
    float s = sin(angle);
    vec2 corner = a_Origin * (1.0 + a_ScaleDelta * progress) * alive;
    corner = vec2(c * corner.x - s * corner.y, s * corner.x + c * corner.y);

    v_TextureCoord = a_TextureCoord;
    v_Alpha = a_Alpha * sin(3.1415927 * progress) * alive;
    gl_Position = u_MVPMatrix * vec4(position + corner, 0.0, 1.0);
}
