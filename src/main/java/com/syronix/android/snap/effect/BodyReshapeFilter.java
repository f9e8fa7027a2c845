package com.syronix.android.snap.effect;

import com.syronix.android.filterfw.core.FilterContext;
import com.syronix.android.filterfw.core.Frame;
import com.syronix.android.filterfw.core.ShaderProgram;

import java.util.Map;

/**
 * Live body reshape: the shader program built from the fabby reshape model, with the model's
 * uniforms refreshed from the body detector before every draw.
 */
public class BodyReshapeFilter extends ShaderProgram {
    private final com.syronix.android.fabby.BodyReshapeFilter model;

    public BodyReshapeFilter(FilterContext context) {
        super(context, com.syronix.android.fabby.BodyReshapeFilter.getVertexShader(),
                com.syronix.android.fabby.BodyReshapeFilter.getFragmentShader());
        model = new com.syronix.android.fabby.BodyReshapeFilter();
    }

    /**
     * level is the slider value, index the reshape part: 0 whole body, 1 stature, 2 leg, 3 waist.
     */
    public void setReshapeFactor(int level, int index) {
        model.setReshapeFactor(level, index);
    }

    @Override
    public void process(Frame input, Frame output) {
        model.updateUniforms();
        for (Map.Entry<String, Object> e : model.getUniformValues().entrySet()) {
            setHostValue(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, float[]> e : model.getFloatUniforms().entrySet()) {
            setAttributeValues(e.getKey(), e.getValue(), 2);
        }
        super.process(input, output);
    }
}
