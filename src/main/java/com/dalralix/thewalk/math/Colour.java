package com.dalralix.thewalk.math;

/** An RGBA colour with float channels from 0 to 1. */
public class Colour {

    public static final Colour WHITE = new Colour(1.0f, 1.0f, 1.0f, 1.0f);

    public float red;
    public float green;
    public float blue;
    public float alpha;

    public Colour(float red, float green, float blue, float alpha) {
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public Colour(Colour other) {
        this(other.red, other.green, other.blue, other.alpha);
    }

    /** The colour with its red, green and blue channels multiplied by factor; alpha stays. */
    public static Colour multiply(Colour colour, float factor) {
        return new Colour(colour.red * factor, colour.green * factor, colour.blue * factor, colour.alpha);
    }
}
