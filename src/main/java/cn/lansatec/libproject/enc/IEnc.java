package cn.lansatec.libproject.enc;

/**
 * Encrypts the face parameters a liveness run hands on.
 */
public interface IEnc {
}
