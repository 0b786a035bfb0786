/*
 * Unpacks flat native result maps into holder objects. fillFrame copies a living-image sample's
 * image, pose, face box, stage, color and key-point entries into a LivingImageHolder, then fills
 * its quality through fillQuality with an empty prefix. LiveDetector.trackFaces calls fillQuality
 * with a per-face prefix instead. Values are read through ValueConverter, so absent or unparsable
 * entries become 0 or null rather than throwing; the one exception is a data entry that is not a
 * byte array.
 */
package lansatec.live.api;

import static lansatec.live.api.ValueConverter.toFloat;
import static lansatec.live.api.ValueConverter.toInt;
import static lansatec.live.api.ValueConverter.toLong;

import android.text.TextUtils;

import cn.lansatec.FaceQuality;
import cn.lansatec.LivingImageHolder;
import cn.lansatec.Point;

import java.util.Map;

class ResultMapper {

	/**
	 * Returns false and writes nothing when either argument is null. Otherwise it overwrites the
	 * listed fields of target, including a new quality object, and returns true.
	 */
	protected static boolean fillFrame(Map<String, Object> resultMap, LivingImageHolder target) {
		boolean ret = false;
		if (resultMap != null && target != null) {
		target.channels = toInt(resultMap.get("nChannels"), 0);
		target.width = toInt(resultMap.get("width"), 0);
		target.height = toInt(resultMap.get("height"), 0);
		// Image bytes are used as stored. A missing entry leaves data null.
		target.data = (byte[]) resultMap.get("data");

		target.timestamp = toLong(resultMap.get("timestamp"), 0);
		target.pitch = toFloat(resultMap.get("pitch"), 0);
		target.roll = toFloat(resultMap.get("roll"), 0);
		target.yaw = toFloat(resultMap.get("yaw"), 0);

		target.faceId = toInt(resultMap.get("faceId"), 0);
		target.rectX = toInt(resultMap.get("rect_x"), 0);
		target.rectY = toInt(resultMap.get("rect_y"), 0);
		target.rectWidth = toInt(resultMap.get("rect_width"), 0);
		target.rectHeight = toInt(resultMap.get("rect_height"), 0);

		target.stage = toInt(resultMap.get("stage"), 0);
		target.r = toInt(resultMap.get("r"), 0);
		target.g = toInt(resultMap.get("g"), 0);
		target.b = toInt(resultMap.get("b"), 0);
		target.alpha = toFloat(resultMap.get("alpha"), 0);

		target.keyptScore = toFloat(resultMap.get("keypoint_score"), 0);
		target.keyptCount = toInt(resultMap.get("nkeypt"), 0);
		// Concatenation turns a missing entry into the text null, which has no semicolon and so
		// leaves keyPoints null.
		String valueName = "" + resultMap.get("keypoints");
		Point[] keyPts = null;
		// Parsing needs at least one semicolon, so 3,4 alone yields no points while 3,4;5,6 yields
		// two. A piece with fewer than two numbers leaves a null slot in the array.
		if (!TextUtils.isEmpty(valueName) && -1 != valueName.indexOf(";")) {
			String[] ps = valueName.split(";");
			if (ps != null && ps.length > 0) {
				keyPts = new Point[ps.length];
				for (int j = 0; j < ps.length; j++) {
					String[] pt = ps[j].split(",");
					if (pt != null && pt.length >= 2) {
						float pt_x = toFloat(pt[0], 0f);
						float pt_y = toFloat(pt[1], 0f);
						keyPts[j] = new Point(pt_x, pt_y);
					}
				}
			}
		}
		target.keyPoints = keyPts;

		target.quality = new FaceQuality();
		// An empty prefix makes every quality key start with an underscore, for example
		// _quality.clarity.
		fillQuality(resultMap, "", target.quality);
		ret = true;
		}
		
		return ret;
	}

	/**
	 * Builds each key as the prefix, an underscore and the field name; cw_face_0 and quality.yaw
	 * give cw_face_0_quality.yaw. Returns false without writing when any argument is null, and
	 * true otherwise.
	 */
	protected static boolean fillQuality(Map<String, Object> resultMap, String mainName, FaceQuality value) {
		boolean ret = true;
		if (resultMap == null || mainName == null || value == null)
			return false;
		
		value.confidence = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.confidence")), 0);
		value.clarity = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.clarity")), 0);
		value.brightness = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.brightness")), 0);
		
		value.yaw = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.yaw")), 0);
		value.pitch = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.pitch")), 0);
		value.roll = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.roll")), 0);
		
		value.mouthOpening = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.mouthOpening")), 0);
		value.leftEyeOpening = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.leftEyeOpening")), 0);
		value.rightEyeOpening = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.rightEyeOpening")), 0);
		
		value.blackFrameGlassProb = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.blackframeglassProb")), 0);
		value.sunglassProb = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.sunglassProb")), 0);
		value.skinScore = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.skinScore")), 0);
		
		value.procedureMask = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.proceduremask")), 0);
		value.occlusion = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.occlusion")), 0);
		value.occlusionFace = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.occlusion_face")), 0);
		
		value.occlusionNose = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.occlusion_nose")), 0);
		value.occlusionLeftEye = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.occlusion_lefteye")), 0);
		value.occlusionRightEye = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.occlusion_righteye")), 0);
		value.occlusionMouth = toFloat(resultMap.get(String.format("%s_%s", mainName, "quality.occlusion_mouth")), 0);
		return ret;
	}
	
}
