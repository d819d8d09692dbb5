#version 100
// Rain or snow seen from above (WeatherFallingProgram). Each particle falls from u_StartHeight to
// the ground over its lifespan: it starts large and pushed out from the centre point, and lands
// on a_Position at its own size. Times are in microseconds.
uniform mat4 u_MVPMatrix;
uniform float u_CurrentTime;
uniform vec2 u_AlphaRange;
uniform float u_StartHeight;
uniform vec2 u_CentrePoint;
uniform int u_LockFallDirection;
uniform int u_UseLinearScale;

attribute vec2 a_Origin;
attribute vec2 a_TextureCoord;
attribute vec2 a_Position;
attribute float a_StartTime;
attribute float a_Lifespan;
attribute float a_Scale;
attribute float a_InitialAngle;

varying vec2 v_TextureCoord;
varying float v_Alpha;

void main() {
    float progress = (u_CurrentTime - a_StartTime) / max(a_Lifespan, 1.0);
    // Slots of particles not alive now collapse to a point
    float alive = step(0.0, progress) * step(progress, 1.0);

    float height = u_StartHeight * (1.0 - progress);
    float growth = u_UseLinearScale == 1 ? height : height * height;
    vec2 fromCentre = a_Position - u_CentrePoint;
    vec2 position = u_CentrePoint + fromCentre * (1.0 + growth);

    // Locked particles point their y axis along the fall, away from the centre point
    float angle = u_LockFallDirection == 1
            ? atan(fromCentre.y, fromCentre.x) - 1.5707963
            : a_InitialAngle;
    float c = cos(angle);
    float s = sin(angle);
    vec2 corner = a_Origin * a_Scale * (1.0 + growth) * alive;
    corner = vec2(c * corner.x - s * corner.y, s * corner.x + c * corner.y);

    v_TextureCoord = a_TextureCoord;
    v_Alpha = mix(u_AlphaRange.x, u_AlphaRange.y, progress) * alive;
    gl_Position = u_MVPMatrix * vec4(position + corner, 0.0, 1.0);
}
