package cn.lansatec;

/**
 * Head angles in degrees.
 */
public class HeadPose {
    public float pitch;
    public float roll;
    public float yaw;
}
