package com.syronix.android.filterfw.core;

/**
 * Holds the GL environment of the GL thread the filters run on.
 */
public class FilterContext {
    private final GLEnvironment glEnvironment;

    public FilterContext(GLEnvironment environment) {
        glEnvironment = environment;
    }

    public GLEnvironment getGLEnvironment() {
        return glEnvironment;
    }
}
