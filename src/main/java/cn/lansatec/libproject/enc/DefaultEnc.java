package cn.lansatec.libproject.enc;

/**
 * Leaves the face parameters as they are.
 */
public class DefaultEnc implements IEnc {
}
