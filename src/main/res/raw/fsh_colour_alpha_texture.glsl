#version 100
// The texture tinted by a colour and faded by u_Alpha (ColourAlphaTextureProgram); every channel
// is scaled, as the textures are premultiplied
precision mediump float;

uniform sampler2D u_Texture;
uniform vec4 u_Colour;
uniform float u_Alpha;

varying vec2 v_TextureCoord;

void main() {
    gl_FragColor = texture2D(u_Texture, v_TextureCoord) * u_Colour * u_Alpha;
}
