/*
 * Holds one camera image and the arguments sent with it as plain public fields, with no checks.
 * Nothing ties dataLength to data.length, and each field stays zero or null until set.
 */
package cn.lansatec;

import lansatec.live.define.CwImageAngle;
import lansatec.live.define.CwImageFormat;
import lansatec.live.define.CwImageMirror;

/**
 * One camera image with the arguments the engine takes with it.
 */
public class CameraFrame {
    public byte[] data;
    public int dataLength;
    public int width;
    public int height;
    public CwImageFormat format;
    public CwImageAngle angle;
    public CwImageMirror mirror;
    public int coordMap;
    public int stageFlag;
    public long timestamp;
    public int r;
    public int g;
    public int b;
    public float alpha;
    public int ops;
    public int flag;
    public int action;
}
