/*
 * Holds one labelled result with its list of float scores as plain public fields.
 */
package com.syronix.android.fabby;

import java.util.List;

public class Detection {
    public String label;
    public List<Float> scores;

    public Detection(String label, List<Float> scores) {
        this.label = label;
        this.scores = scores;
    }
}
