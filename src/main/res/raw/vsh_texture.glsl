#version 100
// Textured vertices (TextureProgram and its colour subclasses)
uniform mat4 u_MVPMatrix;

attribute vec4 a_Position;
attribute vec2 a_TextureCoord;

varying vec2 v_TextureCoord;

void main() {
    v_TextureCoord = a_TextureCoord;
    gl_Position = u_MVPMatrix * a_Position;
}
