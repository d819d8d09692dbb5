#version 100
// Birds and bats (FlockingProgram). Each particle is drawn at a_Position, turned by a_Angle so the
// top of its image faces its heading. For the first u_FlapTime seconds of each flap cycle
// (a_CycleTime seconds long, a_CycleProgress seconds in) its wings beat, narrowing the sprite; for
// the rest it glides, swelling a little. The flock fades in over its first second (u_TimeDelta is
// the time since it was made).
uniform mat4 u_MVPMatrix;
uniform float u_TimeDelta;
uniform float u_FlapTime;

attribute vec2 a_Origin;
attribute vec2 a_TextureCoord;
attribute vec2 a_Position;
attribute float a_CycleTime;
attribute float a_CycleProgress;
attribute float a_Angle;

varying vec2 v_TextureCoord;
varying float v_Alpha;

void main() {
    float flapping = step(a_CycleProgress, u_FlapTime);
    float wings = mix(1.0, 0.4 + 0.6 * abs(cos(6.2831853 * 2.0 * a_CycleProgress / u_FlapTime)), flapping);
    float glide = clamp((a_CycleProgress - u_FlapTime) / max(a_CycleTime - u_FlapTime, 0.001), 0.0, 1.0);
    vec2 corner = vec2(a_Origin.x * wings, a_Origin.y) * (1.0 + 0.1 * sin(3.1415927 * glide));

    float c = cos(a_Angle);
    float s = sin(a_Angle);
    corner = vec2(c * corner.x + s * corner.y, -s * corner.x + c * corner.y);

    v_TextureCoord = a_TextureCoord;
    v_Alpha = clamp(u_TimeDelta, 0.0, 1.0);
    gl_Position = u_MVPMatrix * vec4(a_Position + corner, 0.0, 1.0);
}
