package cn.lansatec;

/**
 * The fields the ID card engine read; side 0 is the front, 1 the back.
 */
public class IdCardData implements RecognizeResult {
    public int side;
    public String id;
    public String name;
    public String gender;
    public String race;
    public String address;
    public String birth;
    public String province;
    public String city;
    public String issuingAuthority;
    public String validFrom;
    public String validTo;
    public FaceImage faceImage;
    public byte[] imageData;

    public static class FaceImage {
        public int width;
        public int height;
        public byte[] data;
    }
}
