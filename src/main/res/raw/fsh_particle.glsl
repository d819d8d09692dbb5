#version 100
// Shared by the falling, windblown, flocking and fire particle programs
precision mediump float;

uniform sampler2D u_Texture;

varying vec2 v_TextureCoord;
varying float v_Alpha;

void main() {
    gl_FragColor = texture2D(u_Texture, v_TextureCoord) * v_Alpha;
}
