#version 100
// The texture tinted by a colour (ColourTextureProgram)
precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_Colour;

varying vec2 v_TextureCoord;

void main() {
    gl_FragColor = texture2D(u_Texture, v_TextureCoord) * u_Colour;
}
