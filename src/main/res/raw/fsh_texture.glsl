#version 100
// Samples the texture as is (TextureProgram)
precision mediump float;

uniform sampler2D u_Texture;

varying vec2 v_TextureCoord;

void main() {
    gl_FragColor = texture2D(u_Texture, v_TextureCoord);
}
