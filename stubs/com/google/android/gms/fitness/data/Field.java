// Stands in for Google Fit's Field (com.google.android.gms.fitness.data), which no registry here
// serves: a named value of a DataPoint. Only the step count is on offer.
package com.google.android.gms.fitness.data;

public final class Field {

    public static final Field FIELD_STEPS = new Field();

    private Field() {
    }
}
