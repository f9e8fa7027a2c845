/*
 * Builds the GLSL vertex and fragment shader sources for a full-screen pass that warps a texture
 * using 20 body keypoint coordinates, and keeps the attribute arrays and uniform values that go
 * with those shaders. The vertex shader only passes the quad through; the fragment shader computes
 * a warped sample position in several stages and then samples the texture there. updateUniforms
 * fills uniformValues from the SegmentBuffers singleton (keypoints, person count, running flag,
 * scale, threshold, poses). applyUniforms fills the same map from the stored coordinates and raw
 * factors. Both read reshapeInputFactors, which setReshapeFactor writes, and both write into the
 * shared reshapeOutputFactors array.
 */
package com.syronix.android.fabby;

import java.util.Arrays;
import java.util.HashMap;

public class BodyReshapeFilter {
   /**
    * This name appears in the vertex shader source and is also the key in floatUniforms, so the
    * two must stay identical.
    */
   private static String positionAttrName = "vPosition";//fix value
   private static String textureAttrName = "inputTextureCoordinate";//fix value
   /**
    * Spliced into the fragment shader as the sampler uniform and used in every texture2D call
    * there.
    */
   private static String samplerUniformName = "tex_sampler_0";
   private static String precisionQualifier = " lowp ";
   /**
    * Four clip-space (x,y) corners covering the whole viewport, in the same corner order as
    * textureCoordVertices.
    */
   private float[] positionVertices = new float[]{-1.0F, -1.0F, 1.0F, -1.0F, -1.0F, 1.0F, 1.0F, 1.0F};
   /**
    * Texture coordinates in the same corner order as positionVertices, so clip (-1,-1) maps to
    * texel (0,0) and (1,1) maps to (1,1).
    */
   private float[] textureCoordVertices = new float[]{0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
   /**
    * Laid out to match the shader's bodyCoordinate[20] and its NOSE_X..ANK_END_Y index defines;
    * indices 14 and 15 hold only knee X values. -0.1 is the default, which lies outside the 0..1
    * texture range.
    */
   private float[] bodyCoordinates = new float[20];
   /**
    * Indexed like the shader's ALL_ONE, LONG_LEG, SLIM_LEG and SLIM_WAIST defines; the input holds
    * raw values from setReshapeFactor, the output holds them divided by 100. The output array
    * object itself is put in uniformValues, so later writes to it change what the map holds.
    */
   private float[] reshapeInputFactors = new float[4];
   private float[] reshapeOutputFactors = new float[4];
   /**
    * Keyed by vertex attribute name and holding the quad arrays themselves.
    */
   private HashMap<String, float[]> floatUniforms;
   /**
    * Keyed by fragment shader uniform name; values are float arrays or boxed Floats.
    */
   private HashMap<String, Object> uniformValues;
   /**
    * Read in updateUniforms; when true and poses exist, key points are painted red in the output.
    */
   public static boolean drawKeyPoints;
   public static boolean enableDebug;

   public BodyReshapeFilter() {
      // -0.1 places every keypoint outside the 0..1 texture range until real coordinates arrive.
      Arrays.fill(this.bodyCoordinates, -0.1F);
      this.floatUniforms = new HashMap(2);
      this.floatUniforms.put(positionAttrName, this.positionVertices);
      this.floatUniforms.put(textureAttrName, this.textureCoordVertices);
      // Empty until updateUniforms or applyUniforms runs.
      this.uniformValues = new HashMap(2);
   }

   /**
    * Passes the position through unchanged and copies the xy of the texture attribute into the
    * textureCoordinate varying.
    */
   public static String getVertexShader() {
      return "attribute vec4 " + positionAttrName + ";\n" +
              "attribute vec4 " + textureAttrName + ";\n" +
              "varying vec2 textureCoordinate;\n\n" +
			  "void main() {\n" +
              "    gl_Position = " + positionAttrName + ";\n" +
              "    textureCoordinate = " + textureAttrName + ".xy;\n" +
              "}";
   }

   public static String getFragmentShader() {
      return buildFragmentShader("lowp");
   }


   /**
    * Expects these uniforms: ratio, an aspect value that pointDist divides by squared, so it must
    * be nonzero; bodyCoordinate[20] in texture space; reshape, which blends between the original
    * and the warped position; drawpoint; keyCoordinate[36], read as 18 (x,y) pairs;
    * reshapeFactor[4]; and reshapeScale[1]. scaleCoeff = clamp(1.9 - reshapeScale[0], 0.9, 1.0).
    * With reshapeScale 0.9, scaleCoeff is 1.0: slimBody's newScale becomes 1, stretchLeg's scale
    * becomes 1, and scalingHead2 is skipped, so those stages leave the position unchanged. With
    * reshapeScale 1.0, scaleCoeff is 0.9.
    */
   public static String buildFragmentShader(String precisionQualifier) {
      // main warps the texture coordinate in this order: a horizontal squeeze away from the belly
      // button, a vertical stretch from belly to the lower ankle, a head rescale within the
      // nose-to-shoulder radius, a waist pull, two leg warps that push each leg toward the other,
      // a leg lengthening by scalef, and a leg-slimming rect scale with a smooth fade above and
      // below. scalef = clamp(1 + 0.12 * (LONG_LEG + ALL_ONE) / 2, 1, 1.12), so factors 1 and 1
      // give 1.12. The result is blended by reshape and then sampled. Texels within 0.005 of a key
      // point turn red, weighted by drawpoint.
      return "precision " + precisionQualifier + " float;\n" +
              "#define NOSE_X           0\n" +
              "#define NOSE_Y           1\n" +
              "#define ERA_START_X      2\n" +
              "#define ERA_START_Y      3\n" +
              "#define ERA_END_X        4\n" +
              "#define ERA_END_Y        5\n" +
              "#define SHO_START_X      6\n" +
              "#define SHO_START_Y      7\n" +
              "#define SHO_END_X        8\n" +
              "#define SHO_END_Y        9\n" +
              "#define HIP_START_X      10\n" +
              "#define HIP_START_Y      11\n" +
              "#define HIP_END_X        12\n" +
              "#define HIP_END_Y        13\n" +
              "#define KNEE_START_X     14\n" +
              "#define KNEE_END_X       15\n" +
              "#define ANK_START_X      16\n" +
              "#define ANK_START_Y      17\n" +
              "#define ANK_END_X        18\n" +
              "#define ANK_END_Y        19\n" +
              "\n" +
              "#define ALL_ONE          0\n" +
              "#define LONG_LEG         1\n" +
              "#define SLIM_LEG         2\n" +
              "#define SLIM_WAIST       3\n" +
              "\n" +
              "varying vec2 textureCoordinate;\n\n" +
              "uniform sampler2D " + samplerUniformName + ";\n" +
              "uniform float ratio; //图像宽高比;\n" +
              "uniform float bodyCoordinate[20];\n" +
              "uniform float reshape;\n" +
              "uniform float drawpoint;\n" +
              "uniform float keyCoordinate[36];\n" +
              "uniform float reshapeFactor[4];\n" +
			  "uniform float reshapeScale[1];\n" +
              "float slimBody(float curCoord, float startCoord, float endCoord, float scale)\n" +
              "{\n" +
              "   float newCoord = curCoord; \n" +
              "   float span = abs(endCoord - startCoord); \n" +
              "   float deltaX = curCoord - startCoord; \n\n" +
              "   //此处权重计算目前采用线性衰减，后续还可以进一步优化;\n" +
              "   //float newScale = (1.0 - scale) * abs(deltaX) / span + scale;\n" +
              "   float newScale = (1.0 - scale) * (1.0 + cos(3.1415926 * abs(deltaX) / span + 0.5 * 3.1415926)) + scale;\n\n" +
              "   newCoord = startCoord + deltaX / newScale;\n\n" +
              "   return newCoord;\n" +
              "}\n\n" +
              "float stretchLeg(float curCoord, float startCoord, float endCoord, float scale)\n" +
              "{\n" +
              "   float newCoord = curCoord;\n\n" +
              "   float coordSpan = endCoord - startCoord;\n" +
              "   if(curCoord > startCoord)\n" +
              "   {\n" +
              "       float scale_end = scale * coordSpan + startCoord;\n" +
              "       if(curCoord < scale_end)\n" +
              "           newCoord = (curCoord - startCoord) / scale + startCoord;\n" +
              "       else\n" +
              "           newCoord = curCoord - coordSpan * (scale - 1.0);\n" +
              "    }\n" +
              "    return newCoord;\n" +
              "}\n\n" +
              "float pointDist(vec2 p0, vec2 p1)\n" +
              "{\n" +
              "   vec2 p01 = p1 - p0;\n" +
              "   return sqrt(p01.x*p01.x + p01.y*p01.y/(ratio*ratio));\n" +
              "}\n\n" +
              "vec2 scalingHead(vec2 centerPostion, vec2 currentPosition, float radius, float scaleRatio, float aspectRatio)\n" +
              " {\n" +
              "     vec2 positionToUse = currentPosition;\n" +
              "     \n" +
              "     //vec2 currentPositionToUse = vec2(currentPosition.x, currentPosition.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
              "     //vec2 centerPostionToUse = vec2(centerPostion.x, centerPostion.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
              "     \n" +
              "     //float r = distance(currentPositionToUse, centerPostionToUse);\n" +
              "     float r = pointDist(currentPosition, centerPostion);\n" +
              "     \n" +
              "     if ( r < radius )\n" +
              "     {\n" +
              "         float alpha = 1.0 - scaleRatio * pow(r / radius - 1.0, 2.0);\n" +
              "         vec2 direction = currentPosition - centerPostion;\n" +
              "         positionToUse = centerPostion + alpha * direction;\n" +
              "     }\n" +
              "     return positionToUse;\n" +
              "}\n\n" +
              "vec2 scalingHead2(vec2 centerPostion, vec2 currentPosition, float radius, float scaleRatio, float aspectRatio, float scaleCoeff)\n" +
              "{\n" +
              "     vec2 positionToUse = currentPosition;\n" +
              "     \n" +
              "     //vec2 currentPositionToUse = vec2(currentPosition.x, currentPosition.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
              "     //vec2 centerPostionToUse = vec2(centerPostion.x, centerPostion.y * aspectRatio + 0.5 - 0.5 * aspectRatio);\n" +
              "     \n" +
              "     //float r = distance(currentPositionToUse, centerPostionToUse);\n" +
              "     //float xScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 0.45; //bar(0.9 -> scaleCoeff 1.0 1.0 -> scaleCoeff 0.9)\n" +
              "     //float yScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 2.45;\n" +
              "     float xScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 0.075;\n" +
              "     float yScaleRatio = scaleRatio + (1.0 - scaleCoeff) * 1.15;\n" +
              "     float r = pointDist(currentPosition, centerPostion);\n\n" +
              "     float newScale = (1.0 - scaleCoeff) * r / radius + scaleCoeff;\n" +
              "     if (r < radius && scaleCoeff != 1.0)\n" +
              "     {\n" +
              "         float alphaX = (1.0 + xScaleRatio * pow(r / radius - 1.0, 2.0)) / newScale;\n" +
              "         float alphaY = 1.0 + yScaleRatio * pow(r / radius - 1.0, 2.0);\n" +
              "         vec2 direction = currentPosition - centerPostion;\n" +
              "         positionToUse = centerPostion + vec2(alphaX * direction.x, alphaY * direction.y);\n" +
              "     }\n" +
              "     return positionToUse;\n" +
              "} \n\n" +
              "vec2 narrowFun(vec2 curCoord,vec2 circleCenter, float radius, float intensity, float curve)\n" +
              "{\n" +
              "    float currentDistance = distance(curCoord,circleCenter);\n\n" +
              "    {\n" +
              "        float weight = currentDistance/radius;\n" +
              "        weight = 1.0-intensity*(1.0-pow(weight,curve));//默认curve 为2 ,当curve 越大时, 会缩小得越小的,\n" +
              "        weight = clamp(weight,0.0001,1.0);\n" +
              "        curCoord = circleCenter+(curCoord-circleCenter)/weight;\n" +
              "    }\n" +
              "    return curCoord;\n" +
              "}\n\n" +
              "float scalingWaist(vec2 centerCoord, vec2 currentCoord, float radius, float scaleRatio)\n" +
              "{\n" +
              "     vec2 positionToUse = currentCoord;\n" +
              "     float r = pointDist(currentCoord, centerCoord);\n" +
              "     if (r < radius){\n" +
              "        //1.0 + xx 表示缩小， 1.0 - xx 表示放大;\n" +
              "        float alpha = 1.0 + scaleRatio * pow(r / radius - 1.0, 2.0);\n" +
              "        vec2 direction = currentCoord - centerCoord;\n" +
              "        positionToUse = centerCoord + alpha * direction;\n" +
              "     }\n" +
              "     return positionToUse.x;\n" +
              "}\n\n" +
              "//运用Andreas Gustafsson 的 Interactive Image Warping 逆变换公式\n" +
              "//对关键点进行指定选区范围内(fFaceSlimRadius)平移变换，平移向量delta，关键点keyPoint\n" +
              "vec2 wrapSlimPosition(vec2 keyPoint, vec2 currentPoint, vec2 delta, float Level/*,float aspect */)\n" +
              "{\n" +
              "    //vec2 keyPointToUse = vec2(keyPoint.x, keyPoint.y * aspect);\n" +
              "    //vec2 currentPointToUse = vec2(currentPoint.x, currentPoint.y * aspect);\n" +
              "    float r = pointDist(keyPoint, currentPoint);\n" +
              "    float mcd = length(delta);\n" +
              "    if(r < mcd){\n" +
              "        float dist = mcd * mcd - r * r;\n" +
              "        float alpha = dist / (dist + mcd * mcd);\n" +
              "        alpha = alpha * alpha;\n" +
              "        currentPoint = currentPoint - alpha * delta * Level;\n" +
              "    }\n" +
              "    return currentPoint;\n" +
              "}\n\n" +
              "//对区域[start,end]进行缩放处理，start的左区域不做处理，end的右区域进行平移//拉大时scale>1.0，缩小时<1.0\n" +
              "float scalePosition(float currentPoint, float start, float end, float scale)\n" +
              "{\n" +
              "    float dis = end - start;\n" +
              "    float pos = currentPoint;\n" +
              "    if(pos > start) {\n" +
              "        float scale_end = scale * dis + start;\n" +
              "        if(pos < scale_end) {\n" +
              "            pos = (pos - start) / scale + start;\n" +
              "        } else {\n" +
              "            pos = pos - dis * (scale - 1.0);\n" +
              "        }\n" +
              "    }\n" +
              "    return pos;\n" +
              "}\n" +
              "//对[start,end]区域内进行缩放，区域相邻的左右区域进行相应的放缩//拉大时scale<1.0，缩小时>1.0\n" +
              "float scaleRect(float currentPoint, float start, float end, float w, float scale)\n" +
              "{\n" +
              "    float center = (start + end) * 0.5;\n" +
              "    float s1 = scale;\n" +
              "    float s2 = 3.0 - 2.0 * s1;\n" +
              "    float pos = currentPoint;\n" +
              "    if(pos > start && pos < end) {\n" +
              "        if(pos <= start + w * s1) {\n" +
              "            pos = (pos - start) / s1 + start;\n" +
              "        } else if(pos <= center) {\n" +
              "            pos = center - (center - pos) / s2;\n" +
              "        } else if(pos < end - w * s1) {\n" +
              "            pos = (pos - center) / s2 + center;\n" +
              "        } else {" +
              "            pos = end - (end - pos) / s1;\n" +
              "        }" +
              "    }\n" +
              "    return pos;\n" +
              "}\n\n" +
              "void main() {\n" +
              "float scalef = clamp(1.0 + 0.12 * (reshapeFactor[LONG_LEG] + reshapeFactor[ALL_ONE])*0.5, 1.0, 1.12);\n" +
              "vec2 positionToUse = textureCoordinate;\n\n" +
              "float waist_start_x = (bodyCoordinate[SHO_END_X] + bodyCoordinate[HIP_END_X]) * 0.5;\n" +
              "float waist_end_x = (bodyCoordinate[SHO_START_X] + bodyCoordinate[HIP_START_X]) * 0.5;\n" +
              "float sho_y = (bodyCoordinate[SHO_START_Y] + bodyCoordinate[SHO_END_Y]) * 0.5;\n" + 
              "float hip_y = (bodyCoordinate[HIP_START_Y] + bodyCoordinate[HIP_END_Y]) * 0.5;\n" + 
              "float waist_y = hip_y - (hip_y - sho_y) * 0.1;\n" +
              "vec2 waist_l = vec2(waist_start_x, waist_y);\n" +
              "vec2 waist_r = vec2(waist_end_x, waist_y);\n\n" +
              "vec2 belly_button = (waist_l + waist_r) * 0.5;\n" +
              "float scaleCoeff = 1.9 - reshapeScale[0];\n" +
              "scaleCoeff = clamp(scaleCoeff, 0.9, 1.);\n" +
              "//横向压缩，简化实现人像整体瘦身; \n" +
              "if(positionToUse.x < belly_button.x)\n" +
              "  positionToUse.x = slimBody(positionToUse.x, belly_button.x, 0.0, scaleCoeff);\n" +
              "else\n" +
              "  positionToUse.x = slimBody(positionToUse.x, belly_button.x, 1.0, scaleCoeff);\n" +
              " \n" +
              "//对腰部以下、脚踝关节点以上部位进行拉伸，实现长腿效果;\n" +
              "float endCoord = bodyCoordinate[ANK_START_Y];\n" +
              "if(bodyCoordinate[ANK_END_Y] > endCoord)\n" +
              "   endCoord = bodyCoordinate[ANK_END_Y];\n" +
              "float scaleY = 1.0 + (1.0-scaleCoeff) * 0.2;" +
			  "positionToUse.y = stretchLeg(positionToUse.y, belly_button.y, endCoord, scaleY); \n\n" + 
              "float weistwidth = abs(waist_start_x - waist_end_x);\n\n" +
			  "vec2 noseP = vec2(bodyCoordinate[NOSE_X], bodyCoordinate[NOSE_Y]);\n" +
              "vec2 shoP = vec2(bodyCoordinate[SHO_START_X], bodyCoordinate[SHO_START_Y]);\n" +
			  "float circleR =  distance(noseP, shoP);\n" + 
              "vec2 leftEar = vec2(bodyCoordinate[ERA_START_X], bodyCoordinate[ERA_START_Y]);\n" +
              "vec2 rightEar = vec2(bodyCoordinate[ERA_END_X], bodyCoordinate[ERA_END_Y]);\n" +
              "float headW = pointDist(leftEar, rightEar);\n" +
              "//if(headW > weistwidth * 0.3333){\n" +
              "   positionToUse = scalingHead2(vec2(bodyCoordinate[NOSE_X], bodyCoordinate[NOSE_Y]), positionToUse, circleR, 0.05, ratio, scaleCoeff); \n" +
              "//}\n" +
              "float pos_y = hip_y - (hip_y - sho_y) * 0.32;\n" +
              "vec2 pos1 = vec2(waist_start_x + weistwidth*0.01, pos_y);\n" +
              "vec2 pos2 = vec2(waist_end_x - weistwidth*0.01, pos_y);\n" +
              "float radius = length(pos1 - pos2) * 0.9;\n" +
              "//瘦腰\n" +
              "positionToUse.x = scalingWaist((pos1 + pos2)* 0.5, positionToUse, radius, reshapeFactor[SLIM_WAIST]*0.8);\n\n" +
	      "\n" +
              "float legwidth = weistwidth;\n" +
              "float leg_end_y = (bodyCoordinate[ANK_START_Y]+bodyCoordinate[ANK_END_Y]) * 0.5;\n" +
              "vec2 leftleg = vec2(waist_start_x + legwidth*0.05, (leg_end_y + waist_y) * 0.5 * scalef * 0.96);\n" +
              "vec2 rightleg = vec2(waist_end_x - legwidth*0.05, (leg_end_y + waist_y) * 0.5 * scalef * 0.96);\n" +
              "positionToUse = wrapSlimPosition(leftleg, positionToUse, (rightleg - leftleg) * 0.5, 0.3 * (reshapeFactor[SLIM_LEG] + reshapeFactor[ALL_ONE])*0.5);\n" +
              "positionToUse = wrapSlimPosition(rightleg, positionToUse, (leftleg - rightleg) * 0.5, 0.3 * (reshapeFactor[SLIM_LEG] + reshapeFactor[ALL_ONE])*0.5);\n" +
              "//拉长腿\n" +
              "float legheight = leg_end_y - waist_y;\n" +
              "positionToUse.y = scalePosition(positionToUse.y, waist_y, leg_end_y, scalef);\n" +
              "//vec2 pos = vec2(positionToUse.x, new_y);\n" +
              "float slim_leg_factor = reshapeFactor[SLIM_LEG] *0.085;//clamp(0.085 * (reshapeFactor[SLIM_LEG] + reshapeFactor[ALL_ONE])*0.5, 0.0, 1.12 - scalef + 0.03);\n" +
              "float smooth_height = legheight * 0.22;\n" +
              "if(positionToUse.y > waist_y - smooth_height && positionToUse.y < leg_end_y + smooth_height) {\n" +
              "    float smooth_factor = 1.0;\n" +
              "    if(positionToUse.y < leg_end_y) {\n" +
              "        smooth_factor = clamp((positionToUse.y - waist_y) / legheight, 0.0, 1.0);\n" +
              "    } else {\n" +
              "        smooth_factor = clamp((leg_end_y + smooth_height - positionToUse.y) / smooth_height, 0.0, 1.0);\n" +
              "    }\n" +
              "    float leg_width = legwidth * 1.2;\n" +
              "    float leg_center_x = (waist_start_x + waist_end_x) * 0.5;\n" +
              "    float left_leg_slim_start_x = leg_center_x - 1.5 * leg_width;\n" +
              "    float right_leg_slim_end_x = leg_center_x + 1.5 * leg_width;\n" +
              "    float new_x = scaleRect(positionToUse.x, left_leg_slim_start_x, right_leg_slim_end_x, leg_width, 1.0 + slim_leg_factor * smooth_factor);\n" +
              "    positionToUse = vec2(new_x, positionToUse.y);" +
              "}\n" +
              "    positionToUse = mix(textureCoordinate, positionToUse, reshape);\n" +
              "    vec4 color = texture2D(" + samplerUniformName + ", positionToUse);\n" +
              "    for(int i = 0; i < 18; i++) {" +
              "        vec2 vv = vec2(keyCoordinate[2*i], keyCoordinate[2*i+1]);" +
              "        float dis = distance(vv, positionToUse);" +
              "        if(dis < 0.005) color = vec4(1.0, 0.0, 0.0, 1.0);" +
              "    }" +
              "    gl_FragColor = mix(texture2D(" + samplerUniformName + ", positionToUse), color, drawpoint);" +
              "//texture2D(" + samplerUniformName + ", pos);\n" +
              "}";
   }



   /**
    * Stores the raw value at the effect index, which is 0..3 as in the shader defines; other
    * indices throw ArrayIndexOutOfBoundsException. It takes effect only on the next updateUniforms
    * or applyUniforms, which divide it by 100, so 100 becomes a factor of 1.0.
    */
   public void setReshapeFactor(int value, int index) {
      this.reshapeInputFactors[index] = (float)value;
   }

   /**
    * Keeps a non-null bodyPoints array itself rather than a copy, so updateUniforms later
    * overwrites the caller's array. Its length is not checked, but the shader reads 20 values.
    */
   public BodyReshapeFilter(float[] bodyPoints) {
      if (bodyPoints != null) {
         this.bodyCoordinates = bodyPoints;
      } else {
         Arrays.fill(this.bodyCoordinates, -0.1F);
      }

      this.floatUniforms = new HashMap(2);
      this.floatUniforms.put(positionAttrName, this.positionVertices);
      this.floatUniforms.put(textureAttrName, this.textureCoordVertices);
      this.uniformValues = new HashMap(2);
   }

   /**
    * Refreshes every shader uniform from the SegmentBuffers singleton and returns whether
    * keypoints were available, which is also the condition under which reshape is set to 1.
    */
   public boolean updateUniforms() {
      boolean doReshape = false;
      if(SegmentBuffers.getInstance().keypointBuffer != null) {
          // arraycopy copies poses.length floats, so a backing array longer than bodyCoordinates
          // throws IndexOutOfBoundsException, and a shorter one leaves the remaining entries
          // unchanged from before.
          float[] poses = SegmentBuffers.getInstance().keypointBuffer.array();
          System.arraycopy(poses, 0, bodyCoordinates, 0, poses.length);
          uniformValues.put("bodyCoordinate", bodyCoordinates);
          uniformValues.put("reshape", 1.0f);
          doReshape = true;
      } else {//Do not do reshape
          // With reshape at 0 the shader's final mix returns the unwarped textureCoordinate, so
          // the coordinates only need to be reset, not uploaded.
          Arrays.fill(bodyCoordinates, -0.1F);
          uniformValues.put("reshape", 0.0f);
      }

      // New arrays are made on each call; smilBody stays {0} when no branch below writes it, which
      // the shader clamps to scaleCoeff 1.0 (no body squeeze).
      float[] factorTemp = new float[4];
      float[] smilBody = new float[]{0.0f};
      // With exactly one person, the factors are always recomputed. With any other count they are
      // recomputed only in the scaled case; otherwise reshapeOutputFactors keeps the values from
      // the previous call and smilBody stays 0.
      if(SegmentBuffers.getInstance().getPersonCount() == 1) {
          for (int i = 0; i < reshapeInputFactors.length; i++) {

              float inputFactor = reshapeInputFactors[i];
              // The raw value is used while running or when scale is 0; otherwise scale acts as a
              // percentage weight. For input 80: unscaled gives a factor of 0.8 and smilBody 0.98,
              // so scaleCoeff is 0.92; with scale 50 it gives 0.4 and 0.94, so scaleCoeff is 0.96.
              if (SegmentBuffers.getInstance().running || SegmentBuffers.getInstance().scale == 0.0f) {
                  // Only index 0 (ALL_ONE) drives reshapeScale, mapping input 0..100 to 0.9..1.0.
                  if (i == 0)
                      smilBody[i] = inputFactor * 0.01f * 0.1f + 0.9F;
                  factorTemp[i] = inputFactor * 0.01f;
              } else {
                  if (i == 0)
                      smilBody[i] = (SegmentBuffers.getInstance().scale * 0.01f) * inputFactor * 0.01f * 0.1f + 0.9F;
                  factorTemp[i] = inputFactor * (SegmentBuffers.getInstance().scale * 0.01f) * 0.01f;
              }
              // Logs each computed factor together with the state that chose the branch.
              FabbyLog.debug("factorTemp["+i+"]: "+factorTemp[i] + " smilBody: "+smilBody[0] + " reshapeFactor: "+ SegmentBuffers.getInstance().scale + " runWeakFalg: "+SegmentBuffers.getInstance().running + " hasEffect: "+doReshape);
              reshapeOutputFactors[i] = factorTemp[i];
          }
      } else {
          // When the count is not one, the factors are updated only in the scaled case, using the
          // same formulas as the else branch above.
          if (!SegmentBuffers.getInstance().running && SegmentBuffers.getInstance().scale != 0.0f) {
              for (int i = 0; i < reshapeInputFactors.length; i++) {
                  float inputFactor = reshapeInputFactors[i];
                  if (i == 0)
                      smilBody[i] = (SegmentBuffers.getInstance().scale * 0.01f) * inputFactor * 0.01f * 0.1f + 0.9F;
                  factorTemp[i] = inputFactor * (SegmentBuffers.getInstance().scale * 0.01f) * 0.01f;
                  FabbyLog.debug("..factorTemp["+i+"]: "+factorTemp[i] + " smilBody: "+smilBody[0] + " reshapeFactor: "+ SegmentBuffers.getInstance().scale + " runWeakFalg: "+SegmentBuffers.getInstance().running + " hasEffect: "+doReshape);
                  reshapeOutputFactors[i] = factorTemp[i];
              }
          }
      }

      // Becomes the shader's ratio, which scales vertical distance in pointDist.
      uniformValues.put("ratio", SegmentBuffers.getInstance().getThreshold());
      // A new array on each call, unlike reshapeFactor, which reuses the same array object.
      uniformValues.put("reshapeScale", smilBody);
      uniformValues.put("reshapeFactor", reshapeOutputFactors);
      // The shader reads 36 floats from keyCoordinate, so the first pose array is expected to hold
      // at least 18 (x,y) pairs.
      if(drawKeyPoints && SegmentBuffers.getInstance().getPoses() != null) {
          uniformValues.put("keyCoordinate", SegmentBuffers.getInstance().getPoses()[0]);
          uniformValues.put("drawpoint", 1.0f);
      } else
          uniformValues.put("drawpoint", 0.0f);

      return doReshape;
   }

   /**
    * Unlike updateUniforms, this uses the stored bodyCoordinates without reading the keypoint
    * buffer, always enables reshape, always uses the unscaled factors, and leaves drawpoint and
    * keyCoordinate as they were.
    */
   public void applyUniforms() {
      uniformValues.put("bodyCoordinate", bodyCoordinates);
      uniformValues.put("reshape", 1.0f);

      float[] factorTemp = new float[4];
      float[] smilBody = new float[]{0.0f};
      for (int i = 0; i < reshapeInputFactors.length; i++) {

         float inputFactor = reshapeInputFactors[i];

         if (i == 0)
             smilBody[i] = inputFactor * 0.01f * 0.1f + 0.9F;
          // Same unscaled formula as updateUniforms' running branch: an input of 100 gives 1.0.
          factorTemp[i] = inputFactor * 0.01f;

         reshapeOutputFactors[i] = factorTemp[i];
      }


      uniformValues.put("ratio", SegmentBuffers.getInstance().getThreshold());
      uniformValues.put("reshapeFactor", reshapeOutputFactors);
      uniformValues.put("reshapeScale", smilBody);
   }

   /**
    * Returns the live map, so changes made by the caller affect this filter.
    */
   public HashMap<String, float[]> getFloatUniforms() {
      return this.floatUniforms;
   }

   /**
    * Returns the live map, which holds the current values only after updateUniforms or
    * applyUniforms has run.
    */
   public HashMap<String, Object> getUniformValues() {
      return this.uniformValues;
   }
}
